/*
 * Serves the assistant configuration on a GET endpoint: it runs the basic permission check, then
 * delegates to the AssistantServiceImpl instance captured at construction, turning any service
 * exception into a fixed service-error result.
 */
package kd.ai.chatbi.openapi;

import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.utils.BasicPermissionsUtil;
import kd.ai.chatbi.common.vo.assistant.AssistantVO;
import kd.ai.chatbi.service.assistant.AssistantServiceImpl;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.result.CustomApiResult;

/**
 * AI助手相关接口
 */
@ApiController(value = "AssistantController", desc = "助手配置")
@ApiMapping(value = "/cbi")
public class AssistantController extends AbstractBaseController{

    private final AssistantServiceImpl assistantService;

    public AssistantController() {
        // The instance is obtained once per controller object and reused for every request.
        assistantService = AssistantServiceImpl.getInstance();
    }


    /** 获取助手信息
     */
    @ApiGetMapping(value= "/getAssistantInfo", desc = "获取助手信息")
    public CustomApiResult<AssistantVO> getAssistantInfo(){

        // 基础权限检测
        BasicPermissionsUtil.checkBasicPermission();
        // Any exception from the service is turned into a SERVICE_ERROR result with a fixed retry
        // message; the permission check above sits outside this try, so its failures are not
        // converted.
        try {
            AssistantVO assistantVO = assistantService.getAssistantInfo();
            return CustomApiResult.success(assistantVO);
        } catch (Exception e) {
            return CustomApiResult.fail(CBIErrorEnum.SERVICE_ERROR.getErrorCode(),"查询助手信息失败，请重试");
        }
    }
}
