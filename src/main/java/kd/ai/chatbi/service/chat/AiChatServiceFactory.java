/*
 * Hands out one shared AiChatServiceImpl for every message; the message argument does not affect
 * the choice.
 */
package kd.ai.chatbi.service.chat;

import kd.ai.chatbi.common.vo.AiChatMessageVO;

public class AiChatServiceFactory {

    private static final AiChatService AI_CHAT_SERVICE = new AiChatServiceImpl();

    public static AiChatService getAiChatService(AiChatMessageVO aiChatMessageVO) {
        return AI_CHAT_SERVICE;
    }
}
