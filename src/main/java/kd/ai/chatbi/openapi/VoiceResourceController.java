/*
 * Exposes one endpoint that asks a speech service's token endpoint for a temporary JWT and returns
 * it. The app id, endpoint URL and bearer token are read from ChatBi configuration on every call,
 * each defaulting to an empty string. Any failure in the call or in parsing the reply is logged
 * and returned as the generic service error.
 */
package kd.ai.chatbi.openapi;

import com.alibaba.fastjson.JSONObject;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.utils.HttpUtils;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.result.CustomApiResult;

/**
 * @Description voice
 */
@ApiController(value = "VoiceResourceController", desc = "语音资源控制")
public class VoiceResourceController extends AbstractBaseController {


    private static final long serialVersionUID = 2186417365775502676L;

    @ApiGetMapping(value = "getVolcengineJwtToken", desc = "获取火山引擎临时JwtToken")
    public CustomApiResult<Object> getVolcengineJwtToken() {

        try {
            String body = new JSONObject().fluentPut("appid", ChatBiConfig.getConfigValue("cbi_volc_appid", "")).fluentPut("duration", 3600).toJSONString();
            String response = HttpUtils.send(ChatBiConfig.getConfigValue("cbi_volc_sts_url", ""), "Bearer; " + ChatBiConfig.getConfigValue("cbi_volc_token", ""), body);
            // If the reply has no "jwt_token" field, the success result carries null. A reply that
            // cannot be parsed as JSON ends up in the catch block.
            return CustomApiResult.success(JSONObject.parseObject(response).getString("jwt_token"));

        } catch (Exception e) {
            logger.error(e);
            return CustomApiResult.fail(CBIErrorEnum.SERVICE_ERROR.getErrorCode(), CBIErrorEnum.SERVICE_ERROR.getMessage());
        }

    }
}
