// Stand-in for the host platform's API (not part of the product): the data of an open form, held
// in one data entity. A value set outside beginInit/endInit that really changes is reported to
// the form through propertyChanged.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/**
 * Wraps one data entity and routes each read and write by field name: a header field is used on
 * the header unless a row is given and an entry also holds it, and otherwise the given entry row
 * is used, row 0 when none is given. setValue compares the stored value before and after
 * conversion, decimals by compareTo, entities by id and collections by their text. It passes a
 * propertyChanged event to the subclass only when the two differ and no beginInit is open;
 * beginInit and endInit nest through a counter. The current row of each entry is kept in a map
 * that defaults to 0.
 */
public abstract class AbstractFormDataModel implements IDataModel {
    private DynamicObject dataEntity;
    private int initLevel;
    private final Map<String, Integer> currentRows = new HashMap<>();

    protected AbstractFormDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    /** Hands a real change to the form's plug-ins. */
    protected abstract void propertyChanged(PropertyChangedArgs args);

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        return holder(key, row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    /** A value set on a row goes to the entry that holds the field; without a row, to the header. */
    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject target = holder(key, row);
        Object old = target.get(key);
        target.set(key, value);
        Object now = target.get(key);
        if (initLevel == 0 && !same(old, now)) {
            DynamicProperty property = target.getDynamicObjectType().getProperty(key);
            propertyChanged(new PropertyChangedArgs(property, new ChangeData[]{new ChangeData(target, Math.max(row, 0), old, now)}));
        }
    }

    /** The entry row that holds the field when a row is given, else the header, else entry row 0. */
    private DynamicObject holder(String key, int row) {
        DynamicProperty entry = dataEntity.getDynamicObjectType().findEntryOf(key);
        if (dataEntity.containsProperty(key) && (row < 0 || entry == null)) {
            return dataEntity;
        }
        if (entry == null) {
            throw new IllegalArgumentException("no field '" + key + "' on " + dataEntity.getDynamicObjectType().getName());
        }
        return getEntryRowEntity(entry.getName(), Math.max(row, 0));
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof DynamicObjectCollection && b instanceof DynamicObjectCollection) {
            return a.toString().equals(b.toString());
        }
        return Objects.equals(a, b);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return dataEntity.getDynamicObjectCollection(entry);
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        return getEntryEntity(entry).get(row);
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        return currentRows.getOrDefault(entry, 0);
    }

    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    @Override
    public int createNewEntryRow(String entry) {
        getEntryEntity(entry).addNew();
        return getEntryRowCount(entry) - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entry);
        }
        return rows;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, TableValueSetter values) {
        int[] rows = batchCreateNewEntryRow(entry, values.getCount());
        for (int i = 0; i < rows.length; i++) {
            DynamicObject row = getEntryRowEntity(entry, rows[i]);
            for (int f = 0; f < values.getFields().size(); f++) {
                row.set(values.getFields().get(f), values.getValue(f, i));
            }
        }
        return rows;
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
    }

    @Override
    public void deleteEntryRow(String entry, int row) {
        getEntryEntity(entry).remove(row);
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel--;
    }
}
