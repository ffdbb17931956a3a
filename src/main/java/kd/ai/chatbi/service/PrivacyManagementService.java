/*
 * Serves the privacy policies and records which ones the current user has signed. Codes arrive as
 * comma-separated text and are trimmed, so "a, b" checks "a" and "b". Signatures are stored per
 * user and code in t_cbi_privacysign.
 */
package kd.ai.chatbi.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;

public class PrivacyManagementService {

    /**
     * One shared instance. It holds no state, since the user always comes from the request
     * context.
     */
    private static final PrivacyManagementService INSTANCE = new PrivacyManagementService();

    public static PrivacyManagementService getInstance() { return INSTANCE; }

    public List<Map<String, Object>> getPrivacyPolicy() {
        return DB.query("SELECT fcode AS code, fname AS name, fcontent AS content FROM t_cbi_privacy ORDER BY fcode");
    }

    public Map<String, Object> checkPrivacyPolicyState(String codes) {
        Map<String, Object> states = new HashMap<>(4);
        // Each code maps to whether a signature row exists, so "a,b" with only "a" signed gives
        // {a=true, b=false}. A null codes argument throws.
        for (String code : codes.split(",")) {
            states.put(code.trim(), !DB.query("SELECT fcode FROM t_cbi_privacysign WHERE fuserid = ? AND fcode = ?",
                    RequestContext.get().getCurrUserId(), code.trim()).isEmpty());
        }
        return states;
    }

    public boolean signPrivacyPolicy(Map<String, Object> params) {
        boolean signed = false;
        for (String code : String.valueOf(params.get("codes")).split(",")) {
            // Codes with no policy row are skipped, so nothing is signed for an unknown code.
            if (!DB.query("SELECT fcode FROM t_cbi_privacy WHERE fcode = ?", code.trim()).isEmpty()) {
                // The MERGE is keyed on user and code, so signing twice keeps one row.
                DB.update("MERGE INTO t_cbi_privacysign KEY (fuserid, fcode) VALUES (?, ?)", RequestContext.get().getCurrUserId(), code.trim());
                signed = true;
            }
        }
        // True if at least one known code was signed, even when other codes were unknown.
        return signed;
    }
}
