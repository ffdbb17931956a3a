/*
 * Exposes a POST endpoint under /cbi that turns a topic's list of ChatDsl strings into QueryDsl
 * details. It does this by looking up DslEngineService by name and wrapping what it returns in a
 * success response.
 */
package kd.ai.chatbi.openapi;

import java.util.List;

import kd.ai.chatbi.service.dslengine.DslEngineService;
import kd.ai.chatbi.service.dslengine.dto.ChatDslConvertDetailVo;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;

@ApiController(value = "ChatDslController", desc = "DSL召回引擎相关接口")
@ApiMapping(value = "/cbi")
public class ChatDslController extends AbstractBaseController {

    /**
     * Used only to record business failures before they are turned into a fail response.
     */
    private final Log logger = LogFactory.getLog(ChatDslController.class);

    /**
     * 转换QueryDsl
     */
    @ApiPostMapping(value = "/chatDslToQueryDsl", desc = "ChatDsl转换QueryDsl")
    public CustomApiResult<Object> chatDslToQueryDsl(@ApiParam("主题ID") String topicId,
                                                     @ApiParam("ChatDsl") List<String> chatDslList,
                                                     @ApiParam("基准时间") String baseDate) {
        try {
            // 得到服务对象
            DslEngineService service = (DslEngineService) ServiceFactory.getService("DslEngineService");
            // The topic ID and base date are passed through unparsed, so their meaning is decided
            // by the service.
            List<ChatDslConvertDetailVo> data = service.chatDslToQueryDsl(topicId, chatDslList, baseDate);
            return CustomApiResult.success(data);
        } catch (KDBizException kdBizException) {
            logger.error("chatDslToQueryDsl-error:{}", kdBizException.getMessage(), kdBizException);
            return CustomApiResult.fail(kdBizException.getErrorCode().getCode(), kdBizException.getErrorCode().getMessage());
        }
    }
}
