/*
 * Request to rewrite one question for a given agent.
 */
package kd.ai.chatbi.common.vo;

public class QueryAgentQuestionRewritingVO {

    private String agentId;
    private String question;

    public String getAgentId() { return agentId; }
    public void setAgentId(String agentId) { this.agentId = agentId; }
    public String getQuestion() { return question; }
    public void setQuestion(String question) { this.question = question; }
}
