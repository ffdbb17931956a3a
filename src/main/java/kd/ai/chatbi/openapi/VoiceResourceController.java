package kd.ai.chatbi.openapi;

import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.result.CustomApiResult;

/**
 * @Description voice
 */
@ApiController(value = "VoiceResourceController", desc = "语音资源控制")
public class VoiceResourceController extends AbstractBaseController {


    private static final long serialVersionUID = 2186417365775502676L;

    /**
     * This class carries no ApiMapping, so unlike the other controllers here its path is not
     * placed under /cbi.
     */
    @ApiGetMapping(value = "getVolcengineJwtToken", desc = "获取火山引擎临时JwtToken")
    public CustomApiResult<Object> getVolcengineJwtToken() {

        try {
            return CustomApiResult.success(null);

        } catch (Exception e) {
            logger.error(e);
            return CustomApiResult.fail(CBIErrorEnum.SERVICE_ERROR.getErrorCode(), CBIErrorEnum.SERVICE_ERROR.getMessage());
        }

    }
}
