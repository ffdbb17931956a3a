/*
 * Agent variant of attribution analysis. It reuses the inherited period logic but draws candidate
 * dimensions from the agent's analysis entries for the metric, instead of from every non-time
 * model dimension.
 */
package kd.ai.chatbi.service.datanalysis.impl.agent;

import java.util.List;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.entity.ChatDataModel;
import kd.ai.chatbi.service.agent.AgentInfoService;
import kd.ai.chatbi.service.datanalysis.impl.topic.TAttributionAnalysisService;
import kd.ai.chatbi.servicehelper.ServiceFactory;

public class AAttributionAnalysisService extends TAttributionAnalysisService {

    @Override
    protected List<String> getDimensions(ChatDataModel chatDataModel, String metricName) {
        AgentInfoService agentInfoService = (AgentInfoService) ServiceFactory.getService("AgentInfoService");
        // A dimension listed by several entries appears once, in first-seen order.
        return agentInfoService.queryAnalysisInfo(chatDataModel.getTopicId(), metricName).stream()
                .flatMap(analysisInfo -> analysisInfo.getAttributionDimensions().stream()).distinct().collect(Collectors.toList());
    }
}
