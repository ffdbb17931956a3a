/*
 * Holds the result of converting one chat DSL: the input text plus either the query DSL when
 * success is true or the error message when it is false, with the other left null.
 */
package kd.ai.chatbi.service.dslengine.dto;

public class ChatDslConvertDetailVo {

    private final String chatDsl;
    private final String queryDsl;
    private final boolean success;
    private final String message;

    public ChatDslConvertDetailVo(String chatDsl, String queryDsl, boolean success, String message) {
        this.chatDsl = chatDsl;
        this.queryDsl = queryDsl;
        this.success = success;
        this.message = message;
    }

    public String getChatDsl() { return chatDsl; }
    public String getQueryDsl() { return queryDsl; }
    public boolean isSuccess() { return success; }
    public String getMessage() { return message; }
}
