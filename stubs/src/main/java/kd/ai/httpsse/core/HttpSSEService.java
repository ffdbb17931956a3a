package kd.ai.httpsse.core;

/** Stand-in of the host's SSE service: the host writes each item as an SSE data frame. */
public interface HttpSSEService {

    BlockingIterator<String> call(String params);
}
