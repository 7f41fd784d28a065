package kd.bos.mq;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in of the host platform (kd.bos): records how a consumer settled each message. */
public class MessageAcker {
    private final Map<String, String> states = new ConcurrentHashMap<>();

    public void ack(String messageId) {
        states.put(messageId, "ack");
    }

    /** Asks for the message to be delivered again. */
    public void deny(String messageId) {
        states.put(messageId, "deny");
    }

    public void discard(String messageId) {
        states.put(messageId, "discard");
    }

    /** "ack", "deny", "discard", or null when the consumer did not settle the message. */
    public String getState(String messageId) {
        return states.get(messageId);
    }
}
