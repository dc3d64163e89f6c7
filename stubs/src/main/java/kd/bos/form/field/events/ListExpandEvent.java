// Stand-in for the host platform's expansion of a list row: the row (0-based) and its key, whose sub-form is shown.
package kd.bos.form.field.events;

import java.util.EventObject;

public class ListExpandEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final int rowIndex;
    private final Object pkId;

    public ListExpandEvent(Object source, int rowIndex, Object pkId) {
        super(source);
        this.rowIndex = rowIndex;
        this.pkId = pkId;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getPkId() {
        return pkId;
    }
}
