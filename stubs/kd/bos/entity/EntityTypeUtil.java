// Stand-in for the host platform's API (not part of the product): the filter columns of an entity,
// one per field (a basedata by its name), entry fields captioned "<entry caption>.<caption>".
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityTypeUtil {
    public List<Map<String, Object>> getFilterColumns(MainEntityType type, boolean includeEntryKey) {
        List<Map<String, Object>> columns = new ArrayList<>();
        addColumns(columns, type, "");
        return columns;
    }

    private void addColumns(List<Map<String, Object>> columns, DynamicObjectType type, String captionPrefix) {
        for (DynamicProperty p : type.getProperties().values()) {
            if (p.isEntry()) {
                addColumns(columns, p.getItemType(), p.getCaption() + ".");
            } else if (!"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                Map<String, Object> column = new HashMap<>();
                column.put("fieldName", p.getName() + ("basedata".equals(p.getType()) ? ".name" : ""));
                column.put("fieldCaption", captionPrefix + p.getCaption());
                columns.add(column);
            }
        }
    }
}
