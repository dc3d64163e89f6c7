// Stand-in for the host platform's click on a hyperlink column of a list or grid: the column's field and the row.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String fieldName;
    private final int rowIndex;

    public HyperLinkClickEvent(Object source, String fieldName) {
        this(source, fieldName, -1);
    }

    /** A click on a hyperlink field of an entry grid's row (0-based). */
    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    /** The row of a grid's clicked cell, 0-based (a list's hyperlink: -1). */
    public int getRowIndex() {
        return rowIndex;
    }

    public String getFieldName() {
        return fieldName;
    }
}
