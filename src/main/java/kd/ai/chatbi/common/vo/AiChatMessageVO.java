/*
 * Carries one chat request through its handling. requestId keys the cache, the writer registry and
 * the chat record. ChatServiceFactory fills userId, topicId and type from the stored session
 * instead of trusting the client, and copies over the stop flag of a request already cached under
 * the same id.
 */
package kd.ai.chatbi.common.vo;

import java.util.Map;

public class AiChatMessageVO {

    private String requestId;
    private String sessionId;
    private String topicId;
    private String type;
    private String content;
    private String userId;
    /**
     * Plain boolean, so it is false unless set.
     */
    private boolean stop;
    private Map<String, Object> extend;

    public String getRequestId() { return requestId; }
    public void setRequestId(String requestId) { this.requestId = requestId; }
    public String getSessionId() { return sessionId; }
    public void setSessionId(String sessionId) { this.sessionId = sessionId; }
    public String getTopicId() { return topicId; }
    public void setTopicId(String topicId) { this.topicId = topicId; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public boolean isStop() { return stop; }
    public void setStop(boolean stop) { this.stop = stop; }
    public void setExtend(Map<String, Object> extend) { this.extend = extend; }
}
