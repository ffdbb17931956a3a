/*
 * Exposes two read endpoints under /cbi for workflow node execution data. One looks the data up by
 * request id, the other fetches the tool nodes under a parent node id. Both delegate to one
 * WorkflowNodeExecutionService held in a static field. Any exception is logged and returned as the
 * generic service error. Neither parameter is validated here.
 */
package kd.ai.chatbi.openapi;

import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.engine.WorkflowNodeExecutionService;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.result.CustomApiResult;

/**
 * @Description workflow
 */
@ApiController(value = "WorkFlowController", desc = "工作流相关")
@ApiMapping("/cbi")
public class WorkFlowController extends AbstractBaseController {


    /**
     * Because the field is static, it is created once when the class loads, and all controller
     * instances and concurrent requests share this one object.
     */
    private static WorkflowNodeExecutionService workflowNodeExecutionService = new WorkflowNodeExecutionService();

    @ApiGetMapping(value = "getWorkFlowNodeInfo", desc = "获取工作流节点信息")
    public CustomApiResult<Object> getWorkFlowNodeInfo(@ApiParam(value = "requestId") String requestId) {

        try {

            // Whatever the service returns, including null, is wrapped as a success.
            return CustomApiResult.success(workflowNodeExecutionService.getWorkflowNodeExecution(requestId));

        } catch (Exception e) {
            logger.error(e);
            return CustomApiResult.fail(CBIErrorEnum.SERVICE_ERROR.getErrorCode(), CBIErrorEnum.SERVICE_ERROR.getMessage());
        }

    }


    @ApiGetMapping(value = "getToolWorkFlowNodeInfo", desc = "获取工具工作流节点信息")
    public CustomApiResult<Object> getToolWorkFlowNodeInfo(@ApiParam(value = "parentNodelId") String parentNodelId) {

        try {

            // This uses the same pattern as the request-id lookup, but takes the parent node id as
            // its key.
            return CustomApiResult.success(workflowNodeExecutionService.getToolWorkflowNodeExecution(parentNodelId));

        } catch (Exception e) {
            logger.error(e);
            return CustomApiResult.fail(CBIErrorEnum.SERVICE_ERROR.getErrorCode(), CBIErrorEnum.SERVICE_ERROR.getMessage());
        }

    }
}
