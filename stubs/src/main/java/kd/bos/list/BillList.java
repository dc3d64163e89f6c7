// Stand-in for the host platform's bill list control: the rows selected on a list view, the focused row, the rows of its
// page and the styles of their cells. It takes item-click listeners too, as plug-ins register them on it for the list's
// toolbar items.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.Toolbar;
import kd.bos.mvc.list.ListView;

public class BillList extends Toolbar {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private Object focusRowPkId;
    private final List<CellStyle> cellStyles = new ArrayList<>();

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

    /** The id of the row last selected (the one a click on a hyperlink column works on), or null. */
    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    public void setFocusRowPkId(Object focusRowPkId) {
        this.focusRowPkId = focusRowPkId;
    }

    /** Every row of the list's current page. */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return ((ListView) view).getCurrentRows();
    }

    public void setCellStyle(List<CellStyle> styles) {
        cellStyles.addAll(styles);
    }

    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }
}
