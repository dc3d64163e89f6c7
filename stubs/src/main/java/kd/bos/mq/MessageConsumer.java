// Stand-in for the host platform's consumer of the messages of a queue.
package kd.bos.mq;

public interface MessageConsumer {
    void onMessage(Object body, String msgId, boolean duplicated, MessageAcker acker);
}
