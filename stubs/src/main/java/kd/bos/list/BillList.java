// Stand-in for the host platform's bill list control: the rows selected on a list view. It takes item-click
// listeners too, as plug-ins register them on it for the list's toolbar items, and knows the focused row.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Toolbar;

public class BillList extends Toolbar {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private Object focusRowPkId;

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void refreshData() {
        view.updateView();
    }

    public void clearSelection() {
        selectedRows.clear();
    }

    /** The id of the row last selected (the one a click on a hyperlink column works on), or null. */
    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    public void setFocusRowPkId(Object focusRowPkId) {
        this.focusRowPkId = focusRowPkId;
    }
}
