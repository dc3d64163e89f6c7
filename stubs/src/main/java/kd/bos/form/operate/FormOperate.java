// Stand-in for the host platform's form operation: the operation key on a view.
package kd.bos.form.operate;

import kd.bos.form.IFormView;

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

    public IFormView getView() {
        return view;
    }
}
