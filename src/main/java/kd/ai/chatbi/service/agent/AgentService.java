/*
 * Thin entry point for agent data: dslQueryData converts the request's chat DSL and runs it in one
 * step, and getDataModelJson returns the agent's data model as ChatHelper supplies it.
 */
package kd.ai.chatbi.service.agent;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.ai.chatbi.common.help.ChatHelper;
import kd.ai.chatbi.common.vo.QueryDataVo;
import kd.ai.chatbi.service.dslengine.DslEngineService;
import kd.ai.chatbi.servicehelper.ServiceFactory;

public class AgentService {

    public List<Map<String, Object>> dslQueryData(QueryDataVo queryDataVo) {
        DslEngineService dslEngineService = (DslEngineService) ServiceFactory.getService("DslEngineService");
        // If conversion fails, toQueryDsl throws a parameter error and no query runs; a blank base
        // date means today.
        return dslEngineService.queryData(dslEngineService.toQueryDsl(queryDataVo.getAgentId(), queryDataVo.getChatDsl(), queryDataVo.getBaseDate()));
    }

    public JSONObject getDataModelJson(long agentId) {
        return ChatHelper.getDataModel(agentId);
    }
}
