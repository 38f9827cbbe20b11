/*
 * Part of the platform stand-in: the form model that the host gives a form, over one record of the
 * form's entity. A reference set by id holds the referenced record (0 or null clears it); a value
 * set with a row index goes to that row of the entry holding the field.
 */
package kd.bos.entity.datamodel;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Store;

public class DataModel implements IDataModel {
    private final DynamicObject dataEntity;
    private boolean initializing;

    public DataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    /** a model over a new, empty record of the entity */
    public DataModel(String entityNumber) {
        this(BusinessDataServiceHelper.newDynamicObject(entityNumber));
    }

    /** the record under the model */
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType) dataEntity.getDataEntityType();
    }

    public boolean isInitializing() {
        return initializing;
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        set(dataEntity, key, value);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        String entry = entryOf(dataEntity.getDynamicObjectType(), key);
        if (entry == null) {
            throw new IllegalArgumentException("no entry of " + getDataEntityType().getName() + " holds " + key);
        }
        set(getEntryRowEntity(entry, rowIndex), key, value);
    }

    private static String entryOf(DynamicObjectType type, String key) {
        for (DynamicProperty p : type.getProperties()) {
            if (p.getKind() == DynamicProperty.Kind.ENTRY && p.getItemType().getProperties().containsKey(key)) {
                return p.getName();
            }
        }
        return null;
    }

    private static void set(DynamicObject obj, String key, Object value) {
        DynamicProperty p = obj.getDynamicObjectType().getProperty(key);
        if (p != null && p.getKind() == DynamicProperty.Kind.REF && !(value instanceof DynamicObject)) {
            boolean empty = value == null || "0".equals(value.toString()) || value.toString().trim().isEmpty();
            value = empty ? null : load(Store.targetType(p), value);
        }
        obj.set(key, value);
    }

    private static DynamicObject load(DynamicObjectType target, Object id) {
        if (target instanceof MainEntityType) {
            return BusinessDataServiceHelper.loadSingle(id, target.getName());
        }
        DynamicObject row = new DynamicObject(target);
        row.set("id", id);
        Store.loadReferences(row);
        return row;
    }

    /**
     * In this stub beginInit and endInit only set the flag that isInitializing reports, and no
     * setValue here raises change events at all. On the platform, setValue raises property-changed
     * events to form plug-ins, and a beginInit/endInit pair holds those events back, so plug-in
     * logic that leans on them cannot be tested through this model.
     */
    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        return rows.size() - 1;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
    }
}
