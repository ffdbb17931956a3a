/*
 * Serves data for earlier chat answers: attribution-analysis data, drill-down parameters,
 * clarification data and query results. The attribution and drill-down endpoints first load the
 * chat data record by the given id. They route to the agent service when the record's type is an
 * agent type, and to the topic service otherwise. The two query endpoints delegate straight to
 * ChatDataService, and each endpoint turns a KDBizException into a failure result with the
 * exception's code and message.
 */
package kd.ai.chatbi.openapi;

import java.util.HashMap;
import java.util.Map;

import kd.ai.chatbi.common.entity.ChatDataModel;
import kd.ai.chatbi.common.help.ChatHelper;
import kd.ai.chatbi.common.vo.AiChatQueryClarifyDataVo;
import kd.ai.chatbi.common.vo.AiChatQueryDataVo;
import kd.ai.chatbi.service.chat.ChatDataService;
import kd.ai.chatbi.service.datanalysis.impl.agent.AAttributionAnalysisService;
import kd.ai.chatbi.service.datanalysis.impl.agent.ADrillDownAnalysisService;
import kd.ai.chatbi.service.datanalysis.impl.topic.TAttributionAnalysisService;
import kd.ai.chatbi.service.datanalysis.impl.topic.TDrillDownAnalysisService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;

@ApiController(value = "ChatDataController", desc = "查数接口")
@ApiMapping(value = "/cbi")
public class ChatDataController extends AbstractBaseController{

    /**
     * Own logger bound to this class; every catch below logs under the same queryChatData-error
     * label, whichever endpoint failed.
     */
    private final Log logger = LogFactory.getLog(ChatDataController.class);

    @ApiPostMapping(value = "/getAttributionData", desc = "获取归因分析时间")
    public CustomApiResult<Object> getAttributionData(@ApiParam("分析数据id") String attributionDataId, @ApiParam("分析的指标字段") Integer index) {

        try {

            // A missing record falls through to the topic service, so only a found record whose
            // type is an agent type takes the agent branch.
            ChatDataModel chatDataModel = ChatDataService.getChatDataByExtentDataId(attributionDataId);
            if(chatDataModel != null && ChatHelper.isAgent(chatDataModel.getType())){
                AAttributionAnalysisService analysisService = (AAttributionAnalysisService) ServiceFactory.getService("AAttributionAnalysisService");
                // Both attribution services take the integer index first and the id second, so the
                // agent and topic branches are called the same way.
                return CustomApiResult.success(analysisService.getAttributionData(index, attributionDataId));
            }
            TAttributionAnalysisService analysisService = (TAttributionAnalysisService)ServiceFactory.getService("TAttributionAnalysisService");
            return CustomApiResult.success(analysisService.getAttributionData(index, attributionDataId));

        } catch (KDBizException exception) {
            logger.error("queryChatData-error:{}",exception.getMessage(),exception);
            return CustomApiResult.fail(exception.getErrorCode().getCode(), exception.getErrorCode().getMessage());
        }
    }

    @ApiPostMapping(value = "/getDrillData", desc = "获取下钻参数")
    public CustomApiResult<Object> getDrillData(@ApiParam("下钻请求id") String drillDownId, @ApiParam("下标") String index) {
        try {

            // Same routing as getAttributionData: a null record or a non-agent type goes to the
            // topic drill-down service.
            ChatDataModel chatDataModel = ChatDataService.getChatDataByExtentDataId(drillDownId);
            if(chatDataModel != null && ChatHelper.isAgent(chatDataModel.getType())){
                ADrillDownAnalysisService aDrillDownAnalysisService = (ADrillDownAnalysisService) ServiceFactory.getService("ADrillDownAnalysisService");
                // The agent service takes its arguments as a map keyed drillDownId and index, with
                // index kept as the raw string, whereas the topic service takes them as two
                // separate parameters.
                Map<String, Object> drillDownMap = new HashMap<>(16);
                drillDownMap.put("drillDownId", drillDownId);
                drillDownMap.put("index",index);
                return CustomApiResult.success(aDrillDownAnalysisService.getADrillDownParams(drillDownMap));

            }
            TDrillDownAnalysisService drillDownAnalysisService = (TDrillDownAnalysisService) ServiceFactory.getService("TDrillDownAnalysisService");
            // The topic path passes drillDownId and the string index unchanged; no conversion of
            // index happens in this controller.
            return CustomApiResult.success(drillDownAnalysisService.getDrillDownParams(drillDownId, index));

        } catch (KDBizException exception) {
            logger.error("queryChatData-error:{}",exception.getMessage(),exception);
            return CustomApiResult.fail(exception.getErrorCode().getCode(), exception.getErrorCode().getMessage());
        }
    }

    @ApiPostMapping(value = "/getQueryClarifyData", desc = "获取聊天数据")
    public CustomApiResult<Object> getQueryClarifyData(@ApiRequestBody("获取聊天数据")AiChatQueryClarifyDataVo aiChatQueryDataVo) {

        try {

            // ChatDataService is resolved here as a named service instance, unlike the static
            // record lookup used for routing in the endpoints above.
            ChatDataService chatDataService = (ChatDataService)ServiceFactory.getService("ChatDataService");

            // The clarification request VO is passed whole, so its fields are checked by the
            // service, not here.
            return CustomApiResult.success(chatDataService.getQueryClarifyData(aiChatQueryDataVo));

        } catch (KDBizException exception) {

            logger.error("queryChatData-error:{}",exception.getMessage(),exception);

            return CustomApiResult.fail(exception.getErrorCode().getCode(), exception.getErrorCode().getMessage());
        }
    }

    @ApiPostMapping(value = "/getQueryData", desc = "查数接口")
    public CustomApiResult<Object> getQueryData(@ApiRequestBody("查数接口")AiChatQueryDataVo aiChatQueryDataVo) {

        try {

            ChatDataService chatDataService = (ChatDataService)ServiceFactory.getService("ChatDataService");

            // The whole query VO goes to getChatData; any other exception type from the service
            // propagates past this catch.
            return CustomApiResult.success(chatDataService.getChatData(aiChatQueryDataVo));

        } catch (KDBizException exception) {

            logger.error("queryChatData-error:{}",exception.getMessage(),exception);

            return CustomApiResult.fail(exception.getErrorCode().getCode(), exception.getErrorCode().getMessage());
        }
    }

}
