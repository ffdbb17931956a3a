/*
 * Exposes agent-related POST endpoints under /cbi as thin adapters: each looks up a service by
 * string key from ServiceFactory on every call, unwraps the request body, and wraps the service's
 * return value in a success result. Most endpoints convert the body's string agentId to a long
 * before delegating. No endpoint here catches exceptions, so parsing and service failures
 * propagate to the caller. Only the risk-warning endpoint runs the basic permission check first.
 */
package kd.ai.chatbi.openapi;

import java.util.List;

import kd.ai.chatbi.common.utils.BasicPermissionsUtil;
import kd.ai.chatbi.common.vo.AnalysisInfoVO;
import kd.ai.chatbi.common.vo.QueryAgentDataModelVo;
import kd.ai.chatbi.common.vo.QueryAgentQuestionRewritingVO;
import kd.ai.chatbi.common.vo.QueryAnalysisVO;
import kd.ai.chatbi.common.vo.QueryDataVo;
import kd.ai.chatbi.service.agent.AgentInfoService;
import kd.ai.chatbi.service.agent.AgentService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;

@ApiController(value = "AgentController", desc = "智能体")
@ApiMapping(value = "/cbi")
public class AgentController extends AbstractBaseController{


    @ApiPostMapping(value = "/chatdsl/queryData", desc = "获取数据接口")
    public CustomApiResult<Object> queryData(@ApiRequestBody("获取参数") QueryDataVo queryDataVo) {
        // The service is fetched by name and cast on each request; the cast throws
        // ClassCastException if the object registered under this key is not an AgentService.
        AgentService agentService = (AgentService) ServiceFactory.getService("AgentService");
        // The whole body is passed through, so checking its fields is left to dslQueryData.
        return CustomApiResult.success(agentService.dslQueryData(queryDataVo));
    }

    @ApiPostMapping(value = "/chatdsl/queryDataModel", desc = "获取数据模型")
    public CustomApiResult<Object> queryDataModel(@ApiRequestBody("获取参数") QueryDataVo queryDataVo) {
        AgentService agentService = (AgentService) ServiceFactory.getService("AgentService");
        // Only agentId is read from the body; Long.parseLong throws NumberFormatException for a
        // null or non-numeric id such as "12a", and nothing here catches it.
        return CustomApiResult.success(agentService.getDataModelJson(Long.parseLong(queryDataVo.getAgentId())));
    }

    @ApiPostMapping(value = "/getAgentExtendInfo", desc = "获取智能体扩展信息")
    public CustomApiResult<Object> getAgentExtendInfo(@ApiRequestBody("获取参数") QueryDataVo queryDataVo) {
        AgentInfoService agentService = (AgentInfoService) ServiceFactory.getService("AgentInfoService");
        // Same id handling as queryDataModel: the string id is parsed to a long before delegating
        // to AgentInfoService.
        return CustomApiResult.success(agentService.getAgentExtendInfo(Long.parseLong(queryDataVo.getAgentId())));
    }

    @ApiPostMapping(value = "/getAgentDataModelInfo", desc = "获取兜底回复所需的信息")
    public CustomApiResult<Object> getAgentDataModelInfo(@ApiRequestBody("获取参数") QueryAgentDataModelVo queryAgentDataModelVo) {
        AgentInfoService agentInfoService = (AgentInfoService) ServiceFactory.getService("AgentInfoService");
        // Metric name, dimension name and the onlyMetric flag are forwarded unchanged alongside
        // the parsed agent id, supplying the data described as needed for fallback replies.
        return CustomApiResult.success(agentInfoService.getAgentDataModelInfo(Long.parseLong(queryAgentDataModelVo.getAgentId()),
                queryAgentDataModelVo.getMetricName(), queryAgentDataModelVo.getDimensionName(), queryAgentDataModelVo.getOnlyMetric()));
    }

    @ApiPostMapping(value = "/getAgentBaseHelpDocument", desc = "获取智能体帮助文档和人设")
    public CustomApiResult<Object> getAgentBaseHelpDocument(@ApiRequestBody("获取参数") QueryAgentDataModelVo queryAgentDataModelVo) {
        AgentInfoService agentInfoService = (AgentInfoService) ServiceFactory.getService("AgentInfoService");
        // Reuses QueryAgentDataModelVo but reads only its agentId; the metric and dimension fields
        // are ignored here.
        return CustomApiResult.success(agentInfoService.getAgentBaseHelpDocument(Long.parseLong(queryAgentDataModelVo.getAgentId())));
    }

    @ApiPostMapping(value = "/getAgentRiskWariningInfo", desc = "获取智能体指标预警数据")
    public CustomApiResult<Object> getAgentRiskWarningInfo(@ApiRequestBody("获取预警数据") QueryAgentDataModelVo queryAgentDataModelVo) {
        // 基础权限检测
        BasicPermissionsUtil.checkBasicPermission();
        // This is the only endpoint in this controller that performs the basic permission check,
        // and it runs before the service is resolved or any agent data is read.
        AgentInfoService agentInfoService = (AgentInfoService) ServiceFactory.getService("AgentInfoService");
        return CustomApiResult.success(agentInfoService.getAgentRiskWarningInfo(Long.parseLong(queryAgentDataModelVo.getAgentId())));
    }

    @ApiPostMapping(value = "/chatdsl/getAgentAnalysisInfo", desc = "获取分析配置信息")
    public CustomApiResult<List<AnalysisInfoVO>> getAgentAnalysisInfo(@ApiRequestBody("获取参数") QueryAnalysisVO queryAnalysisVo) {
        AgentInfoService agentInfoService = (AgentInfoService) ServiceFactory.getService("AgentInfoService");
        // The whole QueryAnalysisVO is passed on, and the result is typed as a list of
        // AnalysisInfoVO rather than Object.
        return CustomApiResult.success(agentInfoService.queryAnalysisInfo(queryAnalysisVo));
    }

    @ApiPostMapping(value = "/getRewrittenQuestion", desc = "获取改写后问题")
    public CustomApiResult<Object> getRewrittenQuestion(@ApiRequestBody("改写前问题") QueryAgentQuestionRewritingVO questionRewritingVO) {
        AgentInfoService agentInfoService = (AgentInfoService) ServiceFactory.getService("AgentInfoService");
        // Passes the parsed agent id and the question text as received; the rewritten question
        // comes back as the success payload.
        return CustomApiResult.success(agentInfoService.getRewrittenQuestion(Long.parseLong(questionRewritingVO.getAgentId()), questionRewritingVO.getQuestion()));
    }
}
