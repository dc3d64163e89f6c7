// Stand-in for the host platform's bound row of a grid: its data entity and its index (from 0).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public class RowDataEntity {
    private final DynamicObject dataEntity;
    private final int rowIndex;

    public RowDataEntity(DynamicObject dataEntity) {
        this(dataEntity, -1);
    }

    /** A bound row of an entry grid, at its 0-based position. */
    public RowDataEntity(DynamicObject dataEntity, int rowIndex) {
        this.dataEntity = dataEntity;
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
