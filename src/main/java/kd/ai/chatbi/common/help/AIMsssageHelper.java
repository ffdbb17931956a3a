/*
 * Builds the response frames of a chat stream and writes them as server-sent events. Every frame
 * copies requestId and sessionId from the request message, so the client can match it to its
 * question. Frame types used here are "text", "error" and "finish". writedata is the single place
 * that turns a frame into "data:<json>" followed by a blank line and then flushes, which
 * SSEPrintWriter relies on to cut the stream into events.
 */
package kd.ai.chatbi.common.help;

import com.alibaba.fastjson.JSON;

import java.io.PrintWriter;

import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.vo.AiChatMessageVO;
import kd.ai.chatbi.common.vo.AiChatResponseVO;

public class AIMsssageHelper {

    public static AiChatResponseVO buildMsg(String type, AiChatMessageVO aiChatMessageVO, String content) {
        AiChatResponseVO responseVO = new AiChatResponseVO();
        responseVO.setType(type);
        responseVO.setContent(content);
        // A null request message is allowed: the frame is still built, only without request and
        // session ids.
        if (aiChatMessageVO != null) {
            responseVO.setRequestId(aiChatMessageVO.getRequestId());
            responseVO.setSessionId(aiChatMessageVO.getSessionId());
        }
        return responseVO;
    }

    public static AiChatResponseVO buildErrorMsg(CBIErrorEnum errorEnum, AiChatMessageVO aiChatMessageVO) {
        return buildErrorMsg(errorEnum.getErrorCode(), errorEnum.getMessage(), aiChatMessageVO);
    }

    /**
     * Error frames carry no content, only the code and message.
     */
    public static AiChatResponseVO buildErrorMsg(String errorCode, String errorMsg, AiChatMessageVO aiChatMessageVO) {
        AiChatResponseVO responseVO = buildMsg("error", aiChatMessageVO, null);
        responseVO.setErrorCode(errorCode);
        responseVO.setErrorMsg(errorMsg);
        return responseVO;
    }

    public static AiChatResponseVO buildFinishMsg(AiChatMessageVO aiChatMessageVO) {
        return buildMsg("finish", aiChatMessageVO, null);
    }

    public static String filterFields(AiChatResponseVO responseVO) {
        return JSON.toJSONString(responseVO);
    }

    /**
     * The blank line ends the event. The flush is required because SSEPrintWriter hands complete
     * events to its iterator only when flushed.
     */
    public static void writedata(AiChatResponseVO responseVO, PrintWriter writer) {
        writer.write("data:" + filterFields(responseVO) + "\n\n");
        writer.flush();
    }
}
