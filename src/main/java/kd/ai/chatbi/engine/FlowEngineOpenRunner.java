/*
 * Runs an agent's workflow for one request and streams each step's result. The request JSON
 * supplies agentId and input, and the agent's fworkflow JSON supplies an ordered "nodes" array.
 * Nodes run one after another, each taking the previous node's output as its input. Every node
 * run, nested ones included, is logged to t_cbi_wfnode, first as running and then with its output
 * as success, which WorkflowNodeExecutionService reads back.
 */
package kd.ai.chatbi.engine;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.PrintWriter;
import java.util.UUID;

import kd.ai.chatbi.common.help.AIMsssageHelper;
import kd.ai.chatbi.common.help.ChatHelper;
import kd.ai.chatbi.common.vo.AiChatMessageVO;
import kd.ai.chatbi.service.LlmService;
import kd.bos.db.DB;

public class FlowEngineOpenRunner {

    public void start(String params, PrintWriter writer) {
        JSONObject request = JSONObject.parseObject(params);
        AiChatMessageVO aiChatMessageVO = request.toJavaObject(AiChatMessageVO.class);
        // getTopic fails with PARA_ERROR for an unknown agent, and fworkflow must be JSON holding
        // a "nodes" array.
        JSONArray nodes = JSONObject.parseObject((String) ChatHelper.getTopic(request.getString("agentId")).get("fworkflow")).getJSONArray("nodes");
        String input = request.getString("input");
        for (Object node : nodes) {
            // Top-level runs get a null parent id, which is how WorkflowNodeExecutionService tells
            // them from tool children.
            input = runNode(aiChatMessageVO.getRequestId(), null, (JSONObject) node, input);
            AIMsssageHelper.writedata(AIMsssageHelper.buildMsg("text", aiChatMessageVO, input), writer);
        }
    }

    /**
     * A tool node runs its children in order and returns the last child's output. Any other node
     * asks the language model with the node's prompt as the system message.
     */
    private String runNode(String requestId, String parentId, JSONObject node, String input) {
        String executionId = UUID.randomUUID().toString();
        // A fresh UUID identifies this run, so the same node run twice gets two rows, and children
        // point at it through fparentid.
        DB.update("INSERT INTO t_cbi_wfnode (fid, frequestid, fparentid, fnodeid, fname, ftype, finput, fstatus, fstarttime)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, 'running', CURRENT_TIMESTAMP)", executionId, requestId, parentId, node.getString("id"), node.getString("name"), node.getString("type"), input);
        String output = input;
        if ("tool".equals(node.getString("type"))) {
            // Chaining works as in the top level: with children A then B, B gets A's output and
            // the tool returns B's output. A tool with an empty child list returns its input
            // unchanged.
            for (Object child : node.getJSONArray("nodes")) {
                output = runNode(requestId, executionId, (JSONObject) child, output);
            }
        } else {
            output = LlmService.chat(node.getString("prompt"), input);
        }
        // If a child or the model call throws, this update is never reached and the row keeps its
        // running status with no end time.
        DB.update("UPDATE t_cbi_wfnode SET foutput = ?, fstatus = 'success', fendtime = CURRENT_TIMESTAMP WHERE fid = ?", output, executionId);
        return output;
    }
}
