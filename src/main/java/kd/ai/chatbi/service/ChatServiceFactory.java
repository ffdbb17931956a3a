/*
 * Runs one chat request end to end after checking that the session belongs to the current user. It
 * fills the request with the session's user, topic and type, caches it, records the question, and
 * registers the writer so queued messages can reach the client. It then hands off to the service
 * chosen by AiChatServiceFactory. Cleanup of the writer and cache entry always runs, even when the
 * service throws.
 */
package kd.ai.chatbi.service;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.help.AiChatCacheHelper;
import kd.ai.chatbi.common.vo.AiChatMessageVO;
import kd.ai.chatbi.dao.ChatRecordMapper;
import kd.ai.chatbi.message.impl.ChatMessageConsumer;
import kd.ai.chatbi.service.chat.AiChatServiceFactory;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;

public class ChatServiceFactory {

    public static void chat(AiChatMessageVO aiChatMessageVO, PrintWriter writer) {
        List<Map<String, Object>> sessions = DB.query("SELECT fuserid, ftopicid, ftype FROM t_cbi_session WHERE fid = ?", aiChatMessageVO.getSessionId());
        if (sessions.isEmpty()) {
            throw CBIErrorEnum.PARA_ERROR.exception("会话不存在");
        }
        String userId = String.valueOf(RequestContext.get().getCurrUserId());
        // Both ids are compared as strings, so a numeric user id in the session row matches the
        // context's id. A mismatch fails with USER_AUTH_ERROR.
        if (!userId.equals(String.valueOf(sessions.get(0).get("fuserid")))) {
            throw CBIErrorEnum.USER_AUTH_ERROR.exception();
        }
        aiChatMessageVO.setUserId(userId);
        aiChatMessageVO.setTopicId(String.valueOf(sessions.get(0).get("ftopicid")));
        aiChatMessageVO.setType((String) sessions.get(0).get("ftype"));
        // A stop already set on a cached request with the same id is carried over, because the put
        // below replaces that cached object.
        AiChatMessageVO stopped = AiChatCacheHelper.getAiChatVo(aiChatMessageVO.getRequestId());
        aiChatMessageVO.setStop(stopped != null && stopped.isStop());
        // Caching comes before the record and the dispatch so the message consumer and other code
        // can find this request while the chat runs.
        AiChatCacheHelper.put(aiChatMessageVO);
        ChatRecordMapper.insert(aiChatMessageVO);
        ChatMessageConsumer.register(aiChatMessageVO.getRequestId(), writer);
        try {
            AiChatServiceFactory.getAiChatService(aiChatMessageVO).chat(aiChatMessageVO, writer);
        } finally {
            ChatMessageConsumer.unregister(aiChatMessageVO.getRequestId());
            AiChatCacheHelper.remove(aiChatMessageVO.getRequestId());
        }
    }
}
