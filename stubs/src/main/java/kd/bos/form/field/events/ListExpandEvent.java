// Stand-in for the host platform's expansion of a list row (0-based), which shows the row's sub-form.
package kd.bos.form.field.events;

import java.util.EventObject;

public class ListExpandEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final int rowIndex;

    public ListExpandEvent(Object source, int rowIndex) {
        super(source);
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
