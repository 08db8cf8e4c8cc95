// Stand-in for the platform's business data service: reads a row of the in-memory store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.DataStore;

public class BusinessDataServiceHelper {
    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return DataStore.find(type.getName(), ((Number) pk).longValue());
    }
}
