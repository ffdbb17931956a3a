/*
 * Immutable description of a metric analysis: the metric name plus the dimensions used for
 * attribution and for drilling down.
 */
package kd.ai.chatbi.common.vo;

import java.util.List;

public class AnalysisInfoVO {

    private final String metricName;
    private final List<String> attributionDimensions;
    private final List<String> drillDimensions;

    /**
     * The lists are kept as the same references passed in, so later changes by the caller show
     * through the getters.
     */
    public AnalysisInfoVO(String metricName, List<String> attributionDimensions, List<String> drillDimensions) {
        this.metricName = metricName;
        this.attributionDimensions = attributionDimensions;
        this.drillDimensions = drillDimensions;
    }

    public String getMetricName() { return metricName; }
    public List<String> getAttributionDimensions() { return attributionDimensions; }
    public List<String> getDrillDimensions() { return drillDimensions; }
}
