/*
 * One streamed frame. It is sent as JSON by AIMsssageHelper, whose fastjson default leaves null
 * fields out, so a text frame carries no error fields and an error frame carries no content.
 */
package kd.ai.chatbi.common.vo;

public class AiChatResponseVO {

    private String requestId;
    private String sessionId;
    private String type;
    private String content;
    private String dataId;
    /**
     * Set only on "error" frames, where the code is the CBIErrorEnum name or a code passed in.
     */
    private String errorCode;
    private String errorMsg;

    public String getRequestId() { return requestId; }
    public void setRequestId(String requestId) { this.requestId = requestId; }
    public String getSessionId() { return sessionId; }
    public void setSessionId(String sessionId) { this.sessionId = sessionId; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getDataId() { return dataId; }
    public void setDataId(String dataId) { this.dataId = dataId; }
    public String getErrorCode() { return errorCode; }
    public void setErrorCode(String errorCode) { this.errorCode = errorCode; }
    public String getErrorMsg() { return errorMsg; }
    public void setErrorMsg(String errorMsg) { this.errorMsg = errorMsg; }
}
