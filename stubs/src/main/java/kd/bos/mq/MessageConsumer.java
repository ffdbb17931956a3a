package kd.bos.mq;

/** Stand-in of the host's message consumer. */
public interface MessageConsumer {

    void onMessage(String message);
}
