// Stand-in for the host platform's message queue, in process. A message published to a queue of a region is handed,
// on the queue's own thread and in the order published, to the consumer the application binds to that queue
// (mq.properties on the class path: "<region>/<queue>=<consumer class>"); the consumer acknowledges or denies it.
package kd.bos.mq;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import kd.bos.runner.Host;

public class MQFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(MQFactory.class);
    private static final MQFactory INSTANCE = new MQFactory();
    private final Properties bindings = new Properties();
    private final Map<String, MessageConsumer> consumers = new ConcurrentHashMap<>();
    private final Map<String, ExecutorService> queues = new ConcurrentHashMap<>();
    /** message id -> "ack" or "deny", as its consumer settled it */
    private final Map<String, String> settled = new ConcurrentHashMap<>();

    private MQFactory() {
        try (InputStream in = MQFactory.class.getClassLoader().getResourceAsStream("mq.properties")) {
            if (in != null) {
                bindings.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher() {
            @Override
            public void publish(Object message) {
                deliver(region + "/" + queue, message);
            }

            @Override
            public void close() {
            }
        };
    }

    private void deliver(String queue, Object message) {
        String consumerClass = bindings.getProperty(queue);
        if (consumerClass == null) {
            LOGGER.warn("no consumer is bound to queue {}: message dropped", queue);
            return;
        }
        String msgId = UUID.randomUUID().toString();
        MessageConsumer consumer = consumers.computeIfAbsent(queue, q -> (MessageConsumer) Host.newInstance(consumerClass));
        queues.computeIfAbsent(queue, q -> Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "mq-" + q);
            thread.setDaemon(true);
            return thread;
        })).submit(() -> consumer.onMessage(message, msgId, false, new MessageAcker() {
            @Override
            public void ack(String id) {
                settled.put(id, "ack");
            }

            @Override
            public void deny(String id) {
                settled.put(id, "deny");
            }
        }));
    }

    /** How the consumers settled the messages so far: message id -> "ack" or "deny". */
    public Map<String, String> getSettled() {
        return settled;
    }
}
