package kd.bos.servicehelper;

import kd.bos.stub.MemStore;

/** Stand-in of the host platform (kd.bos): ids from the store's one sequence. */
public final class DBServiceHelper {
    private DBServiceHelper() {
    }

    public static long genGlobalLongId() {
        // Ids come from the in-memory store's one counter, not the platform's global id generator.
        return MemStore.nextId();
    }
}
