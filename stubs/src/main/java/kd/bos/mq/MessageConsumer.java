package kd.bos.mq;

/** Stand-in of the host platform (kd.bos): a consumer of the messages of one queue. */
public interface MessageConsumer {
    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
