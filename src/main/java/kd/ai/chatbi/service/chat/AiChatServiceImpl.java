/*
 * Handles a single chat turn. The LLM turns the user's question into chat DSL using the topic's
 * data model, and DslEngineService converts that into query DSL. The result is saved through
 * ChatDataService and written to the client as a data or clarify message. newSession records a
 * session row for the current user. chatStop sets a stop flag on the message cached under the
 * request id, and chat returns early if its own message is flagged once the LLM call ends.
 */
package kd.ai.chatbi.service.chat;

import java.io.PrintWriter;
import java.time.LocalDate;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import kd.ai.chatbi.common.help.AIMsssageHelper;
import kd.ai.chatbi.common.help.AiChatCacheHelper;
import kd.ai.chatbi.common.help.ChatHelper;
import kd.ai.chatbi.common.vo.AiChatMessageVO;
import kd.ai.chatbi.common.vo.AiChatResponseVO;
import kd.ai.chatbi.service.LlmService;
import kd.ai.chatbi.service.dslengine.DslEngineService;
import kd.ai.chatbi.service.dslengine.dto.ChatDslConvertDetailVo;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;

public class AiChatServiceImpl implements AiChatService {

    @Override
    public String newSession(AiChatMessageVO aiChatMessageVO) {
        Map<String, Object> topic = ChatHelper.getTopic(aiChatMessageVO.getTopicId());
        String sessionId = UUID.randomUUID().toString();
        DB.update("INSERT INTO t_cbi_session (fid, fuserid, ftopicid, ftype) VALUES (?, ?, ?, ?)",
                sessionId, RequestContext.get().getCurrUserId(), topic.get("fid"), topic.get("ftype"));
        return sessionId;
    }

    @Override
    public void chatStop(AiChatMessageVO aiChatMessageVO) {
        // If the request is already cached, its flag is set in place; otherwise the stop message
        // itself is cached under the current user id.
        AiChatMessageVO running = AiChatCacheHelper.getAiChatVo(aiChatMessageVO.getRequestId());
        if (running != null) {
            running.setStop(true);
        } else {
            aiChatMessageVO.setUserId(String.valueOf(RequestContext.get().getCurrUserId()));
            AiChatCacheHelper.put(aiChatMessageVO);
        }
    }

    @Override
    public void chat(AiChatMessageVO aiChatMessageVO, PrintWriter writer) {
        String chatDsl = LlmService.chat("按数据模型把用户问题转为ChatDSL，只输出JSON。数据模型："
                + ChatHelper.getTopic(aiChatMessageVO.getTopicId()).get("fdatamodel"), aiChatMessageVO.getContent());
        // The check runs only after the LLM returns. A stop sent during that call still waits for
        // the call to finish, but it skips conversion, saving and writing.
        if (aiChatMessageVO.isStop()) {
            return;
        }
        // The base date is fixed once for the turn, so the conversion and the saved record resolve
        // relative periods against the same day.
        String baseDate = LocalDate.now().toString();
        DslEngineService dslEngineService = (DslEngineService) ServiceFactory.getService("DslEngineService");
        // One DSL goes in and one detail comes back, so get(0) is always present.
        ChatDslConvertDetailVo detail = dslEngineService.chatDslToQueryDsl(aiChatMessageVO.getTopicId(), Collections.singletonList(chatDsl), baseDate).get(0);
        // On success the client receives the chat DSL as a data message; on failure it receives
        // the conversion error text as a clarify message.
        AiChatResponseVO responseVO = AIMsssageHelper.buildMsg(detail.isSuccess() ? "data" : "clarify", aiChatMessageVO, detail.isSuccess() ? chatDsl : detail.getMessage());
        // The record is saved even when conversion failed, with a null query DSL. The returned
        // data id lets later clarify, drill-down and attribution calls find this turn.
        responseVO.setDataId(ChatDataService.saveChatData(aiChatMessageVO, baseDate, detail));
        AIMsssageHelper.writedata(responseVO, writer);
    }
}
