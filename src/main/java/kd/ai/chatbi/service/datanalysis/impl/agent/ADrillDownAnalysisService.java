/*
 * Agent variant of drill-down. getADrillDownParams reads drillDownId and index from a loose
 * parameter map and delegates to the inherited drillDown. The override narrows the next-dimension
 * suggestions to those configured for the metrics in the current query.
 */
package kd.ai.chatbi.service.datanalysis.impl.agent;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.entity.ChatDataModel;
import kd.ai.chatbi.common.help.ChatHelper;
import kd.ai.chatbi.service.agent.AgentInfoService;
import kd.ai.chatbi.service.datanalysis.impl.topic.TDrillDownAnalysisService;
import kd.ai.chatbi.servicehelper.ServiceFactory;

public class ADrillDownAnalysisService extends TDrillDownAnalysisService {

    public Map<String, Object> getADrillDownParams(Map<String, Object> params) {
        // The index may arrive as a number or as text; going through String.valueOf and then
        // parseInt accepts both 2 and "2".
        return drillDown((String) params.get("drillDownId"), Integer.parseInt(String.valueOf(params.get("index"))));
    }

    @Override
    protected List<String> getDimensions(ChatDataModel chatDataModel, JSONObject queryDsl) {
        AgentInfoService agentInfoService = (AgentInfoService) ServiceFactory.getService("AgentInfoService");
        // Metric names are taken from the query DSL, which carries each metric's name as well as
        // its field.
        List<String> metrics = ChatHelper.names(queryDsl.getJSONArray("metrics"));
        // Passing a null metric loads every entry, and the filter on the query's metrics is
        // applied here instead. Unlike the base version, dimensions already in the query are not
        // removed.
        return agentInfoService.queryAnalysisInfo(chatDataModel.getTopicId(), null).stream()
                .filter(analysisInfo -> metrics.contains(analysisInfo.getMetricName()))
                .flatMap(analysisInfo -> analysisInfo.getDrillDimensions().stream()).distinct().collect(Collectors.toList());
    }
}
