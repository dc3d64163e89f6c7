// Stand-in for the host platform's message queue factory: queues in process, by region and queue name.
package kd.bos.mq;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();
    /** "region/queue" -> the messages published to it that no one has taken yet */
    private final Map<String, List<Object>> queues = new ConcurrentHashMap<>();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher(queues.computeIfAbsent(region + "/" + queue, q -> new CopyOnWriteArrayList<>()));
    }
}
