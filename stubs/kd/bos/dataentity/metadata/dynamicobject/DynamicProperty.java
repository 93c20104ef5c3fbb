// Stand-in for the host platform's API (not part of the product): one typed field of an entity,
// read from the metadata files (type, caption, default, referenced entity, entry row type).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String type;
    private String caption;
    private Object defaultValue;
    private String refEntity;
    private DynamicObjectType itemType;

    public DynamicProperty(String name, String type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    /** text, decimal, integer, long, date, boolean, combo, basedata, mulbasedata, largetext, entry, any */
    public String getType() {
        return type;
    }

    public String getCaption() {
        return caption == null ? name : caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public void setRefEntity(String refEntity) {
        this.refEntity = refEntity;
    }

    /** The row type of an entry property. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public boolean isEntry() {
        return "entry".equals(type);
    }

    /** Sets the value without any change event. */
    public void setValueFast(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }
}
