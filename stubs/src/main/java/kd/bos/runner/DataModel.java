// Host stand-in: the data model of a view, holding its data entity and its entry rows; a changed value fires the
// view's propertyChanged. An entry field set without a row goes to the entry's current row (the one last added,
// inserted or selected), else to its last row.
package kd.bos.runner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class DataModel implements IDataModel {
    private final FormMeta meta;
    private final Consumer<PropertyChangedArgs> listener;
    private DynamicObject dataEntity;
    private boolean dataChanged;
    private int initDepth;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public DataModel(FormMeta meta, DynamicObject dataEntity, Consumer<PropertyChangedArgs> listener) {
        this.meta = meta;
        this.dataEntity = dataEntity;
        this.listener = listener;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        return target(key, row).get(key);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject target = target(key, row);
        if (value instanceof String && target.getDataEntityType() != null
            && target.getDataEntityType().getEntries().containsKey(key.toLowerCase())) {
            // ids typed into a multi-basedata field, separated by commas
            value = Arrays.stream(((String) value).split(",")).filter(id -> !id.isBlank()).toList();
        }
        Object old = target.get(key);
        // taken before the change: a multi-basedata field changes its own rows
        String before = String.valueOf(old);
        target.set(key, value);
        dataChanged = true;
        Object now = target.get(key);
        if (initDepth == 0 && listener != null && !Objects.equals(before, String.valueOf(now))) {
            listener.accept(new PropertyChangedArgs(getProperty(key), new ChangeData[] {new ChangeData(row, old, now, target)}));
        }
    }

    /**
     * The header, or the entry row holding the field (without a row, the entry's last row); a multi-basedata field of
     * an entry (an entry of the entry) is held by the entry's row too.
     */
    private DynamicObject target(String key, int row) {
        DynamicObjectType type = dataEntity.getDataEntityType();
        if (type != null && (row >= 0 || type.getFieldType(key) == null)) {
            for (String entry : type.getEntries().keySet()) {
                DynamicObjectType entryType = type.getEntries().get(entry);
                if (entryType.hasField(key) || entryType.getEntries().containsKey(key.toLowerCase())) {
                    DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entry);
                    int current = currentRows.getOrDefault(entry, -1);
                    if (row < 0 && current >= 0 && current < rows.size()) {
                        row = current;
                    }
                    return row < 0 && rows.isEmpty() ? dataEntity : rows.get(row >= 0 ? row : rows.size() - 1);
                }
            }
        }
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return dataEntity.getDataEntityType();
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return insertEntryRow(entryKey, getEntryEntity(entryKey).size());
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    /** A new row starts with the defaults the metadata gives the entry's fields. */
    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject added = new DynamicObject(rows.getDynamicObjectType());
        meta.getEntryDefaults(entryKey).forEach(added::set);
        rows.add(row, added);
        renumber(rows);
        currentRows.put(entryKey, row);
        return row;
    }

    /** An entry row's seq is its 1-based position. */
    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).getValues().put("seq", i + 1);
        }
    }

    /** A new row at the index (the data given is not taken over); the entry's current row stays the one it was. */
    @Override
    public int createNewEntryRow(String entryKey, int row, DynamicObject rowData) {
        int current = getEntryCurrentRowIndex(entryKey);
        insertEntryRow(entryKey, row);
        currentRows.put(entryKey, current >= row ? current + 1 : current);
        return row;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, -1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        Arrays.stream(rows).boxed().sorted((a, b) -> b - a).forEach(i -> entry.remove((int) i));
        renumber(entry);
        currentRows.remove(entryKey);
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth--;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return new DynamicProperty(key, new LocaleString(meta.getLabel(key)));
    }
}
