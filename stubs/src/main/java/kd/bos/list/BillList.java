// Stand-in for the host platform's bill list control: the rows selected on a list view. It takes item-click
// listeners too, as plug-ins register them on it for the list's toolbar items.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Toolbar;

public class BillList extends Toolbar {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void refreshData() {
        view.updateView();
    }

    public void clearSelection() {
        selectedRows.clear();
    }

    public void refresh() {
        view.updateView();
    }

    /** The key of the row with the focus: here the first selected row's, or null. */
    public Object getFocusRowPkId() {
        return selectedRows.isEmpty() ? null : selectedRows.get(0).getPrimaryKeyValue();
    }
}
