// Stand-in for the host platform's operation adding an entry row.
package kd.bos.form.operate.formop;

import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class NewEntry extends FormOperate {
    public NewEntry(String operateKey, IFormView view) {
        super(operateKey, "newentry", view);
    }
}
