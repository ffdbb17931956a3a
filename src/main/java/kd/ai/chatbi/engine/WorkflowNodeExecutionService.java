/*
 * Reads back the node runs logged by FlowEngineOpenRunner: top-level runs for a request and the
 * child runs of one tool node.
 */
package kd.ai.chatbi.engine;

import java.util.List;
import java.util.Map;

import kd.bos.db.DB;

public class WorkflowNodeExecutionService {

    /**
     * The column aliases give callers short keys such as id, status and output instead of the
     * f-prefixed column names.
     */
    private static final String SELECT = "SELECT fid id, fparentid parentid, fnodeid nodeid, fname name, ftype type, finput input, foutput output,"
            + " fstatus status, fstarttime starttime, fendtime endtime FROM t_cbi_wfnode";

    public List<Map<String, Object>> getWorkflowNodeExecution(String requestId) {
        // A null parent marks a top-level run. The ids of these rows can be passed to
        // getToolWorkflowNodeExecution to expand tool nodes.
        return DB.query(SELECT + " WHERE frequestid = ? AND fparentid IS NULL ORDER BY fseq", requestId);
    }

    public List<Map<String, Object>> getToolWorkflowNodeExecution(String parentNodeId) {
        return DB.query(SELECT + " WHERE fparentid = ? ORDER BY fseq", parentNodeId);
    }
}
