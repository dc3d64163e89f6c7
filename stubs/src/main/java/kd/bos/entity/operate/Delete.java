// Stand-in for the host platform's delete operation of a list or form.
package kd.bos.entity.operate;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class Delete extends FormOperate {
    private final ListSelectedRow listFocusRow;

    public Delete(String operateKey, IFormView view, ListSelectedRow listFocusRow) {
        super(operateKey, "delete", view);
        this.listFocusRow = listFocusRow;
    }

    public ListSelectedRow getListFocusRow() {
        return listFocusRow;
    }
}
