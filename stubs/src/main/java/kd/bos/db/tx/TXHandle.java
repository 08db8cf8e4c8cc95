// Stand-in for the platform's transaction handle: a rollback puts the store back as it was at the start.
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.stub.DataStore;

public class TXHandle implements AutoCloseable {
    private final Map<String, ?> snapshot;
    private boolean rollback;

    TXHandle(Map<String, ?> snapshot) {
        this.snapshot = snapshot;
    }

    public void commit() {
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            DataStore.restore(snapshot);
        }
    }
}
