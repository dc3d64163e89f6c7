// Stand-in for the host platform's publisher of messages to one queue.
package kd.bos.mq;

public interface MessagePublisher extends AutoCloseable {
    void publish(Object message);

    @Override
    void close();
}
