/*
 * Serves two endpoints under /cbi for the current user. getUserInfo builds a profile map from the
 * request context, the stored user record and the user's custom settings. userDefined saves one
 * custom setting. Both methods run the basic permission check before anything else. getUserInfo
 * turns any exception into a fixed service error, while userDefined checks its parameters first
 * and logs failures before returning a service error. getUserPicture turns the stored avatar value
 * into a usable URL.
 */
package kd.ai.chatbi.openapi;

import java.util.HashMap;
import java.util.Map;

import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.utils.BasicPermissionsUtil;
import kd.ai.chatbi.service.UserDefinedService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;

/**
 * 用户相关接口
 */
@ApiController(value = "UserController", desc = "用户信息")
@ApiMapping(value = "/cbi")
public class UserController extends AbstractBaseController {

    @ApiGetMapping(value = "/getUserInfo", desc = "获取用户信息")
    public CustomApiResult<Map<String, Object>> getUserInfo() {
        // The check runs outside the try block, so an exception it throws is not turned into the
        // failure result below.
        BasicPermissionsUtil.checkBasicPermission();
        try {
            RequestContext requestContext = RequestContext.get();
            //准备一个map来存放返回的数据
            Map<String, Object> userInfo = new HashMap<>(4);
            userInfo.put("userId", requestContext.getCurrUserId());
            userInfo.put("userName", requestContext.getUserName());
            userInfo.put("tenantId", requestContext.getTenantId());
            userInfo.put("orgId", requestContext.getOrgId());

            String formId = "bos_user";
            // The record is loaded by the current user's id. If none is found, "phone" and
            // "picture" are simply absent from the returned map.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), formId);
            if (dynamicObject != null) {
                // 电话
                userInfo.put("phone", dynamicObject.getString("phone"));
                // 头像
                userInfo.put("picture", getUserPicture(dynamicObject.getString("picturefield")));
            }
            // 合并用户自定义设置
            UserDefinedService userDefinedService = new UserDefinedService();
            // These settings are merged last with putAll, so a setting whose key matches an
            // earlier field, such as "userName", overwrites that field.
            Map<String, Object> map = userDefinedService.getUserDefined();
            userInfo.putAll(map);
            return CustomApiResult.success(userInfo);
        } catch (Exception e) {
            // Every failure gives the same fixed message and is not logged, whether it comes from
            // the context, the user record or the settings lookup.
            return CustomApiResult.fail(CBIErrorEnum.SERVICE_ERROR.getErrorCode(), "查询助手信息失败，请重试");
        }
    }

    @ApiPostMapping(value = "/userDefined", desc = "自定义设置")
    public CustomApiResult<Object> userDefined(@ApiParam(value = "接口参数") Map<String, Object> params) {
        BasicPermissionsUtil.checkBasicPermission();
        // The map must be non-null and non-empty, with non-null "type" and "value" entries. If
        // either entry is missing, the request gets a parameter error before the service is
        // called.
        if (params == null || params.isEmpty() || null == params.get("type") || null == params.get("value")) {
            return CustomApiResult.fail(CBIErrorEnum.PARA_ERROR.getErrorCode(), "Parameters cannot be empty.");
        }
        try {
            UserDefinedService service = new UserDefinedService();
            boolean isSuccess = service.userDefined(params);
            return CustomApiResult.success(isSuccess);
        } catch (Exception e) {
            logger.error("用户自定义接口 操作报错 请求参数：{} 堆栈异常：{}", params, e);
            return CustomApiResult.fail(CBIErrorEnum.SERVICE_ERROR.getErrorCode(), CBIErrorEnum.SERVICE_ERROR.getMessage());
        }

    }
    /**
     * A null or empty value returns null. A value starting with "http" (which also covers "https")
     * is returned unchanged. Any other value is treated as a stored image path and expanded by
     * UrlService.
     */
    private String getUserPicture(String picturefield) {
        if (null == picturefield || picturefield.isEmpty()) {
            return null;
        }
        if (picturefield.startsWith("http")) {
            return picturefield;
        } else {
            return UrlService.getImageFullUrl(picturefield);
        }
    }
}
