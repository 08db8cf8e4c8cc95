// Stand-in for the platform's query filter, evaluated on the in-memory rows. Conditions: =, !=, >,
// >=, <, <=, in, not in, is null. and/or nest in the order built, so f1.and(f4) after f4.or(f5) is
// f1 AND (f4 OR f5). Paths go through references and entries (an entry path holds when any row
// does). Numbers compare by value whatever their Java type; null, "" and " " are the same empty
// text; a reference compares as its id, an empty one as 0.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{Boolean.TRUE, filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{Boolean.FALSE, filter});
        return this;
    }

    public String getProperty() {
        return property;
    }

    /** Whether the typed row meets this filter and those nested in it. */
    public boolean test(DynamicObject row) {
        boolean result = holds(row);
        for (Object[] nest : nests) {
            result = (Boolean) nest[0] ? result && ((QFilter) nest[1]).test(row) : result || ((QFilter) nest[1]).test(row);
        }
        return result;
    }

    private boolean holds(DynamicObject row) {
        List<Object> found = new ArrayList<>();
        collect(row, property.toLowerCase(), found);
        for (Object actual : found) {
            if (matches(actual)) {
                return true;
            }
        }
        return false;
    }

    private static void collect(DynamicObject row, String path, List<Object> found) {
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        Object actual = row.get(head);
        DynamicProperty headProperty = row.getDataEntityType().getProperty(head);
        if (actual instanceof DynamicObjectCollection) {
            for (DynamicObject item : (DynamicObjectCollection) actual) {
                collect(item, dot < 0 ? "fbasedataid" : path.substring(dot + 1), found);
            }
        } else if (dot >= 0 && actual instanceof DynamicObject) {
            collect((DynamicObject) actual, path.substring(dot + 1), found);
        } else if (dot >= 0) {
            row.getDataEntityType().getPathProperty(path);
            found.add("id".equals(path.substring(dot + 1)) ? Long.valueOf(0L) : null);
        } else if (actual instanceof DynamicObject) {
            found.add(((DynamicObject) actual).getLong("id"));
        } else {
            found.add(actual == null && headProperty instanceof BasedataProp ? Long.valueOf(0L) : actual);
        }
    }

    private boolean matches(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case "in":
                return inValues(actual);
            case "not in":
                return !inValues(actual);
            case "is null":
                return empty(actual);
            case ">":
                return actual != null && compare(actual, value) > 0;
            case ">=":
                return actual != null && compare(actual, value) >= 0;
            case "<":
                return actual != null && compare(actual, value) < 0;
            case "<=":
                return actual != null && compare(actual, value) <= 0;
            default:
                throw new IllegalArgumentException("unknown comparison " + cp);
        }
    }

    private boolean inValues(Object actual) {
        Collection<?> values = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
        for (Object candidate : values) {
            if (same(actual, candidate)) {
                return true;
            }
        }
        return false;
    }

    private static boolean empty(Object value) {
        return value == null || value instanceof String && ((String) value).trim().isEmpty();
    }

    private static boolean same(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getLong("id") : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getLong("id") : b;
        if (empty(a) || empty(b)) {
            if (a instanceof Number || b instanceof Number) {
                return compare(empty(a) ? 0L : a, empty(b) ? 0L : b) == 0;
            }
            return empty(a) && empty(b);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        return compare(a, b) == 0;
    }

    private static boolean bool(Object value) {
        return value instanceof Boolean ? (Boolean) value : "1".equals(value.toString()) || "true".equals(value.toString());
    }

    /** Orders two values: as numbers when either is one, as dates when either is one, else as text. */
    private static int compare(Object a, Object b) {
        try {
            if (a instanceof Number || b instanceof Number) {
                return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
            }
        } catch (NumberFormatException e) {
            return a.toString().compareTo(b.toString());
        }
        if (a instanceof Date || b instanceof Date) {
            return date(a).compareTo(date(b));
        }
        return a.toString().compareTo(b.toString());
    }

    private static Date date(Object value) {
        return value instanceof Date ? (Date) value : DynamicProperty.parseDate(value.toString());
    }
}
