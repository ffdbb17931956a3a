/*
 * Reads an agent's settings from its topic record through ChatHelper and reshapes them for
 * callers. It returns data-model metrics and dimensions filtered by name, persona and help text,
 * and configured analysis entries. It also returns risk warnings and an LLM-rewritten question.
 * Each warning rule becomes a one-metric chat DSL, which is converted and run through
 * DslEngineService, and the total is compared with the rule's threshold. Stored JSON columns such
 * as fextend, fwarningrules and fanalysis are parsed again on every call.
 */
package kd.ai.chatbi.service.agent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.help.ChatHelper;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.common.vo.AnalysisInfoVO;
import kd.ai.chatbi.common.vo.QueryAnalysisVO;
import kd.ai.chatbi.common.vo.UserTopicVO;
import kd.ai.chatbi.service.LlmService;
import kd.ai.chatbi.service.dslengine.DslEngineService;
import kd.ai.chatbi.servicehelper.ServiceFactory;

public class AgentInfoService {

    public List<UserTopicVO> getAllAgentInfo(String keyword) {
        return ChatHelper.listEnabled("agent", keyword);
    }

    public JSONObject getAgentExtendInfo(long agentId) {
        return JSON.parseObject((String) ChatHelper.getTopic(agentId).get("fextend"));
    }

    /**
     * A null onlyMetric counts as false. When onlyMetric is true, the dimensions key is still
     * present but holds null, and a blank name filter keeps every entry.
     */
    public Map<String, Object> getAgentDataModelInfo(long agentId, String metricName, String dimensionName, Boolean onlyMetric) {
        JSONObject dataModel = ChatHelper.getDataModel(agentId);
        // JSONObject(true) keeps insertion order, so metrics is serialized before dimensions.
        return new JSONObject(true).fluentPut("metrics", filterByName(dataModel.getJSONArray("metrics"), metricName))
                .fluentPut("dimensions", Boolean.TRUE.equals(onlyMetric) ? null : filterByName(dataModel.getJSONArray("dimensions"), dimensionName));
    }

    public Map<String, Object> getAgentBaseHelpDocument(long agentId) {
        Map<String, Object> agent = ChatHelper.getTopic(agentId);
        return new JSONObject(true).fluentPut("persona", agent.get("fpersona")).fluentPut("helpDocument", agent.get("fhelpdoc"));
    }

    public List<Map<String, Object>> getAgentRiskWarningInfo(long agentId) {
        JSONArray rules = JSON.parseArray((String) ChatHelper.getTopic(agentId).get("fwarningrules"));
        DslEngineService dslEngineService = (DslEngineService) ServiceFactory.getService("DslEngineService");
        List<Map<String, Object>> warnings = new ArrayList<>();
        // A missing warning-rules column gives an empty list instead of an error.
        for (Object item : rules == null ? new JSONArray() : rules) {
            JSONObject rule = (JSONObject) item;
            // The chat DSL holds only the rule's metric and no dimensions, so the query returns a
            // single row that holds the total.
            String chatDsl = new JSONObject().fluentPut("metrics", Collections.singletonList(rule.getString("metricName"))).toJSONString();
            // With no dimensions, queryData selects only the aggregate column, so the first value
            // of the first row is the total.
            Object total = dslEngineService.queryData(dslEngineService.toQueryDsl(String.valueOf(agentId), chatDsl, null)).get(0).values().iterator().next();
            // A null total, as when no rows match, counts as zero, and any numeric type is read
            // through its text form.
            BigDecimal value = total == null ? BigDecimal.ZERO : new BigDecimal(total.toString());
            int compare = value.compareTo(rule.getBigDecimal("threshold"));
            String operator = rule.getString("operator");
            // The output copies every rule field in its original order, then adds value and
            // warning. Any operator other than >, >=, < or <= is treated as equality. For example,
            // value 80 with threshold 100 and operator "<" gives compare -1, so warning is true.
            warnings.add(new JSONObject(new LinkedHashMap<>(rule)).fluentPut("value", value).fluentPut("warning", ">".equals(operator) ? compare > 0
                    : ">=".equals(operator) ? compare >= 0 : "<".equals(operator) ? compare < 0 : "<=".equals(operator) ? compare <= 0 : compare == 0));
        }
        return warnings;
    }

    public List<AnalysisInfoVO> queryAnalysisInfo(QueryAnalysisVO queryAnalysisVO) {
        return queryAnalysisInfo(queryAnalysisVO.getAgentId(), queryAnalysisVO.getMetricName());
    }

    public List<AnalysisInfoVO> queryAnalysisInfo(String agentId, String metricName) {
        List<AnalysisInfoVO> analysisInfos = JSON.parseArray((String) ChatHelper.getTopic(agentId).get("fanalysis"), AnalysisInfoVO.class);
        // A missing column gives an empty list. A blank metricName keeps all entries; otherwise
        // only entries whose metric name matches exactly are kept.
        return analysisInfos == null ? new ArrayList<>() : analysisInfos.stream()
                .filter(info -> StringUtils.isBlank(metricName) || metricName.equals(info.getMetricName())).collect(Collectors.toList());
    }

    public String getRewrittenQuestion(long agentId, String question) {
        Map<String, Object> agent = ChatHelper.getTopic(agentId);
        JSONObject dataModel = JSON.parseObject((String) agent.get("fdatamodel"));
        // The system prompt lists the metric and dimension names joined with the Chinese
        // enumeration comma, and the user's question is sent as the separate second argument.
        return LlmService.chat("你是" + agent.get("fpersona") + "。结合以下指标和维度改写用户问题，只输出改写后的问题。指标："
                + String.join("、", ChatHelper.names(dataModel.getJSONArray("metrics"))) + "；维度："
                + String.join("、", ChatHelper.names(dataModel.getJSONArray("dimensions"))), question);
    }

    /**
     * A blank namePart keeps every item. Otherwise only items whose name contains namePart are
     * kept, matched case-sensitively and in the model's order.
     */
    private List<Object> filterByName(JSONArray items, String namePart) {
        return items.stream().filter(item -> StringUtils.isBlank(namePart) || ((JSONObject) item).getString("name").contains(namePart))
                .collect(Collectors.toList());
    }
}
