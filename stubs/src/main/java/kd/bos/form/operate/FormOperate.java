// Stand-in for the host platform's form operation: the operation key on a view.
package kd.bos.form.operate;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.list.IListView;

public class FormOperate {
    private final String operateKey;
    private final String type;
    private final IFormView view;
    private final ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();

    public FormOperate(String operateKey, String type, IFormView view) {
        this.operateKey = operateKey;
        this.type = type;
        this.view = view;
        if (view instanceof IListView) {
            listSelectedData.addAll(view.<BillList>getControl("billlistap").getSelectedRows());
        }
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getType() {
        return type;
    }

    /** The rows selected on the list the operation runs on, as they were when it started. */
    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    /** The list row with the focus when the operation started: here the first selected row, or null. */
    public ListSelectedRow getListFocusRow() {
        return listSelectedData.isEmpty() ? null : listSelectedData.get(0);
    }

    public IFormView getView() {
        return view;
    }
}
