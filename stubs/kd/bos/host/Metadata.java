// Host stand-in (not part of the product): the metadata of a form or entity, read from
// metadata/<number>.json on the class path: name, stored table, fields and entries, controls,
// form plug-ins, operations and, for a list, its entity and filter columns.
package kd.bos.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

/**
 * Reads one JSON resource per form number on first use and keeps it in a process-wide cache. From
 * that JSON's fields and entries it builds an entity type in which the main object and every entry
 * row get an id property, and entry rows also get seq. A mulbasedata field gets a row type holding
 * one fbasedataid basedata reference. The getters read the same JSON on each call; section turns
 * an absent section into an empty object, so most of them give null or an empty list for an absent
 * key.
 */
public final class Metadata {
    private static final Map<String, Metadata> CACHE = new ConcurrentHashMap<>();
    private final String number;
    private final JSONObject json;
    private final MainEntityType type;

    private Metadata(String number, JSONObject json) {
        this.number = number;
        this.json = json;
        this.type = new MainEntityType(number, json.getString("name"));
        type.addProperty(new DynamicProperty("id", "long"));
        addFields(type, section(json, "fields"));
        for (Map.Entry<String, Object> entry : section(json, "entries").entrySet()) {
            JSONObject spec = (JSONObject) entry.getValue();
            DynamicObjectType rowType = new DynamicObjectType(entry.getKey());
            rowType.addProperty(new DynamicProperty("id", "long"));
            rowType.addProperty(new DynamicProperty("seq", "integer"));
            addFields(rowType, section(spec, "fields"));
            DynamicProperty property = new DynamicProperty(entry.getKey(), "entry");
            property.setCaption(spec.getOrDefault("caption", "单据体").toString());
            property.setItemType(rowType);
            type.addProperty(property);
        }
    }

    public static Metadata of(String number) {
        return CACHE.computeIfAbsent(number, Metadata::read);
    }

    private static Metadata read(String number) {
        try (InputStream in = Metadata.class.getResourceAsStream("/metadata/" + number + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no metadata for " + number);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return new Metadata(number, JSON.parseObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void addFields(DynamicObjectType owner, JSONObject fields) {
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            JSONObject spec = field.getValue() instanceof JSONObject ? (JSONObject) field.getValue() : new JSONObject();
            String kind = field.getValue() instanceof String ? (String) field.getValue() : spec.getString("type");
            DynamicProperty property = new DynamicProperty(field.getKey(), kind);
            property.setCaption(spec.getString("caption"));
            property.setRefEntity(spec.getString("entity"));
            property.setDefaultValue(spec.get("default"));
            if ("mulbasedata".equals(kind)) {
                DynamicObjectType rowType = new DynamicObjectType(field.getKey());
                DynamicProperty ref = new DynamicProperty("fbasedataid", "basedata");
                ref.setRefEntity(spec.getString("entity"));
                rowType.addProperty(ref);
                property.setItemType(rowType);
            }
            owner.addProperty(property);
        }
    }

    private static JSONObject section(JSONObject json, String key) {
        JSONObject section = json.getJSONObject(key);
        return section == null ? new JSONObject() : section;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return json.getString("name");
    }

    /** The stored rows: another entity's table where two numbers share one set of rows. */
    public String getTable() {
        return json.getString("table") != null ? json.getString("table") : number;
    }

    public MainEntityType getType() {
        return type;
    }

    public List<String> getPlugins() {
        return strings(json.getJSONArray("plugins"));
    }

    /** The kind of a control (button, tab, label, filtergrid, billlist, toolbar, linechart), or null. */
    public String getControlKind(String key) {
        Object control = section(json, "controls").get(key);
        return control instanceof JSONObject ? ((JSONObject) control).getString("type") : (String) control;
    }

    public List<String> getControlKeys() {
        return new ArrayList<>(section(json, "controls").keySet());
    }

    public List<String> getTabPages(String key) {
        return strings(section(json, "controls").getJSONObject(key).getJSONArray("pages"));
    }

    public boolean isCardEntry(String entry) {
        return section(json, "entries").getJSONObject(entry).getBooleanValue("card");
    }

    /** The kind of an operation (save, submit, delete, close, donothing), or null if the form has none. */
    public String getOperationKind(String key) {
        Object operation = section(json, "operations").get(key);
        return operation instanceof JSONObject ? ((JSONObject) operation).getString("kind") : (String) operation;
    }

    public List<String> getOperationPlugins(String key) {
        Object operation = section(json, "operations").get(key);
        return operation instanceof JSONObject ? strings(((JSONObject) operation).getJSONArray("plugins")) : new ArrayList<>();
    }

    /** A list form's entity, columns and common filter columns; null for other forms. */
    public JSONObject getList() {
        return json.getJSONObject("list");
    }

    private static List<String> strings(List<Object> values) {
        List<String> result = new ArrayList<>();
        if (values != null) {
            values.forEach(v -> result.add(v.toString()));
        }
        return result;
    }
}
