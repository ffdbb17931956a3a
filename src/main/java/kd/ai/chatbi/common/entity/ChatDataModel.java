/*
 * Immutable holder for one chat data record: an extendDataId and type, the topic it belongs to, a
 * base date, and the chat DSL and query DSL text. Every value is set once in the constructor and
 * never checked, so nulls are kept as passed.
 */
package kd.ai.chatbi.common.entity;

public class ChatDataModel {

    private final String extendDataId;
    private final String type;
    private final String topicId;
    private final String baseDate;
    private final String chatDsl;
    private final String queryDsl;

    public ChatDataModel(String extendDataId, String type, String topicId, String baseDate, String chatDsl, String queryDsl) {
        this.extendDataId = extendDataId;
        this.type = type;
        this.topicId = topicId;
        this.baseDate = baseDate;
        this.chatDsl = chatDsl;
        this.queryDsl = queryDsl;
    }

    public String getExtendDataId() { return extendDataId; }
    public String getType() { return type; }
    public String getTopicId() { return topicId; }
    public String getBaseDate() { return baseDate; }
    public String getChatDsl() { return chatDsl; }
    public String getQueryDsl() { return queryDsl; }
}
