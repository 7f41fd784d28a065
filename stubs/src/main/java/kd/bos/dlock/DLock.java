package kd.bos.dlock;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in of the host platform (kd.bos): a named lock, in-process. As with a distributed lock, a key
 * is held by one handle at a time (another handle fails to get it, even in the same thread); a handle
 * may take its own lock again. {@link #close()} releases what this handle still holds.
 */
public final class DLock implements AutoCloseable {
    private static final ConcurrentHashMap<String, DLock> OWNERS = new ConcurrentHashMap<>();

    private final String key;
    private int held;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    /** The description only tells waiters who holds the lock. */
    public static DLock create(String key, String description) {
        return new DLock(key);
    }

    public synchronized boolean tryLock() {
        if (held > 0 || OWNERS.putIfAbsent(key, this) == null) {
            held++;
            return true;
        }
        return false;
    }

    /** Waits at most {@code millis} milliseconds for the lock. */
    public boolean tryLock(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!tryLock()) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(Math.min(10, millis));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    public synchronized void unlock() {
        if (held > 0 && --held == 0) {
            OWNERS.remove(key, this);
        }
    }

    @Override
    public synchronized void close() {
        held = 0;
        OWNERS.remove(key, this);
    }
}
