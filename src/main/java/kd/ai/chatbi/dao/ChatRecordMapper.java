/*
 * Writes one row per chat request to t_cbi_chatrecord and reads back the owning user by requestId.
 */
package kd.ai.chatbi.dao;

import java.util.List;
import java.util.Map;

import kd.ai.chatbi.common.entity.ChatRecordModel;
import kd.ai.chatbi.common.vo.AiChatMessageVO;
import kd.bos.db.DB;

public class ChatRecordMapper {

    public static void insert(AiChatMessageVO aiChatMessageVO) {
        // The question stored is the message content as the client sent it.
        DB.update("INSERT INTO t_cbi_chatrecord (frequestid, fsessionid, fuserid, fquestion) VALUES (?, ?, ?, ?)",
                aiChatMessageVO.getRequestId(), aiChatMessageVO.getSessionId(), aiChatMessageVO.getUserId(), aiChatMessageVO.getContent());
    }

    public static ChatRecordModel queryByRequestId(String requestId) {
        List<Map<String, Object>> rows = DB.query("SELECT fuserid FROM t_cbi_chatrecord WHERE frequestid = ?", requestId);
        // Returns null when no record exists, and only the first row is used if the request id
        // repeats.
        return rows.isEmpty() ? null : new ChatRecordModel((String) rows.get(0).get("fuserid"));
    }
}
