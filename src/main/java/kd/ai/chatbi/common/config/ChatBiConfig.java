/*
 * Reads one setting from the t_cbi_config table by key, so the key can be changed in the database
 * without a code change.
 */
package kd.ai.chatbi.common.config;

import java.util.List;
import java.util.Map;

import kd.bos.db.DB;

public class ChatBiConfig {

    public static String getConfigValue(String key, String defaultValue) {
        List<Map<String, Object>> rows = DB.query("SELECT fvalue FROM t_cbi_config WHERE fkey = ?", key);
        // When no row matches, defaultValue is returned. When a row exists, its fvalue is returned
        // as it is, even if it is null, and only the first row counts if the key is repeated.
        return rows.isEmpty() ? defaultValue : (String) rows.get(0).get("fvalue");
    }
}
