// Stand-in for the platform's transactions: a transaction keeps a copy of the in-memory store.
package kd.bos.db.tx;

import kd.bos.stub.DataStore;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle(DataStore.snapshot());
    }
}
