// Stand-in for the platform's metadata cache: builds entity types from the "entities" part of the
// metadata.json that ships with the product's code (see kd.bos.stub.Metadata).
package kd.bos.entity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.stub.Metadata;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    public static synchronized MainEntityType getDataEntityType(String entityName) {
        MainEntityType type = TYPES.get(entityName);
        if (type == null) {
            JsonNode fields = Metadata.root().path("entities").get(entityName);
            if (fields == null) {
                throw new IllegalArgumentException("no metadata for entity " + entityName);
            }
            type = new MainEntityType(entityName);
            TYPES.put(entityName, type);
            addFields(type, fields);
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, JsonNode fields) {
        for (Iterator<Map.Entry<String, JsonNode>> it = fields.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> field = it.next();
            String name = field.getKey();
            JsonNode spec = field.getValue();
            if (spec.isObject()) {
                type.addProperty(new EntryProp(name, entryType(type.getName() + "." + name, spec)));
            } else if (spec.asText().startsWith("refs:")) {
                DynamicObjectType rowType = entryType(type.getName() + "." + name, null);
                rowType.addProperty(new BasedataProp("fbasedataid", spec.asText().substring(5)));
                type.addProperty(new MulBasedataProp(name, rowType));
            } else if (spec.asText().startsWith("ref:")) {
                type.addProperty(new BasedataProp(name, spec.asText().substring(4)));
            } else {
                type.addProperty(new DynamicProperty(name, spec.asText()));
            }
        }
    }

    private static DynamicObjectType entryType(String name, JsonNode fields) {
        DynamicObjectType rowType = new DynamicObjectType(name);
        rowType.addProperty(new DynamicProperty("seq", "int"));
        if (fields != null) {
            addFields(rowType, fields);
        }
        return rowType;
    }
}
