/*
 * Keeps the in-flight chat request messages for this process, keyed by requestId, so other code,
 * such as the message consumer, can find a request's session and stop flag. Entries are added and
 * removed by ChatServiceFactory around each chat.
 */
package kd.ai.chatbi.common.help;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.chatbi.common.vo.AiChatMessageVO;

public class AiChatCacheHelper {

    private static final Map<String, AiChatMessageVO> CHATS = new ConcurrentHashMap<>();

    public static AiChatMessageVO getAiChatVo(String requestId) {
        // A null id returns null here instead of reaching ConcurrentHashMap.get, which rejects
        // null keys.
        return requestId == null ? null : CHATS.get(requestId);
    }

    public static void put(AiChatMessageVO aiChatMessageVO) {
        CHATS.put(aiChatMessageVO.getRequestId(), aiChatMessageVO);
    }

    public static void remove(String requestId) {
        CHATS.remove(requestId);
    }
}
