/*
 * Maps each message type to its queue name, which CBIMessagePublisher uses.
 */
package kd.ai.chatbi.message;

public enum CBIMsgType {
    CHAT("kd.ai.chatbi.chat");

    private final String queue;

    CBIMsgType(String queue) {
        this.queue = queue;
    }

    public String getQueue() { return queue; }
}
