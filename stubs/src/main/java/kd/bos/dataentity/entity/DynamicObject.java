package kd.bos.dataentity.entity;

import java.util.Map;

/** Stand-in of the host's data entity: one table row. */
public class DynamicObject {

    private final Map<String, Object> row;

    public DynamicObject(Map<String, Object> row) {
        this.row = row;
    }

    public String getString(String name) {
        Object value = row.get(name);
        return value == null ? null : value.toString();
    }
}
