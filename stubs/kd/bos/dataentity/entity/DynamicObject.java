// Stand-in for the host platform's API (not part of the product): a data entity typed by its
// metadata. Values are converted to the field's type when set (an unset text or combo field is
// empty text); a basedata field keeps the referenced id until it is read, then the referenced
// record is loaded from the store.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.DataStore;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Keeps every field of the type in an insertion-ordered map, filled at construction with each
 * property's default run through the same conversion that set applies, so text and combo fields
 * start as empty text, decimals as zero and entries and multi-basedata as empty collections. A
 * basedata field holds a bare id until get reads it; it then loads the referenced record from the
 * DataStore and keeps it in place. get follows a dotted path one segment at a time unless the
 * whole path is a property, giving null when a middle value is not an entity. Typed getters
 * convert on read: a missing number gives 0, a blank text gives null for decimals and dates, and
 * an unknown field name throws IllegalArgumentException.
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty p : type.getProperties().values()) {
            values.put(p.getName(), convert(p, p.getDefaultValue()));
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object getPkValue() {
        return containsProperty("id") ? get("id") : null;
    }

    public Object get(String path) {
        int dot = containsProperty(path) ? -1 : path.indexOf('.');
        String name = dot < 0 ? path : path.substring(0, dot);
        DynamicProperty p = property(name);
        Object value = values.get(name);
        if ("basedata".equals(p.getType()) && value != null && !(value instanceof DynamicObject)) {
            value = DataStore.get().loadRef(p.getRefEntity(), value);
            values.put(name, value);
        }
        if (dot < 0) {
            return value;
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).get(path.substring(dot + 1)) : null;
    }

    public void set(String name, Object value) {
        values.put(name, convert(property(name), value));
    }

    /** The stored form of a field: a basedata gives its id without loading the record. */
    public Object getRaw(String name) {
        Object value = values.get(name);
        return value instanceof DynamicObject && "basedata".equals(property(name).getType())
                ? ((DynamicObject) value).getPkValue() : value;
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        return toDecimal(get(name));
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(toBoolean(get(name)));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    private DynamicProperty property(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException("no property '" + name + "' on " + type.getName());
        }
        return p;
    }

    /** Converts a value to the form the field's type keeps. */
    private Object convert(DynamicProperty p, Object v) {
        switch (p.getType()) {
            case "entry":
                return v instanceof DynamicObjectCollection ? v : new DynamicObjectCollection(p.getItemType());
            case "mulbasedata":
                DynamicObjectCollection rows = new DynamicObjectCollection(p.getItemType());
                Iterable<?> items = v instanceof Object[] ? java.util.Arrays.asList((Object[]) v)
                        : v instanceof Collection ? (Collection<?>) v : java.util.Collections.emptyList();
                for (Object item : items) {
                    if (item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")) {
                        rows.add((DynamicObject) item);
                    } else {
                        rows.addNew().set("fbasedataid", item);
                    }
                }
                return rows;
            case "basedata":
                if (v == null || v instanceof DynamicObject) {
                    return v;
                }
                long id = toLong(v);
                return id == 0 ? null : Long.valueOf(id);
            case "decimal":
                BigDecimal d = toDecimal(v);
                return d == null ? BigDecimal.ZERO : d;
            case "integer":
                return (int) toLong(v);
            case "long":
                return toLong(v);
            case "boolean":
                return Boolean.TRUE.equals(toBoolean(v));
            case "date":
                return "today".equals(v) ? DateUtils.getDayFirst(new Date()) : toDate(v);
            case "any":
                return v;
            case "text":
            case "combo":
                if (v == null) {
                    return "";
                }
                // falls through: a set value is kept as text
            default:
                return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
        }
    }

    public static long toLong(Object v) {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        return v == null || v.toString().trim().isEmpty() ? 0L : new BigDecimal(v.toString().trim()).longValue();
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : DateUtils.stringToDate(s);
    }

    private static Boolean toBoolean(Object v) {
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return "true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString());
    }

    @Override
    public String toString() {
        Map<String, Object> shown = new LinkedHashMap<>();
        for (String name : values.keySet()) {
            shown.put(name, getRaw(name));
        }
        return type.getName() + shown;
    }
}
