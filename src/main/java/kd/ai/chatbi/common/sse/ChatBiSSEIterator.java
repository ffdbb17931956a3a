/*
 * String iterator for chat streams that only passes the timeout in milliseconds to
 * BlockingIterator.
 */
package kd.ai.chatbi.common.sse;

import kd.ai.httpsse.core.BlockingIterator;

public class ChatBiSSEIterator extends BlockingIterator<String> {

    public ChatBiSSEIterator(int timeoutMillis) {
        super(timeoutMillis);
    }
}
