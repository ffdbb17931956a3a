/*
 * Returns the assistant's display name, avatar and welcome text straight from configuration, with
 * null for any missing key.
 */
package kd.ai.chatbi.service.assistant;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.vo.assistant.AssistantVO;

public class AssistantServiceImpl {

    private static final AssistantServiceImpl INSTANCE = new AssistantServiceImpl();

    public static AssistantServiceImpl getInstance() { return INSTANCE; }

    public AssistantVO getAssistantInfo() {
        return new AssistantVO(ChatBiConfig.getConfigValue("cbi_assistant_name", null), ChatBiConfig.getConfigValue("cbi_assistant_avatar", null),
                ChatBiConfig.getConfigValue("cbi_assistant_welcome", null));
    }
}
