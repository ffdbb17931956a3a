/*
 * Collects every configuration entry whose key starts with AppGlobal and an underscore into one
 * map keyed by the full key.
 */
package kd.ai.chatbi.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;

public class GlobalConfigService {

    public Map<String, Object> getAppGlobalConfig() {
        Map<String, Object> config = new HashMap<>(16);
        for (Map<String, Object> row : DB.query("SELECT fkey, fvalue FROM t_cbi_config WHERE fkey LIKE 'AppGlobal\\_%'")) {
            config.put((String) row.get("fkey"), row.get("fvalue"));
        }
        return config;
    }
}
