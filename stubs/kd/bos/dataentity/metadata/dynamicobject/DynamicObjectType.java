// Stand-in for the host platform's API (not part of the product): the type of a data entity,
// its properties by name in metadata order.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObjectType {
    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, DynamicProperty> getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }

    /** The entry property that holds a field of this name, looked up through every entry. */
    public DynamicProperty findEntryOf(String field) {
        for (DynamicProperty p : properties.values()) {
            if (p.isEntry() && p.getItemType().getProperty(field) != null) {
                return p;
            }
        }
        return null;
    }
}
