// Stand-in for the host platform's data entity: field values by name (case-insensitive), converted as callers read them.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Values sit in a case-insensitive map that starts with a default for each field type and an empty
 * collection for each entry of the type. Reads by name resolve in order: "<ref>_id" gives the
 * referenced entity's key, "<ref>_<field>" and "<ref>.<field>" read through the referenced entity,
 * and a reference field holding a bare id is replaced by the entity loaded from the cache and
 * stored back. Writes pass through convert for the field's type, so "1" becomes true for a bool,
 * and a multi-basedata entry is refilled with one fbasedataid row per id.
 */
public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        if (type != null) {
            type.getFields().forEach((f, t) -> values.put(f, defaultValue(t)));
            type.getEntries().forEach((f, t) -> values.put(f, new DynamicObjectCollection(t)));
        }
    }

    /** A data entity of the type with the primary key. */
    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        values.put("id", pk);
    }

    private static Object defaultValue(String fieldType) {
        switch (fieldType) {
            case "text":
                return "";
            case "mtext":
                return new OrmLocaleValue("");
            case "bool":
                return Boolean.FALSE;
            case "int":
                return 0;
            case "long":
                return 0L;
            case "decimal":
                return BigDecimal.ZERO;
            default:
                return null;
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        if (type != null && name.toLowerCase().endsWith("_id") && !type.hasField(name)) {
            // "<reference field>_id": the id of the referenced data entity
            String refField = name.substring(0, name.length() - 3);
            if (String.valueOf(type.getFieldType(refField)).startsWith("ref:")) {
                Object ref = values.get(refField);
                return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
            }
        }
        int underscore = name.lastIndexOf('_');
        if (type != null && underscore > 0 && !type.hasField(name)
            && String.valueOf(type.getFieldType(name.substring(0, underscore))).startsWith("ref:")) {
            // "<reference field>_<field>" (a list column): the field of the referenced data entity
            DynamicObject ref = getDynamicObject(name.substring(0, underscore));
            return ref == null ? null : ref.get(name.substring(underscore + 1));
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            DynamicObject ref = getDynamicObject(name.substring(0, dot));
            return ref == null ? null : ref.get(name.substring(dot + 1));
        }
        String refId = refIdField(name);
        if (refId != null) {
            Object ref = values.get(refId);
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        Object value = values.get(name);
        String fieldType = type == null ? null : type.getFieldType(name);
        if (fieldType != null && fieldType.startsWith("ref:") && value != null && !(value instanceof DynamicObject)) {
            value = BusinessDataServiceHelper.loadSingleFromCache(value, fieldType.substring(4));
            values.put(name, value);
        }
        return value;
    }

    /** The property at an index of the type: 0 the id, then the fields in their metadata order. */
    public Object get(int index) {
        List<String> names = new ArrayList<>(List.of("id"));
        type.getFields().keySet().stream().filter(f -> !"id".equals(f)).forEach(names::add);
        return get(names.get(index));
    }

    public long getLong(int index) {
        Object value = get(index);
        return value == null ? 0L : toNumber(value).longValue();
    }

    public DynamicObject getDynamicObject(int index) {
        Object value = get(index);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /** For "&lt;ref&gt;_id", the key of a reference field, the reference field; else null. */
    private String refIdField(String name) {
        if (type == null || !name.endsWith("_id") || type.getFieldType(name) != null) {
            return null;
        }
        String ref = name.substring(0, name.length() - 3);
        String refType = type.getFieldType(ref);
        return refType != null && refType.startsWith("ref:") ? ref : null;
    }

    public void set(String name, Object value) {
        if (type != null && type.getEntries().containsKey(name.toLowerCase())
            && (value == null || "".equals(value) || value instanceof Object[]
                || value instanceof Collection && !(value instanceof DynamicObjectCollection))) {
            // A multi-basedata field (an entry of fbasedataid rows) takes the ids of its base data (a collection or
            // an array), or none (null, or empty as the user clears it).
            DynamicObjectCollection rows = getDynamicObjectCollection(name);
            rows.clear();
            if (value != null && !"".equals(value)) {
                (value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : (Collection<?>) value)
                    .forEach(id -> rows.addNew().set("fbasedataid", id));
            }
            return;
        }
        String fieldType = type == null ? null : type.getFieldType(name);
        values.put(name, fieldType == null ? value : convert(value, fieldType));
    }

    /** Converts a value to the representation of the field type, as the host's properties do. */
    public static Object convert(Object value, String fieldType) {
        if (value == null) {
            return defaultValue(fieldType);
        }
        switch (fieldType) {
            case "text":
                return value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : value.toString();
            case "mtext":
                return new OrmLocaleValue(value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : value.toString());
            case "bool":
                return toBoolean(value);
            case "int":
                return toNumber(value).intValue();
            case "long":
                return toNumber(value).longValue();
            case "decimal":
                return new BigDecimal(toNumber(value).toString());
            case "date":
                return value instanceof Date ? value : toDate(value);
            default:
                if (fieldType.startsWith("ref:") && !(value instanceof DynamicObject)) {
                    return "".equals(value.toString()) ? null : toNumber(value).longValue();
                }
                return value;
        }
    }

    /** A time in milliseconds, or a text "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd" (as a user types it). */
    private static Date toDate(Object value) {
        String s = value.toString().trim();
        if (!s.contains("-")) {
            return new Date(toNumber(value).longValue());
        }
        try {
            return new SimpleDateFormat(s.contains(":") ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a time: " + s, e);
        }
    }

    private static Number toNumber(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof DynamicObject) {
            return toNumber(((DynamicObject) value).getPkValue());
        }
        String s = value.toString().trim();
        return s.isEmpty() ? 0 : new BigDecimal(s);
    }

    private static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String s = value.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value != null && toBoolean(value);
    }

    public int getInt(String name) {
        Object value = get(name);
        return value == null ? 0 : toNumber(value).intValue();
    }

    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : toNumber(value).longValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? null : new BigDecimal(toNumber(value).toString());
    }

    public Date getDate(String name) {
        Object value = get(name);
        return value == null ? null : (Date) convert(value, "date");
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        return value instanceof LocaleString ? (LocaleString) value : new LocaleString(value == null ? null : value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) values.computeIfAbsent(name, k -> new DynamicObjectCollection());
    }

    /** The stored values, for the host's own persistence. */
    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
