/*
 * Base for streaming services: call returns an iterator right away while run fills it on a pool
 * thread. Subclasses choose the iterator, and with it the timeout, through newSSEIterator, and run
 * must push every event into that same iterator.
 */
package kd.ai.chatbi.common.sse;

import kd.ai.chatbi.threadpool.ThreadPoolFactory;
import kd.ai.httpsse.core.BlockingIterator;
import kd.ai.httpsse.core.HttpSSEService;

public abstract class ChatBiSSEAbstractService implements HttpSSEService {

    @Override
    public BlockingIterator<String> call(String params) {
        ChatBiSSEIterator iterator = newSSEIterator();
        // The work runs on ThreadPoolFactory.COMMON_POOL, so call returns before any event exists
        // and the caller blocks on the iterator instead.
        ThreadPoolFactory.COMMON_POOL.submit(() -> run(params, iterator));
        return iterator;
    }

    protected abstract void run(String params, ChatBiSSEIterator blockingIterator);

    protected abstract ChatBiSSEIterator newSSEIterator();
}
