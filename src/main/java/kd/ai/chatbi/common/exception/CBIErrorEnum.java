/*
 * Maps each error kind to a default message and builds KDBizException instances whose error code
 * is the constant's name, for example "PARA_ERROR".
 */
package kd.ai.chatbi.common.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public enum CBIErrorEnum {
    SERVICE_ERROR("服务异常，请重试"),
    PARA_ERROR("请求参数异常"),
    USER_AUTH_ERROR("用户未登录或无权限"),
    LICENSE_ERROR("许可校验未通过");

    private final String message;

    CBIErrorEnum(String message) {
        this.message = message;
    }

    /**
     * The code is the enum name itself, so renaming a constant changes the code that clients see.
     */
    public String getErrorCode() {
        return name();
    }

    public String getMessage() { return message; }

    public KDBizException exception() {
        return exception(message);
    }

    /**
     * The detail replaces the default message rather than adding to it. The exception is only
     * built here, so callers must throw it themselves.
     */
    public KDBizException exception(String detail) {
        return new KDBizException(new ErrorCode(name(), detail));
    }
}
