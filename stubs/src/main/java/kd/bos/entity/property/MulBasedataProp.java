// Stand-in for the platform's multi-select base-data property: rows that hold fbasedataid.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends EntryProp {
    public MulBasedataProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }
}
