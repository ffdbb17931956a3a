/*
 * Exposes /cbi endpoints to check, sign and fetch privacy agreements, each delegating to the
 * PrivacyManagementService instance obtained in the constructor. Every exception from the service
 * is caught and turned into a SERVICE_ERROR fail result with a fixed retry message. The underlying
 * cause is neither returned to the caller nor logged here.
 */
package kd.ai.chatbi.openapi;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.utils.BasicPermissionsUtil;
import kd.ai.chatbi.service.PrivacyManagementService;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;

@ApiController(value = "PrivacyManagementController", desc = "隐私协议签署管理")
@ApiMapping(value = "/cbi")
public class PrivacyManagementController extends AbstractBaseController {

    private final PrivacyManagementService privacyManagementService;

    private static final String CHATBI_PRIVACY_AGREEMENT = "chatbi_privacy_agreement";

    public PrivacyManagementController() {
        this.privacyManagementService = PrivacyManagementService.getInstance();
    }

    @ApiPostMapping(value = "/checkPrivacyPolicyState", desc = "校验隐私签署状态")
    public CustomApiResult<Map<String, Object>> checkPrivacyPolicyState(@ApiParam("codes") String codes) {
        try {
            // The codes string is handed to the service unchanged, and the returned map becomes
            // the response data.
            Map<String, Object> result = privacyManagementService.checkPrivacyPolicyState(codes);
            return CustomApiResult.success(result);
        } catch (Exception e) {
            return CustomApiResult.fail(CBIErrorEnum.SERVICE_ERROR.getErrorCode(), "查询隐私协议信息失败，请重试");
        }
    }

    @ApiPostMapping(value = "/signPrivacyPolicy", desc = "签署隐私协议")
    public CustomApiResult<Map<String, Object>> signPrivacyPolicy(@ApiRequestBody("隐私协议签署") Map<String, Object> params) {
        try {
            boolean isSign = privacyManagementService.signPrivacyPolicy(params);
            // A false return and a thrown exception give the same fail result, so callers cannot
            // tell a refused signing from an error.
            if (isSign) {
                // Success carries an empty map as its data rather than null.
                return CustomApiResult.success(Collections.emptyMap());
            } else {
                return CustomApiResult.fail(CBIErrorEnum.SERVICE_ERROR.getErrorCode(), "签署隐私协议失败，请重试");
            }
        } catch (Exception e) {
            return CustomApiResult.fail(CBIErrorEnum.SERVICE_ERROR.getErrorCode(), "签署隐私协议失败，请重试");
        }
    }

    @ApiGetMapping(value = "/getPrivacyPolicy", desc = "获取隐私协议")
    public CustomApiResult<List<Map<String, Object>>> getPrivacyPolicy() {
        // The permission check sits outside the try block, so its exceptions are not converted
        // into the fixed failure message.
        BasicPermissionsUtil.checkBasicPermission();
        try {
            List<Map<String, Object>> privacyPolicy = privacyManagementService.getPrivacyPolicy();
            // A non-empty list is returned as is; an empty one is replaced by a fresh empty list.
            if (!privacyPolicy.isEmpty()) {
                return CustomApiResult.success(privacyPolicy);
            }
            return CustomApiResult.success(Collections.emptyList());
        } catch (Exception e) {
            return CustomApiResult.fail(CBIErrorEnum.SERVICE_ERROR.getErrorCode(), "获取隐私协议失败，请重试");
        }
    }

}
