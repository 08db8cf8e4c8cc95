// Part of the platform stand-in: the in-memory database, entity -> id -> row, filled from a JSON
// data file ({"user": id, "<entity>": [rows...]}; other top-level keys are kept for the stand-ins
// that read them, such as the permission service).
package kd.bos.stub;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public final class DataStore {
    private static Map<String, Map<Long, DynamicObject>> tables = new HashMap<>();
    private static JsonNode dataFile = MissingNode.getInstance();
    /**
     * After each load, the first id that nextId hands out is 100001, because load resets this
     * field and nextId increments it before returning.
     */
    private static long lastId = 100000L;

    private DataStore() {
    }

    public static void load(String path) {
        try {
            load(new ObjectMapper().readTree(new File(path)));
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read data file " + path, e);
        }
    }

    public static synchronized void load(JsonNode root) {
        tables = new HashMap<>();
        lastId = 100000L;
        dataFile = root;
        // A file without a user key sets user id 0.
        RequestContext.get().setCurrUserId(root.path("user").asLong());
        JsonNode entities = Metadata.root().path("entities");
        for (Iterator<Map.Entry<String, JsonNode>> it = root.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> table = it.next();
            // Only keys that name an entity of metadata.json become tables; the rest stay
            // reachable through dataFile.
            if (entities.has(table.getKey())) {
                for (JsonNode row : table.getValue()) {
                    save(fromJson(EntityMetadataCache.getDataEntityType(table.getKey()), row));
                }
            }
        }
    }

    /** The data file last loaded, for the stand-ins that read parts of it other than rows. */
    public static JsonNode dataFile() {
        return dataFile;
    }

    private static DynamicObject fromJson(DynamicObjectType type, JsonNode row) {
        DynamicObject obj = new DynamicObject(type);
        for (Iterator<Map.Entry<String, JsonNode>> it = row.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> field = it.next();
            DynamicProperty property = type.getProperty(field.getKey());
            JsonNode value = field.getValue();
            if (property instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(field.getKey());
                for (JsonNode item : value) {
                    // A bare id in such a list, as in [5, 7], becomes an entry row that holds it
                    // in fbasedataid.
                    if (property instanceof MulBasedataProp && !item.isObject()) {
                        rows.addNew().set("fbasedataid", item.asLong());
                    } else {
                        rows.add(fromJson(rows.getDynamicObjectType(), item));
                    }
                }
            } else {
                obj.set(field.getKey(), value.isNull() ? null : value.isBoolean() ? value.booleanValue()
                        : value.isNumber() ? value.decimalValue() : value.asText());
            }
        }
        return obj;
    }

    public static synchronized long nextId() {
        return ++lastId;
    }

    public static synchronized DynamicObject find(String entity, long id) {
        DynamicObject row = table(entity).get(id);
        return row == null ? null : row.copy();
    }

    /** Copies of every row of the entity, in the order they were first saved. */
    public static synchronized List<DynamicObject> rows(String entity) {
        List<DynamicObject> rows = new ArrayList<>();
        table(entity).values().forEach(row -> rows.add(row.copy()));
        return rows;
    }

    /** Writes the object under its own entity; it and its entry rows take new ids where they have none. */
    public static synchronized void save(DynamicObject obj) {
        assignIds(obj);
        table(obj.getDataEntityType().getName()).put(obj.getLong("id"), obj.copy());
    }

    private static void assignIds(DynamicObject obj) {
        if (obj.getLong("id") == 0L) {
            obj.set("id", nextId());
        }
        for (DynamicProperty property : obj.getDataEntityType().getProperties().values()) {
            if (property instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(property.getName());
                for (int i = 0; i < rows.size(); i++) {
                    assignIds(rows.get(i));
                    // Rows without a seq get their 1-based place, so the second row gets 2.
                    if (rows.get(i).getInt("seq") == 0) {
                        rows.get(i).set("seq", i + 1);
                    }
                }
            }
        }
    }

    public static synchronized void delete(String entity, long id) {
        table(entity).remove(id);
    }

    public static synchronized Map<String, ?> snapshot() {
        return copy(tables);
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Map<String, ?> snapshot) {
        // Only the tables come back; lastId is not rewound, so ids issued after the snapshot are
        // not handed out again.
        tables = copy((Map<String, Map<Long, DynamicObject>>) snapshot);
    }

    private static Map<String, Map<Long, DynamicObject>> copy(Map<String, Map<Long, DynamicObject>> source) {
        Map<String, Map<Long, DynamicObject>> copy = new HashMap<>();
        source.forEach((entity, rows) -> {
            Map<Long, DynamicObject> table = new LinkedHashMap<>();
            rows.forEach((id, row) -> table.put(id, row.copy()));
            copy.put(entity, table);
        });
        return copy;
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, name -> new LinkedHashMap<>());
    }
}
