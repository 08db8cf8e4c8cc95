// Stand-in for the platform's data service helper, working on the in-memory store: typed query
// results, flat rows keyed by the selected paths, and writes under each object's own entity.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;

public class SWCDataServiceHelper {
    private String entityName;

    public SWCDataServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return (DynamicObject) EntityMetadataCache.getDataEntityType(entityName).createInstance();
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return select(fields, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(String fields, QFilter[] filters) {
        List<DynamicObject> rows = select(fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Flat rows keyed by the selected paths; one row per entry row when an entry field is selected. */
    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        String entry = null;
        for (String path : fields.split(",")) {
            String head = path.trim().split("\\.")[0];
            if (path.contains(".") && type.getProperty(head) instanceof EntryProp) {
                entry = head;
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject row : select(fields, filters)) {
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry != null) {
                entryRows.addAll(row.getDynamicObjectCollection(entry));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                DynamicObject flat = new DynamicObject(null);
                for (String path : fields.split(",")) {
                    String key = path.trim();
                    boolean inEntry = entry != null && key.startsWith(entry + ".");
                    Object value = inEntry ? (entryRow == null ? null : entryRow.get(key.substring(entry.length() + 1)))
                            : row.get(key);
                    flat.set(key, value instanceof DynamicObject ? ((DynamicObject) value).getLong("id") : value);
                }
                result.add(flat);
            }
        }
        return result;
    }

    public int count(QFilter[] filters) {
        return select("id", filters).size();
    }

    public boolean isExists(QFilter[] filters) {
        return count(filters) > 0;
    }

    public Object[] save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            DataStore.save(obj);
        }
        return objects;
    }

    public Object[] save(DynamicObjectCollection objects) {
        return save(objects.toArray(new DynamicObject[0]));
    }

    public DynamicObject saveOne(DynamicObject obj) {
        DataStore.save(obj);
        return obj;
    }

    public void update(DynamicObject[] objects) {
        save(objects);
    }

    public void deleteOne(Object id) {
        DataStore.delete(entityName, ((Number) id).longValue());
    }

    private List<DynamicObject> select(String fields, QFilter[] filters) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        for (String path : fields.split(",")) {
            type.getPathProperty(path);
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : DataStore.rows(entityName)) {
            boolean kept = true;
            for (QFilter filter : filters) {
                kept = kept && (filter == null || filter.test(row));
            }
            if (kept) {
                rows.add(row);
            }
        }
        return rows;
    }
}
