// Host stand-in (not part of the product): the platform's data services, in memory. Rows are kept
// by table (a basedata as its id, an entry as a list of rows) and read back as data entities typed
// by the metadata of the entity asked for. Seeded from a JSON data file:
// {"context": {userId, userName, orgId}, "<entity>": [records...]}.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class DataStore {
    /**
     * One static store serves the whole run, and seed swaps in a fresh, empty one; all rows live
     * only in these maps, where the platform's data services keep them in a database.
     */
    private static volatile DataStore current = new DataStore();
    private final Map<String, List<Map<String, Object>>> tables = new HashMap<>();
    private long sequence = 100000L;
    private long codeNumber;

    public static DataStore get() {
        return current;
    }

    /** Starts an empty store and fills it from the data file's JSON. */
    public static DataStore seed(String json) {
        DataStore store = new DataStore();
        current = store;
        JSONObject data = JSON.parseObject(json, Feature.OrderedField);
        JSONObject context = data.getJSONObject("context");
        if (context != null) {
            RequestContext.set(new RequestContext(context.getLongValue("userId"), context.getString("userName"),
                    context.getLongValue("orgId")));
        }
        for (String entity : data.keySet()) {
            if (!"context".equals(entity)) {
                for (Object record : data.getJSONArray(entity)) {
                    DynamicObject row = new DynamicObject(Metadata.of(entity).getType());
                    fill(row, (JSONObject) record);
                    store.save(row);
                }
            }
        }
        return store;
    }

    private static void fill(DynamicObject row, JSONObject record) {
        for (Map.Entry<String, Object> field : record.entrySet()) {
            DynamicProperty property = row.getDynamicObjectType().getProperty(field.getKey());
            if (property != null && property.isEntry()) {
                for (Object entryRow : (JSONArray) field.getValue()) {
                    fill(row.getDynamicObjectCollection(field.getKey()).addNew(), (JSONObject) entryRow);
                }
            } else {
                row.set(field.getKey(), field.getValue());
            }
        }
    }

    /**
     * Ids come from one counter that every table and entry row shares, counting up from 100001,
     * while the platform hands out its own generated long ids.
     */
    public synchronized long nextId() {
        return ++sequence;
    }

    public synchronized long nextCodeNumber() {
        return ++codeNumber;
    }

    private List<Map<String, Object>> table(String entity) {
        return tables.computeIfAbsent(Metadata.of(entity).getTable(), k -> new ArrayList<>());
    }

    public synchronized List<Long> ids(String entity) {
        List<Long> ids = new ArrayList<>();
        table(entity).forEach(row -> ids.add(DynamicObject.toLong(row.get("id"))));
        return ids;
    }

    /** The referenced record, or a record holding only the id when none is stored. */
    public synchronized DynamicObject loadRef(String entity, Object id) {
        MainEntityType type = Metadata.of(entity).getType();
        for (Map<String, Object> row : table(entity)) {
            if (QFilter.compareTo(row.get("id"), id) == 0) {
                return typed(type, row);
            }
        }
        DynamicObject ref = new DynamicObject(type);
        ref.set("id", id);
        return ref;
    }

    /**
     * No field list is taken, so every stored field of each matching header is filled, where the
     * platform's load by filters is given the fields to select.
     */
    public synchronized DynamicObject[] load(String entity, QFilter[] filters) {
        return rows(entity, "", filters, null).stream().map(c -> c[0]).distinct().toArray(DynamicObject[]::new);
    }

    /** Flat rows of the selected fields ("a.b as c"); an entry field gives one row per entry row. */
    public synchronized DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        MainEntityType type = Metadata.of(entity).getType();
        List<String[]> columns = new ArrayList<>();
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String field : fields.split(",")) {
            String[] column = field.trim().split("(?i)\\s+as\\s+");
            columns.add(new String[]{column[0].trim(), column[column.length - 1].trim()});
            rowType.addProperty(new DynamicProperty(column[column.length - 1].trim(), "any"));
        }
        List<DynamicObject[]> rows = rows(entity, fields, filters, orderBy);
        boolean entrySelected = entryOf(type, Arrays.asList(fields.split(","))) != null;
        Set<DynamicObject> headers = new LinkedHashSet<>();
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        for (DynamicObject[] row : rows) {
            if (entrySelected || headers.add(row[0])) {
                DynamicObject flat = new DynamicObject(rowType);
                columns.forEach(c -> flat.set(c[1], resolve(type, row, c[0])));
                result.add(flat);
            }
        }
        return result;
    }

    /** Header and entry row pairs that pass the filters, in the order asked for. */
    private List<DynamicObject[]> rows(String entity, String fields, QFilter[] filters, String orderBy) {
        MainEntityType type = Metadata.of(entity).getType();
        List<String> paths = new ArrayList<>(Arrays.asList(fields.split(",")));
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                paths.addAll(filter.getProperties());
            }
        }
        String entry = entryOf(type, paths);
        List<DynamicObject[]> result = new ArrayList<>();
        for (Map<String, Object> raw : table(entity)) {
            DynamicObject header = typed(type, raw);
            DynamicObjectCollection entryRows = entry == null ? new DynamicObjectCollection() : header.getDynamicObjectCollection(entry);
            for (DynamicObject entryRow : entryRows.isEmpty() ? Arrays.asList((DynamicObject) null) : entryRows) {
                DynamicObject[] row = {header, entryRow};
                if (filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(p -> resolve(type, row, p)))) {
                    result.add(row);
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject[]> order = null;
            for (String item : orderBy.split(",")) {
                String[] parts = item.trim().split("\\s+");
                Comparator<DynamicObject[]> next = (a, b) -> QFilter.compareTo(resolve(type, a, parts[0]), resolve(type, b, parts[0]));
                next = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? next.reversed() : next;
                order = order == null ? next : order.thenComparing(next);
            }
            result.sort(order);
        }
        return result;
    }

    private static String entryOf(MainEntityType type, List<String> paths) {
        for (String path : paths) {
            DynamicProperty property = type.getProperty(path.trim().split("\\.")[0]);
            if (property != null && property.isEntry()) {
                return property.getName();
            }
        }
        return null;
    }

    /** A field's value on a header/entry row pair: a basedata (or its "_id") gives its id. */
    private static Object resolve(MainEntityType type, DynamicObject[] row, String path) {
        path = path.trim().split("\\s+")[0];
        String head = path.split("\\.")[0];
        DynamicObject holder = row[0];
        if (type.getProperty(head) != null && type.getProperty(head).isEntry()) {
            holder = row[1];
            path = path.substring(head.length() + 1);
        }
        if (holder == null) {
            return null;
        }
        if (!path.contains(".")) {
            if (!holder.containsProperty(path) && path.endsWith("_id")) {
                path = path.substring(0, path.length() - 3);
            }
            Object value = holder.getRaw(path);
            if (value instanceof DynamicObjectCollection && "mulbasedata".equals(holder.getDynamicObjectType().getProperty(path).getType())) {
                List<Object> ids = new ArrayList<>();
                ((DynamicObjectCollection) value).forEach(r -> ids.add(r.getRaw("fbasedataid")));
                return ids;
            }
            return value;
        }
        Object value = holder.get(path);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /** Stores a data entity under its entity's table, giving it and its entry rows ids. */
    public synchronized void save(DynamicObject dataEntity) {
        if (dataEntity.getLong("id") == 0) {
            dataEntity.set("id", nextId());
        }
        for (DynamicProperty property : dataEntity.getDynamicObjectType().getProperties().values()) {
            if (property.isEntry()) {
                DynamicObjectCollection entryRows = dataEntity.getDynamicObjectCollection(property.getName());
                for (int i = 0; i < entryRows.size(); i++) {
                    if (entryRows.get(i).getLong("id") == 0) {
                        entryRows.get(i).set("id", nextId());
                    }
                    if (entryRows.get(i).getInt("seq") == 0) {
                        entryRows.get(i).set("seq", i + 1);
                    }
                }
            }
        }
        List<Map<String, Object>> table = table(dataEntity.getDynamicObjectType().getName());
        Map<String, Object> raw = raw(dataEntity);
        for (Map<String, Object> row : table) {
            if (QFilter.compareTo(row.get("id"), raw.get("id")) == 0) {
                row.putAll(raw);
                return;
            }
        }
        table.add(raw);
    }

    public synchronized void delete(String entity, QFilter[] filters) {
        Set<Object> ids = new LinkedHashSet<>();
        for (DynamicObject row : load(entity, filters)) {
            ids.add(row.getPkValue());
        }
        table(entity).removeIf(row -> ids.contains(row.get("id")));
    }

    private static DynamicObject typed(DynamicObjectType type, Map<String, Object> raw) {
        DynamicObject row = new DynamicObject(type);
        for (DynamicProperty property : type.getProperties().values()) {
            Object value = raw.get(property.getName());
            if (value != null && property.isEntry()) {
                for (Object entryRow : (List<?>) value) {
                    row.getDynamicObjectCollection(property.getName()).add(typed(property.getItemType(), (Map<String, Object>) entryRow));
                }
            } else if (raw.containsKey(property.getName())) {
                row.set(property.getName(), value);
            }
        }
        return row;
    }

    private static Map<String, Object> raw(DynamicObject row) {
        Map<String, Object> raw = new LinkedHashMap<>();
        for (DynamicProperty property : row.getDynamicObjectType().getProperties().values()) {
            Object value = row.getRaw(property.getName());
            if (value instanceof DynamicObjectCollection) {
                List<Object> items = new ArrayList<>();
                for (DynamicObject item : (DynamicObjectCollection) value) {
                    items.add(property.isEntry() ? raw(item) : item.getRaw("fbasedataid"));
                }
                value = items;
            }
            raw.put(property.getName(), value);
        }
        return raw;
    }
}
