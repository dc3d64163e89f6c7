// Stand-in for the host platform's event packaging one cell of a list row: its column (the source), the row, and
// the text a plug-in gives it to show instead of the value.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient DynamicObject rowData;
    private transient Object formatValue;

    public PackageDataEvent(Object column, DynamicObject rowData) {
        super(column);
        this.rowData = rowData;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }
}
