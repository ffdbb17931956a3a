/*
 * Publishes a text message to the queue that belongs to the given message type.
 */
package kd.ai.chatbi.message;

import kd.bos.mq.MessagePublisher;

public class CBIMessagePublisher {

    public static void sendMsg(CBIMsgType type, String msg) {
        MessagePublisher.publish(type.getQueue(), msg);
    }
}
