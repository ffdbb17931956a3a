/*
 * Contract for a chat backend: open a session, ask a running request to stop, and write the reply
 * to a message to a writer.
 */
package kd.ai.chatbi.service.chat;

import java.io.PrintWriter;

import kd.ai.chatbi.common.vo.AiChatMessageVO;

public interface AiChatService {

    String newSession(AiChatMessageVO aiChatMessageVO);

    void chatStop(AiChatMessageVO aiChatMessageVO);

    void chat(AiChatMessageVO aiChatMessageVO, PrintWriter writer);
}
