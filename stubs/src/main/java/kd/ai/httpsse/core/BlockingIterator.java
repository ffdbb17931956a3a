package kd.ai.httpsse.core;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Stand-in of the host's SSE queue, read as an Iterator whose hasNext waits at most the timeout, then ends. */
public class BlockingIterator<T> implements Iterator<T> {

    private static final Object END = new Object();

    private final BlockingQueue<Object> queue = new LinkedBlockingQueue<>();
    private final long timeoutMillis;
    private Object next;

    public BlockingIterator(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public void put(T item) {
        queue.add(item);
    }

    public void finish() {
        queue.add(END);
    }

    @Override
    public boolean hasNext() {
        if (next == null) {
            try {
                next = queue.poll(timeoutMillis, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            next = next == null ? END : next;
        }
        return next != END;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        T item = (T) next;
        next = null;
        return item;
    }
}
