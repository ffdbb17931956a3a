/*
 * Sends a system prompt and a user question to the configured model endpoint and returns the reply
 * text.
 */
package kd.ai.chatbi.service;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Arrays;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.utils.HttpUtils;
import kd.ai.chatbi.common.utils.MapUtils;

public class LlmService {

    public static String chat(String systemPrompt, String question) {
        JSONObject body = new JSONObject();
        // Two messages in order, system then user, as the endpoint reads them.
        body.put("messages", Arrays.asList(MapUtils.of("role", "system", "content", systemPrompt), MapUtils.of("role", "user", "content", question)));
        try {
            // The URL comes from cbi_llm_url, and no authorization header is sent.
            String response = HttpUtils.send(ChatBiConfig.getConfigValue("cbi_llm_url", ""), null, body.toJSONString());
            // The reply text is taken from choices[0].message.content, and a response without that
            // path fails here as a runtime error, not as SERVICE_ERROR.
            return JSONObject.parseObject(response).getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content");
        } catch (IOException e) {
            throw CBIErrorEnum.SERVICE_ERROR.exception("大模型调用失败");
        }
    }
}
