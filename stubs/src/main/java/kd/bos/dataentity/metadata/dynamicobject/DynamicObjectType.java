// Stand-in for the platform's entity type: the properties that the metadata declares, matched
// without regard to case; every type has id, entry row types also seq.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class DynamicObjectType {
    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
        addProperty(new DynamicProperty("id", "long"));
    }

    public String getName() {
        return name;
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName().toLowerCase(Locale.ROOT), property);
    }

    public Map<String, DynamicProperty> getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        DynamicProperty property = properties.get(name.toLowerCase(Locale.ROOT));
        if (property == null) {
            throw new IllegalArgumentException(this.name + " has no property " + name);
        }
        return property;
    }

    /** The property a dotted path ends on, through references and entries; throws for an unknown one. */
    public DynamicProperty getPathProperty(String path) {
        DynamicObjectType type = this;
        DynamicProperty property = null;
        for (String part : path.trim().split("\\.")) {
            if (type == null) {
                throw new IllegalArgumentException(name + " cannot follow " + path);
            }
            property = type.getProperty(part);
            type = property instanceof BasedataProp ? ((BasedataProp) property).getDynamicComplexPropertyType()
                    : property instanceof EntryProp ? ((EntryProp) property).getDynamicCollectionItemPropertyType() : null;
        }
        return property;
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
