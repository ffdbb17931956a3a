/*
 * Lists the feedback choices, each with a stable code and a display name, and exposes them in a
 * form ready to send to a client.
 */
package kd.ai.chatbi.common.enums;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.common.utils.MapUtils;

public enum ImFeedbackTypeEnum {
    USEFUL("useful", "有帮助"),
    INACCURATE("inaccurate", "数据不准确"),
    OTHER("other", "其他");

    private final String code;
    private final String name;

    ImFeedbackTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() { return code; }

    /**
     * Builds a new list on each call, one {code, name} map per constant in declaration order, so
     * the first entry always has code "useful" and callers may change the list freely.
     */
    public static List<Map<String, String>> getAllTypes() {
        List<Map<String, String>> types = new ArrayList<>();
        for (ImFeedbackTypeEnum type : values()) {
            types.add(MapUtils.of("code", type.code, "name", type.name));
        }
        return types;
    }
}
