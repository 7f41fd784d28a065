package kd.bos.db.tx;

import java.util.List;

import kd.bos.stub.MemStore;

/** Stand-in of the host platform (kd.bos): an open transaction; closing it commits, or undoes it when marked. */
public class TXHandle implements AutoCloseable {
    private final List<Object[]> journal = MemStore.begin();
    private boolean rollback;
    private boolean closed;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            MemStore.end(journal, rollback);
        }
    }
}
