/*
 * Streams a chat conversation as server-sent events. run receives the raw JSON parameters and the
 * iterator from newSSEIterator, then parses them into a chat message. chat passes an
 * SSEPrintWriter over that iterator to ChatServiceFactory, which writes output as it is produced.
 * After a normal return, a finish message is put on the stream. On failure, an error message built
 * from the exception is put instead. Either way the iterator is then finished, which closes the
 * stream.
 */
package kd.ai.chatbi.openapi.sse;

import com.alibaba.fastjson.JSONObject;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.help.AIMsssageHelper;
import kd.ai.chatbi.common.sse.ChatBiSSEAbstractService;
import kd.ai.chatbi.common.sse.ChatBiSSEIterator;
import kd.ai.chatbi.common.sse.SSEPrintWriter;
import kd.ai.chatbi.common.vo.AiChatMessageVO;
import kd.ai.chatbi.common.vo.AiChatResponseVO;
import kd.ai.chatbi.service.ChatServiceFactory;
import kd.ai.httpsse.core.BlockingIterator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 对话 SSE 服务<br>
 * 将对话结果以流式消息输出，结束或出错时发送结束/错误消息
 */
public class ChatSSEService extends ChatBiSSEAbstractService {

    private static final Log logger = LogFactory.getLog(ChatSSEService.class);

    @Override
    protected void run(String params, ChatBiSSEIterator blockingIterator) {
        logger.info("sse-chat-params:{}", params);
        // Parsing happens outside the try, so malformed JSON escapes run instead of becoming an
        // error event on the stream.
        AiChatMessageVO msg = JSONObject.parseObject(params, AiChatMessageVO.class);
        try {
            chat(msg, blockingIterator);
        } catch (Exception e) {
            logger.error("ChatBiSSEService-call-error:", e);
            error(msg, blockingIterator, e);
        }
    }

    @Override
    protected ChatBiSSEIterator newSSEIterator() {
        // A non-numeric configured value makes parseInt throw before any iterator is created.
        String timeout = ChatBiConfig.getConfigValue("chatbi_sse_service_timeout", "180000");
        return new ChatBiSSEIterator(Integer.parseInt(timeout));
    }

    private void chat(AiChatMessageVO msg, BlockingIterator<String> blockingIterator) {
        try {
            ChatServiceFactory.chat(msg, new SSEPrintWriter(blockingIterator));
            // This line is reached only if the chat returned without throwing, so the finish
            // message always comes after all streamed output.
            finish(msg, blockingIterator);
        } catch (Exception e) {
            logger.error("chat-error:", e);
            // chat catches its own exceptions, so the catch in run only sees exceptions thrown
            // from this error path.
            error(msg, blockingIterator, e);
        }
    }

    private void error(AiChatMessageVO msg, BlockingIterator<String> blockingIterator, Exception e) {
        // A KDBizException keeps its own error code and message. Any other exception is reported
        // to the client as the generic service error.
        if (e instanceof KDBizException) {
            error(msg, blockingIterator, ((KDBizException) e).getErrorCode().getCode(), ((KDBizException) e).getErrorCode().getMessage());
        } else {
            error(msg, blockingIterator, CBIErrorEnum.SERVICE_ERROR.getErrorCode(), CBIErrorEnum.SERVICE_ERROR.getMessage());
        }
    }

    private void error(AiChatMessageVO msg, BlockingIterator<String> blockingIterator, String errorCode, String errorMsg) {
        AiChatResponseVO aiChatResponseVO = AIMsssageHelper.buildErrorMsg(errorCode, errorMsg, msg);
        blockingIterator.put(AIMsssageHelper.filterFields(aiChatResponseVO));
        blockingIterator.finish();
    }

    private void finish(AiChatMessageVO msg, BlockingIterator<String> blockingIterator) {
        AiChatResponseVO aiChatResponseVO = AIMsssageHelper.buildFinishMsg(msg);
        blockingIterator.put(AIMsssageHelper.filterFields(aiChatResponseVO));
        blockingIterator.finish();
    }
}
