/*
 * Data-model query for an agent that adds a dimension name and an onlyMetric flag to the agent and
 * metric it inherits.
 */
package kd.ai.chatbi.common.vo;

public class QueryAgentDataModelVo extends QueryAnalysisVO {

    private String dimensionName;
    /**
     * A Boolean, so null is a third state distinct from false.
     */
    private Boolean onlyMetric;

    public String getDimensionName() { return dimensionName; }
    public void setDimensionName(String dimensionName) { this.dimensionName = dimensionName; }
    public Boolean getOnlyMetric() { return onlyMetric; }
    public void setOnlyMetric(Boolean onlyMetric) { this.onlyMetric = onlyMetric; }
}
