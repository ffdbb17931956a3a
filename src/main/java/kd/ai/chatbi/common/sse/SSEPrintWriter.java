/*
 * Turns text written in server-sent-event form into iterator items. Writes go to an in-memory
 * buffer, and each flush moves every finished "data:" event into the iterator.
 */
package kd.ai.chatbi.common.sse;

import java.io.PrintWriter;
import java.io.StringWriter;

import kd.ai.httpsse.core.BlockingIterator;

public class SSEPrintWriter extends PrintWriter {

    private final BlockingIterator<String> iterator;

    public SSEPrintWriter(BlockingIterator<String> iterator) {
        super(new StringWriter());
        this.iterator = iterator;
    }

    @Override
    public void flush() {
        // The shared PrintWriter lock keeps writes and this cutting of the buffer from
        // interleaving across threads.
        synchronized (lock) {
            StringBuffer buffer = ((StringWriter) out).getBuffer();
            // Each pass takes text up to the first blank line and deletes it together with the two
            // newlines. For example, "data:{a}\n\ndata:{b" puts "{a}" and leaves "data:{b" to wait
            // for the next flush.
            for (int end; (end = buffer.indexOf("\n\n")) >= 0; ) {
                String frame = buffer.substring(0, end);
                buffer.delete(0, end + 2);
                // Events not starting with "data:" are dropped, and the five-character prefix is
                // cut off before the payload goes to the iterator.
                if (frame.startsWith("data:")) {
                    iterator.put(frame.substring(5));
                }
            }
        }
    }
}
