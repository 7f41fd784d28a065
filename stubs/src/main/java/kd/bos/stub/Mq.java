package kd.bos.stub;

import java.util.List;
import java.util.UUID;

import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

/**
 * Stand-in of the host platform: the message queue. {@link #publish} hands the message at once to
 * the consumer registered for the queue ({@code mq.<queue>} in the registry); a denied message is
 * delivered once more with {@code resend} set.
 */
public final class Mq {
    private Mq() {
    }

    /** Publishes {@code message} to {@code queue}; returns the message id. */
    public static String publish(String queue, Object message) {
        String id = UUID.randomUUID().toString();
        List<MessageConsumer> consumers = Registry.create("mq", queue);
        MessageAcker acker = new MessageAcker();
        for (MessageConsumer consumer : consumers) {
            deliver(consumer, message, id, false, acker);
            if ("deny".equals(acker.getState(id))) {
                deliver(consumer, message, id, true, acker);
            }
        }
        return id;
    }

    /** As on a queue, a consumer's failure is logged and does not reach the publisher. */
    private static void deliver(MessageConsumer consumer, Object message, String id, boolean resend, MessageAcker acker) {
        try {
            consumer.onMessage(message, id, resend, acker);
        } catch (RuntimeException e) {
            System.err.println("ERROR [Mq] consumer " + consumer.getClass().getName() + " failed on " + id + ": " + e);
            e.printStackTrace();
        }
    }
}
