package kd.imc.bdm.common.util;

import kd.bos.stub.Mq;

/** Replacement of the base-data module (kd.imc.bdm): publishing to a message queue (the host's Mq). */
public class MqPublishUtils {
    /** Publishes the message to the queue of the region; answers the message id. */
    public static String publish(String region, String queue, Object message) { return Mq.publish(queue, message); }
}
