// Stand-in for the platform's data object. A typed object belongs to an entity of the metadata: its
// property names match without regard to case, an unknown one throws, dotted paths go through
// references (read from the store when first asked) and into entries. An untyped object is a flat
// row of a query, keyed by the selected paths.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.stub.DataStore;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object get(String name) {
        String key = name.trim().toLowerCase(Locale.ROOT);
        if (type == null) {
            return values.get(key);
        }
        int dot = key.indexOf('.');
        String head = dot < 0 ? key : key.substring(0, dot);
        DynamicProperty property = type.getProperty(head);
        Object value = own(property, head);
        if (dot < 0) {
            return value;
        }
        String rest = key.substring(dot + 1);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).get(rest);
        }
        type.getPathProperty(key);
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            return rows.isEmpty() ? null : rows.get(0).get(rest);
        }
        // an empty reference: its id reads as 0
        return "id".equals(rest) ? 0L : null;
    }

    private Object own(DynamicProperty property, String key) {
        Object value = values.get(key);
        if (property instanceof EntryProp && value == null) {
            value = new DynamicObjectCollection(((EntryProp) property).getDynamicCollectionItemPropertyType());
            values.put(key, value);
        } else if (property instanceof BasedataProp && value instanceof Long) {
            String refEntity = ((BasedataProp) property).getDynamicComplexPropertyType().getName();
            DynamicObject ref = DataStore.find(refEntity, (Long) value);
            if (ref != null) {
                values.put(key, ref);
            }
            return ref;
        }
        return value;
    }

    public void set(String name, Object value) {
        String key = name.trim().toLowerCase(Locale.ROOT);
        values.put(key, type == null ? value : type.getProperty(key).convert(value));
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            // a reference reads as its id
            return ((DynamicObject) value).getLong("id");
        }
        return value == null ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }

    public int getInt(String name) {
        Object value = get(name);
        return value == null ? 0 : value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? BigDecimal.ZERO : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value.toString()) || "true".equals(value.toString()));
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** A deep copy in which references are kept as ids, as the store keeps them. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        values.forEach((key, value) -> copy.values.put(key, copyValue(value)));
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value instanceof DynamicObject) {
            long id = ((DynamicObject) value).getLong("id");
            return id == 0L ? null : id;
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType());
            rows.forEach(row -> copy.add(row.copy()));
            return copy;
        }
        return value instanceof Date ? new Date(((Date) value).getTime()) : value;
    }

    @Override
    public String toString() {
        StringJoiner text = new StringJoiner(", ", "{", "}");
        values.forEach((key, value) -> {
            Object shown = value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format((Date) value)
                    : value instanceof DynamicObject ? copyValue(value) : value;
            if (shown != null) {
                text.add(key + "=" + shown);
            }
        });
        return text.toString();
    }
}
