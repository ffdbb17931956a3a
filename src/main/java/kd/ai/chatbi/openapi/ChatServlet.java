/*
 * Streams chat replies as server-sent events. doAction caps concurrent streams with a shared
 * counter, and requests over the cap get HTTP 429. chat reads a JSON message from the body, checks
 * its session ID and hands it to ChatServiceFactory with the response writer, then appends a
 * finish event. Failures inside chat reach the client as error events on the same stream, not as
 * HTTP errors.
 */
package kd.ai.chatbi.openapi;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.help.AIMsssageHelper;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.common.vo.AiChatMessageVO;
import kd.ai.chatbi.service.ChatServiceFactory;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.HttpStatus;
import kd.bos.openapi.common.spi.ICustomApiServlet;
import kd.bos.openapi.common.util.IOUtil;

public class ChatServlet implements ICustomApiServlet {

    /**
     * Static, so in-flight requests are counted across all instances of this servlet.
     */
    private static final AtomicInteger threadCount = new AtomicInteger();

    private final Log logger = LogFactory.getLog(ChatServlet.class);

    @Override
    public String getInputParameter() {
        return null;
    }

    @Override
    public String getOutputParameter() {
        return null;
    }

    @Override
    public void doAction(HttpServletRequest request, HttpServletResponse response) {
        // Reread from configuration on every request, defaulting to 100; a non-numeric value makes
        // parseInt throw before the counter is touched.
        int maxSSEThreads = Integer.parseInt(ChatBiConfig.getConfigValue("cbi_sse_thread_limit", "100"));
        try {
            logger.info("ChatServlet-doAction");
            // Increments first, then compares: with a limit of 100 and 100 streams open, this
            // request sees 101 and is rejected.
            int currentThread = threadCount.incrementAndGet();
            if (currentThread > maxSSEThreads) {
                logger.warn("cbi_sse_thread_limit:{}, current Threads:{}", maxSSEThreads, currentThread);
                chatLimitException(response);
            } else {
                chat(request, response);
            }
        } finally {
            // Also runs for rejected requests, so each increment is paired with one decrement and
            // the count returns to the number of streams still running.
            threadCount.decrementAndGet();
        }
    }

    private void chatLimitException(HttpServletResponse response) {
        try {
            response.sendError(HttpStatus.TOO_MANY_REQUESTS_429.getStatusCode(), "系统繁忙，请稍后再试！");
        } catch (IOException e) {
            logger.error("ChatServlet-error:{}", e.getMessage(), e);
        }
    }

    private void chat(HttpServletRequest request, HttpServletResponse response) {
        PrintWriter printWriter = null;
        // Starts as an empty object so the catch blocks have a message to build error events from
        // if reading fails before parsing.
        AiChatMessageVO imMessageVo = new AiChatMessageVO();
        try (ServletInputStream inputStream = request.getInputStream()) {
            // Headers are set before the output stream is obtained and anything is written, since
            // they cannot change once the response is committed.
            setStreamResponse(response);
            printWriter = new PrintWriter(response.getOutputStream());
            String bodyInfo = new String(IOUtil.getByteArray(inputStream), StandardCharsets.UTF_8);
            imMessageVo = JSONObject.parseObject(bodyInfo, AiChatMessageVO.class);
            // If parsing yields no object or the session ID is blank, a parameter-error event is
            // written and the method returns; the finally block still closes the writer.
            if (imMessageVo == null || StringUtils.isBlank(imMessageVo.getSessionId())) {
                logger.error("sessionId is null!");
                AIMsssageHelper.writedata(AIMsssageHelper.buildErrorMsg(CBIErrorEnum.PARA_ERROR, imMessageVo), printWriter);
                return;
            }
            logger.info("sse-chat-params:{}", bodyInfo);
            ChatServiceFactory.chat(imMessageVo, printWriter);
            // Written only after ChatServiceFactory.chat returns normally, marking the end of the
            // stream for the client.
            AIMsssageHelper.writedata(AIMsssageHelper.buildFinishMsg(imMessageVo), printWriter);
        } catch (KDBizException kdBizException) {
            logger.error("ChatServlet-error:{}", JSONObject.toJSONString(kdBizException.getErrorCode()));
            AIMsssageHelper.writedata(AIMsssageHelper.buildErrorMsg(
                    kdBizException.getErrorCode().getCode(), kdBizException.getErrorCode().getMessage(), imMessageVo), printWriter);
        } catch (Exception exception) {
            logger.error("ChatServlet-error:{}", exception.getMessage(), exception);
            AIMsssageHelper.writedata(AIMsssageHelper.buildErrorMsg(CBIErrorEnum.SERVICE_ERROR, imMessageVo), printWriter);
        } finally {
            if (printWriter != null) {
                IOUtil.closeQuietly(printWriter);
            }
        }
    }

    private void setStreamResponse(HttpServletResponse response) {
        response.addHeader("Content-Type", "text/event-stream");
        response.addHeader("Cache-Control", "no-cache");
        response.addHeader("Connection", " keep-alive");
        response.addHeader("Transfer-Encoding", "chunked");
        // Asks a buffering reverse proxy to pass each event through immediately.
        response.addHeader("X-Accel-Buffering", "no");
    }
}
