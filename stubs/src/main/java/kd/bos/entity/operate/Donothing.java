// Stand-in for the host platform's operation that only raises the operation events.
package kd.bos.entity.operate;

import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
    public Donothing(String operateKey, IFormView view) {
        super(operateKey, "donothing", view);
    }
}
