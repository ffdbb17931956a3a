/*
 * Handles the chat lifecycle: pushing streamed message fragments, creating sessions, stopping a
 * running request, recording feedback, listing feedback types and checking content legality. Most
 * endpoints resolve a service, delegate to it, and convert a KDBizException into a failure result
 * carrying its error code and message; other exceptions propagate. Pushed messages are serialized
 * to JSON and either handed straight to the chat consumer when the client path is local, or
 * published to the message queue. Stopping is guarded by checkoutUser, which compares the caller
 * with the owner recorded in the cache and in the chat record store.
 */
package kd.ai.chatbi.openapi;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.ai.chatbi.common.constants.ChatBiConstant;
import kd.ai.chatbi.common.entity.ChatRecordModel;
import kd.ai.chatbi.common.enums.ImFeedbackTypeEnum;
import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.help.AiChatCacheHelper;
import kd.ai.chatbi.common.utils.BasicPermissionsUtil;
import kd.ai.chatbi.common.utils.CBILicenseHelper;
import kd.ai.chatbi.common.utils.MapUtils;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.common.vo.AiChatMessageVO;
import kd.ai.chatbi.dao.ChatRecordMapper;
import kd.ai.chatbi.message.CBIMessagePublisher;
import kd.ai.chatbi.message.CBIMsgType;
import kd.ai.chatbi.message.impl.ChatMessageConsumer;
import kd.ai.chatbi.service.chat.AiChatService;
import kd.ai.chatbi.service.chat.AiChatServiceFactory;
import kd.ai.chatbi.service.chat.ChatCheckService;
import kd.ai.chatbi.service.chat.ChatFeedbacksService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;

@ApiController(value = "ChatController", desc = "聊天相关接口")
@ApiMapping(value = "/cbi")
public class ChatController extends AbstractBaseController{

    /**
     * Class-specific logger that hides the inherited logger field inside this class, so log lines
     * are named after ChatController.
     */
    private final Log logger = LogFactory.getLog(ChatController.class);


    @ApiPostMapping(value = "/ssePush", desc = "消息流式推送")
    public CustomApiResult<Object> ssePush(@ApiRequestBody("参数内容") AiChatMessageVO aiChatMessageVO) {
        // 校验数据
        if(StringUtils.isBlank(aiChatMessageVO.getRequestId()) || StringUtils.isBlank(aiChatMessageVO.getContent())){
            // Both requestId and content must be non-blank; this failure uses the enum constant's
            // name as the code, unlike the other failure paths, which use getErrorCode().
            return CustomApiResult.fail(CBIErrorEnum.PARA_ERROR.name(), "请求参数异常，请检查 requestId & content 是否提供！");
        }
        // 消息推送
        try {

            // Only requestId and content are forwarded; other fields of the VO are dropped from
            // the payload.
            Map<String, String> data = MapUtils.of("requestId", aiChatMessageVO.getRequestId(), "content", aiChatMessageVO.getContent());
            // fastjson turns the map into a JSON object string, the message format for both the
            // direct consumer call and the queue.
            String msg = JSONObject.toJSONString(data);
            //本地环境直接交由消费者处理，其余环境走消息队列
            if(RequestContext.get().getClientFullContextPath().startsWith("http://127.0.0.1:8080")
                    || RequestContext.get().getClientFullContextPath().startsWith(ChatBiConstant.getLocalDomain())){

                // Reached when the client context path starts with the fixed local prefix or with
                // ChatBiConstant's local domain; the consumer is then called within this request
                // instead of through the queue.
                ChatMessageConsumer chatMessageConsumer = (ChatMessageConsumer)ServiceFactory.getService("ChatMessageConsumer");
                chatMessageConsumer.onMessage(msg);
            }else{
                // 将消息放到消息队列
                CBIMessagePublisher.sendMsg(CBIMsgType.CHAT, msg);
            }

            // Success means the message was handed to the consumer or queued, not that any client
            // has received it.
            return CustomApiResult.success("success");
        } catch (KDBizException exception) {
            logger.error("ssePush-error:{}",exception.getMessage(),exception);
            return CustomApiResult.fail(exception.getErrorCode().getCode(), exception.getErrorCode().getMessage());
        }
    }

    @ApiPostMapping(value = "/newSession", desc = "创建会话")
    public CustomApiResult<Object> newSession(@ApiRequestBody("操作AI助手") AiChatMessageVO aiChatMessageVO) {

        // The permission and licence checks run inside the try, so a KDBizException from either
        // becomes a failure result; a non-numeric topicId raises NumberFormatException, which is
        // not caught.
        try {

            // 基础权限检测
            BasicPermissionsUtil.checkBasicPermission();
            //License校验，cbi_agent,topicId
            CBILicenseHelper.checkLic("cbi_agent", Long.parseLong(aiChatMessageVO.getTopicId()));

            // 扩展字段
            aiChatMessageVO.setExtend(new HashMap<>(1));

            // The extend map has just been replaced with a fresh empty map, so the factory picks
            // the service implementation from the VO without any extend values the client sent.
            AiChatService aiChatService = AiChatServiceFactory.getAiChatService(aiChatMessageVO);

            return CustomApiResult.success(aiChatService.newSession(aiChatMessageVO));

        } catch (KDBizException exception) {
            logger.error("newSession-error:{}",exception.getMessage(),exception);
            return CustomApiResult.fail(exception.getErrorCode().getCode(), exception.getErrorCode().getMessage());
        }

    }


