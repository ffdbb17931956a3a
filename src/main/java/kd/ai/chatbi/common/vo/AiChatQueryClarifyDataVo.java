/*
 * Query result that adds the chat DSL text to the data id it inherits.
 */
package kd.ai.chatbi.common.vo;

public class AiChatQueryClarifyDataVo extends AiChatQueryDataVo {

    private String chatDsl;

    public String getChatDsl() { return chatDsl; }
    public void setChatDsl(String chatDsl) { this.chatDsl = chatDsl; }
}
