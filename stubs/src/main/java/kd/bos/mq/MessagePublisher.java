package kd.bos.mq;

import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Stand-in of the host's message queue: in order, to the consumer mqconsumers.properties names for the queue. */
public class MessagePublisher {

    private static final ExecutorService QUEUE = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        return thread;
    });

    public static void publish(String queue, String message) {
        QUEUE.execute(() -> {
            try (InputStream in = MessagePublisher.class.getResourceAsStream("/mqconsumers.properties")) {
                Properties consumers = new Properties();
                consumers.load(in);
                ((MessageConsumer) Class.forName(consumers.getProperty(queue)).newInstance()).onMessage(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
