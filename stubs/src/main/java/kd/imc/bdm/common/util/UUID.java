package kd.imc.bdm.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/** Replacement of the base-data module (kd.imc.bdm): unique ids and batch numbers. */
public class UUID {
    private static final AtomicLong SEQ = new AtomicLong(System.nanoTime() & 0xFFFFFL);

    /** A 32-character random id. */
    public static String randomUUID() { return java.util.UUID.randomUUID().toString().replace("-", ""); }

    /** A numeric id: time in milliseconds followed by a process sequence. */
    public static String next() { return System.currentTimeMillis() + String.format("%06d", SEQ.incrementAndGet() % 1000000); }

    /** A batch number: yyyyMMddHHmmssSSS followed by a process sequence. */
    public static String getBatchNumber() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + String.format("%04d", SEQ.incrementAndGet() % 10000);
    }
}
