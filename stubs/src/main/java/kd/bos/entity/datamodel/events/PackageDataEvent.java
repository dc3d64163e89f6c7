// Stand-in for the host platform's event packaging one cell of a list row for the client: its column (the source),
// the column's key, the row, and the value the cell shows, which a plug-in may replace.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.list.column.TextColumnDesc;

public class PackageDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient DynamicObject rowData;
    private transient Object formatValue;

    public PackageDataEvent(TextColumnDesc column, DynamicObject rowData) {
        super(column);
        this.rowData = rowData;
        this.formatValue = rowData.get(column.getKey());
    }

    /** A cell of a grid's row whose column is the source (an operation column: the items of its cell). */
    public PackageDataEvent(Object column, DynamicObject rowData, Object formatValue) {
        super(column);
        this.rowData = rowData;
        this.formatValue = formatValue;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public String getColKey() {
        return ((TextColumnDesc) getSource()).getKey();
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }
}
