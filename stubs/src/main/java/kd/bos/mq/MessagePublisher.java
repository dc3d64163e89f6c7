// Stand-in for the host platform's message publisher: a message published is kept in its queue, in process.
package kd.bos.mq;

import java.util.List;

public class MessagePublisher {
    private final List<Object> queue;

    MessagePublisher(List<Object> queue) {
        this.queue = queue;
    }

    public void publish(Object message) {
        queue.add(message);
    }

    public void close() {
    }
}
