// Stand-in for the host platform's settling of a consumed message: acknowledged (done) or denied.
package kd.bos.mq;

public interface MessageAcker {
    void ack(String msgId);

    void deny(String msgId);
}
