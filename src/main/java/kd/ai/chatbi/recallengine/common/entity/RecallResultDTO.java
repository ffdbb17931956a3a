/*
 * Holds the keyword hits of one recall, each a map with keyword, type and score.
 */
package kd.ai.chatbi.recallengine.common.entity;

import java.util.List;
import java.util.Map;

public class RecallResultDTO {

    private final List<Map<String, Object>> keywords;

    public RecallResultDTO(List<Map<String, Object>> keywords) {
        this.keywords = keywords;
    }

    public List<Map<String, Object>> getKeywords() { return keywords; }
}
