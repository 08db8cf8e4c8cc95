// Stand-in for the platform's simple property: a named field of a declared type (text, long, int,
// decimal, boolean, date) that converts the values set on it.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicProperty {
    private final String name;
    private final String dataType;

    public DynamicProperty(String name, String dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public Object getValue(DynamicObject obj) {
        return obj.get(name);
    }

    public void setValue(DynamicObject obj, Object value) {
        obj.set(name, value);
    }

    /** Converts a value to this property's type; an empty text gives null for non-text types. */
    public Object convert(Object value) {
        if (value == null || "text".equals(dataType)) {
            return value == null ? null : value.toString();
        }
        if (value instanceof String && ((String) value).trim().isEmpty()) {
            return null;
        }
        String text = value.toString().trim();
        switch (dataType) {
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(text);
            case "int":
                return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(text);
            case "decimal":
                return value instanceof BigDecimal ? value : new BigDecimal(text);
            case "boolean":
                return value instanceof Boolean ? value : "1".equals(text) || "true".equalsIgnoreCase(text);
            case "date":
                return value instanceof Date ? value : parseDate(text);
            default:
                throw new IllegalArgumentException("unknown type " + dataType + " of " + name);
        }
    }

    public static Date parseDate(String text) {
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }
}
