package kd.bos.db.tx;

/** Stand-in of the host platform (kd.bos): transactions over the in-memory store. */
public final class TX {
    private TX() {
    }

    /** A new transaction of its own: its changes stay or go apart from any enclosing one. */
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
