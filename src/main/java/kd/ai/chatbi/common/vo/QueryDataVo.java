/*
 * Data query input: the agent, its chat DSL text and the base date it is read against.
 */
package kd.ai.chatbi.common.vo;

public class QueryDataVo {

    private String agentId;
    private String chatDsl;
    private String baseDate;

    public String getAgentId() { return agentId; }
    public void setAgentId(String agentId) { this.agentId = agentId; }
    public String getChatDsl() { return chatDsl; }
    public void setChatDsl(String chatDsl) { this.chatDsl = chatDsl; }
    public String getBaseDate() { return baseDate; }
    public void setBaseDate(String baseDate) { this.baseDate = baseDate; }
}
