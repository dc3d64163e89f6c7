// Stand-in for the host platform's click on a hyperlink column of a list or grid: the column's field and the row.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String fieldName;

    public HyperLinkClickEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    /** The row of a grid's clicked cell (the runner clicks lists' hyperlinks only: 0). */
    public int getRowIndex() {
        return 0;
    }
}