    @ApiPostMapping(value = "/stop", desc = "停止")
    public CustomApiResult<Object> chatStop(@ApiRequestBody("操作AI助手") AiChatMessageVO aiChatMessageVO) {

        // The extend map is cleared first, then ownership is checked before any service is
        // resolved, so a requestId owned by someone else fails with USER_AUTH_ERROR without
        // reaching the chat service.
        try {
            // 扩展字段
            aiChatMessageVO.setExtend(new HashMap<>(1));

            // 只能停止自己的会话
            checkoutUser(aiChatMessageVO);

            AiChatService aiChatService = AiChatServiceFactory.getAiChatService(aiChatMessageVO);
            // 停止标记
            aiChatMessageVO.setStop(true);

            // The stop flag is set after the service is chosen and before chatStop, so the service
            // receives the VO with stop set to true.
            aiChatService.chatStop(aiChatMessageVO);

            return CustomApiResult.success("");

        } catch (KDBizException exception) {
            logger.error("chatStop-error:{}",exception.getMessage(),exception);
            return CustomApiResult.fail(exception.getErrorCode().getCode(), exception.getErrorCode().getMessage());
        }

    }

    /**
     * Throws USER_AUTH_ERROR when either the cached chat VO or the stored chat record for this
     * requestId belongs to another user, comparing the current user id as a string. If neither
     * exists, the check passes, so an unknown requestId goes on to the service.
     */
    private void checkoutUser(AiChatMessageVO aiChatMessageVO){
        AiChatMessageVO aiChatVo = AiChatCacheHelper.getAiChatVo(aiChatMessageVO.getRequestId());
        if(aiChatVo != null
                &&
                !String.valueOf(RequestContext.get().getCurrUserId()).equals(aiChatVo.getUserId())){
            throw new KDBizException(new ErrorCode(CBIErrorEnum.USER_AUTH_ERROR.getErrorCode(), CBIErrorEnum.USER_AUTH_ERROR.getMessage()));
        }

        // The stored record is checked even when the cache matched or returned null, so ownership
        // is still enforced when no cached VO exists.
        ChatRecordModel chatRecordModel = ChatRecordMapper.queryByRequestId(aiChatMessageVO.getRequestId());
        if(chatRecordModel != null
                &&
                !String.valueOf(RequestContext.get().getCurrUserId()).equals(chatRecordModel.getUserId())){
            throw new KDBizException(new ErrorCode(CBIErrorEnum.USER_AUTH_ERROR.getErrorCode(), CBIErrorEnum.USER_AUTH_ERROR.getMessage()));
        }
    }

    @ApiPostMapping(value = "/feedbacks", desc = "反馈")
    public CustomApiResult<Object> feedbacks(@ApiRequestBody("操作AI助手") Map<String, Object> params) {

        try {

            ChatFeedbacksService aiChatService = (ChatFeedbacksService)ServiceFactory.getService("ChatFeedbacksService");

            // Expects the body to nest a map under the key "params"; the unchecked cast does not
            // check value types, and a missing key passes null to the service.
            aiChatService.feedbacks((Map<String, String>)params.get("params"));

            return CustomApiResult.success("");

        } catch (KDBizException exception) {
            logger.error("feedbacks-error:{}",exception.getMessage(),exception);
            return CustomApiResult.fail(exception.getErrorCode().getCode(), exception.getErrorCode().getMessage());
        }

    }

    /**
     * 获取聊天反馈分类
     */
    @ApiGetMapping(value = "/getImFeedbackType", desc = "获取聊天反馈分类")
    public CustomApiResult<Object> getImFeedbackType() {
        // Returns the enum's full list of types, with no permission check or error handling.
        return CustomApiResult.success(ImFeedbackTypeEnum.getAllTypes());
    }

    @ApiPostMapping(value = "/checkIsLegal", desc = "聊天内容是否合法")
    public CustomApiResult<Object> checkIsLegal(@ApiParam("获取聊天数据") String content) {

        // Here the permission check sits inside the try, so its KDBizException also becomes a
        // failure result.
        try {

            // 基础权限检测
            BasicPermissionsUtil.checkBasicPermission();

            ChatCheckService chatCheckService = (ChatCheckService)ServiceFactory.getService("ChatCheckService");

            boolean isLegal = chatCheckService.isLegal(content);

            // The boolean is wrapped in a map so the payload is an object with a single isLegal
            // field.
            Map<String, Object> result = new HashMap<>(16);

            result.put("isLegal", isLegal);

            return CustomApiResult.success(result);

        } catch (KDBizException exception) {
            logger.error("checkIsLegal-error:{}",exception.getMessage(),exception);
            return CustomApiResult.fail(exception.getErrorCode().getCode(), exception.getErrorCode().getMessage());
        }

    }



}
