/*
 * Stores one value per setting type for the current user and returns all of them as a map.
 */
package kd.ai.chatbi.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;

public class UserDefinedService {

    /**
     * Keys are ftype and values are fvalue, and the map is empty for a user with no settings.
     */
    public Map<String, Object> getUserDefined() {
        Map<String, Object> userDefined = new HashMap<>(16);
        for (Map<String, Object> row : DB.query("SELECT ftype, fvalue FROM t_cbi_userdefined WHERE fuserid = ?", RequestContext.get().getCurrUserId())) {
            userDefined.put((String) row.get("ftype"), row.get("fvalue"));
        }
        return userDefined;
    }

    public boolean userDefined(Map<String, Object> params) {
        // Keyed on user and type, so setting a type again replaces its value. Missing params
        // become the text "null" through String.valueOf, and the method returns true whatever was
        // written.
        DB.update("MERGE INTO t_cbi_userdefined KEY (fuserid, ftype) VALUES (?, ?, ?)",
                RequestContext.get().getCurrUserId(), String.valueOf(params.get("type")), String.valueOf(params.get("value")));
        return true;
    }
}
