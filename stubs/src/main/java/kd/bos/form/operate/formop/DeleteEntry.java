// Stand-in for the host platform's operation deleting the selected entry rows.
package kd.bos.form.operate.formop;

import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class DeleteEntry extends FormOperate {
    public DeleteEntry(String operateKey, IFormView view) {
        super(operateKey, "deleteentry", view);
    }
}
