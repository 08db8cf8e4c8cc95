// Stand-in for the platform's database access: id generation from the in-memory store.
package kd.bos.db;

import kd.bos.stub.DataStore;

public class DB {
    public static long genLongId(String tableName) {
        return DataStore.nextId();
    }
}
