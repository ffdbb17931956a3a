/*
 * Helpers for looking up topics and agents, which share the t_cbi_topic table and differ by ftype,
 * and for reading names out of JSON arrays.
 */
package kd.ai.chatbi.common.help;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.vo.UserTopicVO;
import kd.bos.db.DB;

public class ChatHelper {

    public static boolean isAgent(String type) {
        return "agent".equals(type);
    }

    /**
     * A missing id fails with PARA_ERROR instead of returning null, so callers can use the
     * returned row directly.
     */
    public static Map<String, Object> getTopic(Object topicId) {
        List<Map<String, Object>> rows = DB.query("SELECT * FROM t_cbi_topic WHERE fid = ?", topicId);
        if (rows.isEmpty()) {
            throw CBIErrorEnum.PARA_ERROR.exception("主题或智能体不存在：" + topicId);
        }
        return rows.get(0);
    }

    /**
     * The fdatamodel column holds JSON text and is parsed again on every call.
     */
    public static JSONObject getDataModel(Object topicId) {
        return JSONObject.parseObject((String) getTopic(topicId).get("fdatamodel"));
    }

    public static List<String> names(JSONArray items) {
        List<String> names = new ArrayList<>();
        // A null array gives an empty list. Each item must be an object, and an item with no
        // "name" adds a null entry.
        for (int i = 0; items != null && i < items.size(); i++) {
            names.add(items.getJSONObject(i).getString("name"));
        }
        return names;
    }

    public static List<UserTopicVO> listEnabled(String type, String keyword) {
        // A null keyword becomes an empty pattern, so every enabled topic of the type matches, and
        // fid is turned into a string for the view object.
        return DB.query("SELECT * FROM t_cbi_topic WHERE ftype = ? AND fenable = '1' AND fname LIKE ?",
                type, "%" + (keyword == null ? "" : keyword) + "%").stream()
                .map(row -> new UserTopicVO(String.valueOf(row.get("fid")), (String) row.get("fnumber"), (String) row.get("fname"),
                        (String) row.get("ftype"), (Date) row.get("fupdatetime")))
                .collect(Collectors.toList());
    }
}
