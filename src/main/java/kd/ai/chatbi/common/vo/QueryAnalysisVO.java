/*
 * Names an agent and a metric to analyse, and is the base of QueryAgentDataModelVo.
 */
package kd.ai.chatbi.common.vo;

public class QueryAnalysisVO {

    private String agentId;
    private String metricName;

    public String getAgentId() { return agentId; }
    public void setAgentId(String agentId) { this.agentId = agentId; }
    public String getMetricName() { return metricName; }
    public void setMetricName(String metricName) { this.metricName = metricName; }
}
