/*
 * Streams flow engine output as server-sent events. Unlike the chat stream, run does not parse the
 * parameter string. It hands the raw string to FlowEngineOpenRunner together with an
 * SSEPrintWriter over the iterator. On normal completion, the raw parameter string itself is put
 * on the stream as the final item. On failure, an error message with no source message is built,
 * and the parameter string is placed in its content. Both paths finish the iterator afterwards.
 */
package kd.ai.chatbi.openapi.sse;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.help.AIMsssageHelper;
import kd.ai.chatbi.common.sse.ChatBiSSEAbstractService;
import kd.ai.chatbi.common.sse.ChatBiSSEIterator;
import kd.ai.chatbi.common.sse.SSEPrintWriter;
import kd.ai.chatbi.common.vo.AiChatResponseVO;
import kd.ai.chatbi.engine.FlowEngineOpenRunner;
import kd.ai.httpsse.core.BlockingIterator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 流程引擎 SSE 服务<br>
 * 运行流程引擎并将输出以流式消息返回
 */
public class FlowEngineSSEService extends ChatBiSSEAbstractService {

    private static final Log logger = LogFactory.getLog(FlowEngineSSEService.class);

    @Override
    protected void run(String params, ChatBiSSEIterator blockingIterator) {
        logger.info("sse-flow-chat-params:{}", params);
        try {
            // Nothing runs before this try, so any exception that escapes chat, for example from
            // the error path, reaches error here.
            chat(params, blockingIterator);
        } catch (Exception e) {
            logger.error("ChatBiSSEService-call-error:", e);
            error(params, blockingIterator, e);
        }
    }

    @Override
    protected ChatBiSSEIterator newSSEIterator() {
        String timeout = ChatBiConfig.getConfigValue("chatbi_sse_service_timeout", "180000");
        // This reads the same configuration key and default as the chat stream, so both streams
        // share one timeout setting.
        return new ChatBiSSEIterator(Integer.parseInt(timeout));
    }

    private void chat(String msg, BlockingIterator<String> blockingIterator) {
        try {
            new FlowEngineOpenRunner().start(msg, new SSEPrintWriter(blockingIterator));
            finish(msg, blockingIterator);
        } catch (Exception e) {
            logger.error("chat-error:", e);
            error(msg, blockingIterator, e);
        }
    }

    private void error(String msg, BlockingIterator<String> blockingIterator, Exception e) {
        if (e instanceof KDBizException) {
            // The same rule as the chat stream applies: business exceptions keep their code and
            // message, and anything else becomes the generic service error.
            error(msg, blockingIterator, ((KDBizException) e).getErrorCode().getCode(), ((KDBizException) e).getErrorCode().getMessage());
        } else {
            error(msg, blockingIterator, CBIErrorEnum.SERVICE_ERROR.getErrorCode(), CBIErrorEnum.SERVICE_ERROR.getMessage());
        }
    }

    private void error(String msg, BlockingIterator<String> blockingIterator, String errorCode, String errorMsg) {
        // Null is passed for the source message because only the raw string is available.
        // setContent then echoes the request string inside the error message.
        AiChatResponseVO aiChatResponseVO = AIMsssageHelper.buildErrorMsg(errorCode, errorMsg, null);
        aiChatResponseVO.setContent(msg);
        blockingIterator.put(AIMsssageHelper.filterFields(aiChatResponseVO));
        blockingIterator.finish();
    }

    private void finish(String msg, BlockingIterator<String> blockingIterator) {
        // The final item is the unchanged request string, not a built finish message, so clients
        // receive their own parameters as the last event.
        blockingIterator.put(msg);
        blockingIterator.finish();
    }
}
