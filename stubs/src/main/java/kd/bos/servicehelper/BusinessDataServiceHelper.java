package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;

/** Stand-in of the host's data service: an entity is the table of the same name, keyed by id. */
public class BusinessDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entityName) {
        List<Map<String, Object>> rows = DB.query("SELECT * FROM " + entityName + " WHERE id = ?", pk);
        return rows.isEmpty() ? null : new DynamicObject(rows.get(0));
    }
}
