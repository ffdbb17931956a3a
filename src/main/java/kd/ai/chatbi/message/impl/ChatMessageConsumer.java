/*
 * Streams queued chat messages to the client waiting for the same request. ChatServiceFactory
 * registers a request's writer before the chat runs and unregisters it when it ends. Each message
 * is JSON with requestId and content and becomes a "text" frame on that writer.
 */
package kd.ai.chatbi.message.impl;

import com.alibaba.fastjson.JSONObject;

import java.io.PrintWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.chatbi.common.help.AIMsssageHelper;
import kd.ai.chatbi.common.help.AiChatCacheHelper;
import kd.bos.mq.MessageConsumer;

public class ChatMessageConsumer implements MessageConsumer {

    /**
     * Shared by all consumers in this process, so only writers registered on this node can be
     * reached.
     */
    private static final Map<String, PrintWriter> WRITERS = new ConcurrentHashMap<>();

    public static void register(String requestId, PrintWriter writer) {
        WRITERS.put(requestId, writer);
    }

    public static void unregister(String requestId) {
        WRITERS.remove(requestId);
    }

    @Override
    public void onMessage(String message) {
        JSONObject json = JSONObject.parseObject(message);
        PrintWriter writer = WRITERS.get(json.getString("requestId"));
        // A message for a request with no registered writer here is dropped. The frame takes its
        // session id from the chat cache and leaves it out when no cached request is found.
        if (writer != null) {
            AIMsssageHelper.writedata(AIMsssageHelper.buildMsg("text", AiChatCacheHelper.getAiChatVo(json.getString("requestId")), json.getString("content")), writer);
        }
    }
}
