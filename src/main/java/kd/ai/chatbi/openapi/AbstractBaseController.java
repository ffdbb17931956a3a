/*
 * Base for the open-API controllers: gives each a serializable parent, a logger named after the
 * concrete subclass, and a helper returning a fixed service-error result.
 */
package kd.ai.chatbi.openapi;

import java.io.Serializable;

import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;

public abstract class AbstractBaseController implements Serializable {

    public final Log logger = LogFactory.getLog(this.getClass());

    /**
     * Ignores the exception and always returns the same SERVICE_ERROR code and message.
     */
    public CustomApiResult<Object> exceptionHandle(Exception e) {
        return CustomApiResult.fail(CBIErrorEnum.SERVICE_ERROR.getErrorCode(),CBIErrorEnum.SERVICE_ERROR.getMessage());
    }
}
