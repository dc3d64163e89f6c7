// Stand-in for the host platform's data model of a form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public interface IDataModel {
    Object getValue(String key);

    void setValue(String key, Object value);

    Object getValue(String key, int row);

    void setValue(String key, Object value, int row);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    int createNewEntryRow(String entryKey);

    /** Adds rows at the end of the entry; their indexes. */
    int[] batchCreateNewEntryRow(String entryKey, int rowCount);

    /** Inserts a new row at the index. */
    int createNewEntryRow(String entryKey, int row, DynamicObject rowData);

    void deleteEntryRow(String entryKey, int row);

    /** Inserts a new row at the index and makes it the entry's current row. */
    int insertEntryRow(String entryKey, int row);

    void setEntryCurrentRowIndex(String entryKey, int row);

    void deleteEntryData(String entryKey);

    void deleteEntryRows(String entryKey, int[] rows);

    void beginInit();

    void endInit();

    IDataEntityProperty getProperty(String key);

    DynamicObject getDataEntity();

    /** The data entity, with its entries loaded (they always are in the stand-in). */
    default DynamicObject getDataEntity(boolean includeEntry) {
        return getDataEntity();
    }

    /** A row of an entry, null when there is no such row. */
    default DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row < 0 || row >= rows.size() ? null : rows.get(row);
    }

    /** The row of an entry with the focus, -1 when none has it. */
    int getEntryCurrentRowIndex(String entryKey);

    DynamicObjectType getDataEntityType();

    void setDataChanged(boolean changed);

    boolean getDataChanged();

    /** Whether the model's data has been loaded (or made). */
    default boolean isDataLoaded() {
        return getDataEntity() != null;
    }

    /** Takes rows added to an entry's collection directly into the model's cache of it. */
    default void updateEntryCache(kd.bos.dataentity.entity.DynamicObjectCollection rows) {
    }
}
