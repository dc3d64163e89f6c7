// Stand-in for the host platform's form operation: the operation key on a view.
package kd.bos.form.operate;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.list.IListView;

public class FormOperate {
    private final String operateKey;
    private final String type;
    private final IFormView view;

    public FormOperate(String operateKey, String type, IFormView view) {
        this.operateKey = operateKey;
        this.type = type;
        this.view = view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getType() {
        return type;
    }

    /** The rows selected on the list the operation runs on. */
    public ListSelectedRowCollection getListSelectedData() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        if (view instanceof IListView) {
            rows.addAll(view.<BillList>getControl("billlistap").getSelectedRows());
        }
        return rows;
    }

    public IFormView getView() {
        return view;
    }
}
