/*
 * Stores and reloads the per-turn record in t_cbi_chatdata, which links a request to its chat DSL,
 * query DSL, topic and base date. saveChatData writes the record when a chat turn ends.
 * getChatData reruns the stored query. getQueryClarifyData replaces both DSLs with a clarified
 * version and then runs it. The static lookups are shared with the analysis services.
 */
package kd.ai.chatbi.service.chat;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.ai.chatbi.common.entity.ChatDataModel;
import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.vo.AiChatMessageVO;
import kd.ai.chatbi.common.vo.AiChatQueryClarifyDataVo;
import kd.ai.chatbi.common.vo.AiChatQueryDataVo;
import kd.ai.chatbi.service.dslengine.DslEngineService;
import kd.ai.chatbi.service.dslengine.dto.ChatDslConvertDetailVo;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.db.DB;

public class ChatDataService {

    /**
     * Returns null when no row has this id, and otherwise uses only the first row. The topic id is
     * turned into text with String.valueOf, so a numeric column comes back as its decimal string.
     */
    public static ChatDataModel getChatDataByExtentDataId(String dataId) {
        List<Map<String, Object>> rows = DB.query("SELECT * FROM t_cbi_chatdata WHERE fid = ?", dataId);
        if (rows.isEmpty()) {
            return null;
        }
        Map<String, Object> row = rows.get(0);
        return new ChatDataModel(dataId, (String) row.get("ftype"), String.valueOf(row.get("ftopicid")),
                (String) row.get("fbasedate"), (String) row.get("fchatdsl"), (String) row.get("fquerydsl"));
    }

    /**
     * For callers that cannot continue without the record: a missing id becomes a parameter error
     * that names the id.
     */
    public static ChatDataModel requireChatData(String dataId) {
        ChatDataModel chatDataModel = getChatDataByExtentDataId(dataId);
        if (chatDataModel == null) {
            throw CBIErrorEnum.PARA_ERROR.exception("数据不存在：" + dataId);
        }
        return chatDataModel;
    }

    public static String saveChatData(AiChatMessageVO aiChatMessageVO, String baseDate, ChatDslConvertDetailVo detail) {
        String dataId = UUID.randomUUID().toString();
        // The request id, type and topic come from the chat message, and the query DSL is null
        // when conversion failed.
        DB.update("INSERT INTO t_cbi_chatdata (fid, frequestid, ftype, ftopicid, fbasedate, fchatdsl, fquerydsl) VALUES (?, ?, ?, ?, ?, ?, ?)",
                dataId, aiChatMessageVO.getRequestId(), aiChatMessageVO.getType(), aiChatMessageVO.getTopicId(), baseDate, detail.getChatDsl(), detail.getQueryDsl());
        return dataId;
    }

    public List<Map<String, Object>> getChatData(AiChatQueryDataVo aiChatQueryDataVo) {
        // The stored query is rerun on every call, so the result reflects the current data rather
        // than a snapshot.
        return getDslEngineService().queryData(requireChatData(aiChatQueryDataVo.getDataId()).getQueryDsl());
    }

    public List<Map<String, Object>> getQueryClarifyData(AiChatQueryClarifyDataVo aiChatQueryClarifyDataVo) {
        ChatDataModel chatDataModel = requireChatData(aiChatQueryClarifyDataVo.getDataId());
        // The clarified DSL is converted with the original topic and base date, so relative
        // periods resolve as they did in the first turn. A failed conversion throws before the row
        // is touched.
        String queryDsl = getDslEngineService().toQueryDsl(chatDataModel.getTopicId(), aiChatQueryClarifyDataVo.getChatDsl(), chatDataModel.getBaseDate());
        // Overwriting the row makes later drill-down and attribution calls on this data id use the
        // clarified query.
        DB.update("UPDATE t_cbi_chatdata SET fchatdsl = ?, fquerydsl = ? WHERE fid = ?", aiChatQueryClarifyDataVo.getChatDsl(), queryDsl, chatDataModel.getExtendDataId());
        return getDslEngineService().queryData(queryDsl);
    }

    private DslEngineService getDslEngineService() {
        return (DslEngineService) ServiceFactory.getService("DslEngineService");
    }
}
