package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

/**
 * Stand-in of the host platform: the message queue. {@link #publish} hands the message at once to
 * the consumer registered for the queue ({@code mq.<queue>} in the registry); a denied message is
 * delivered once more with {@code resend} set. Messages of a queue with no consumer are kept.
 */
public final class Mq {
    private static final Map<String, List<Object>> UNCONSUMED = new ConcurrentHashMap<>();

    private Mq() {
    }

    /** Publishes {@code message} to {@code queue}; returns the message id. */
    public static String publish(String queue, Object message) {
        String id = UUID.randomUUID().toString();
        List<MessageConsumer> consumers = Registry.create("mq", queue);
        if (consumers.isEmpty()) {
            UNCONSUMED.computeIfAbsent(queue, q -> new ArrayList<>()).add(message);
            return id;
        }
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

    /** The messages published to a queue that has no registered consumer. */
    public static List<Object> unconsumed(String queue) {
        return UNCONSUMED.getOrDefault(queue, new ArrayList<>());
    }
}
