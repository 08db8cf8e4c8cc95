// Stand-in for the platform's base-data reference property: holds the referenced row's id, or the
// row itself once it has been read.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicProperty {
    private final String refEntity;

    public BasedataProp(String name, String refEntity) {
        super(name, "long");
        this.refEntity = refEntity;
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return EntityMetadataCache.getDataEntityType(refEntity);
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof DynamicObject) {
            return value;
        }
        Object id = super.convert(value);
        return id == null || (Long) id == 0L ? null : id;
    }
}
