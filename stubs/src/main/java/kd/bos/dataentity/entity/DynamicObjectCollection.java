// Stand-in for the host platform's collection of data entities (entry rows, query results).
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType type;
    private final List<DynamicObject> deleteRows = new ArrayList<>();

    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObjectCollection(DynamicObjectType type) {
        this.type = type;
    }

    /** The host's (type, parent) constructor, where a null parent gives an empty collection; else the rows. */
    public DynamicObjectCollection(DynamicObjectType type, Collection<DynamicObject> rows) {
        super(rows == null ? java.util.List.of() : rows);
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** Removes a row by position; the collection remembers it among its deleted rows. */
    @Override
    public DynamicObject remove(int index) {
        DynamicObject row = super.remove(index);
        deleteRows.add(row);
        return row;
    }

    /** The rows removed by position since the collection was made. */
    public List<DynamicObject> getDeleteRows() {
        return deleteRows;
    }

    /** A new row at the end; like every entry row it knows its 1-based position (seq). */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        row.getValues().put("seq", size());
        return row;
    }
}
