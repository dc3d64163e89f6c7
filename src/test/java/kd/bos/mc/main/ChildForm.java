package kd.bos.mc.main;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.runner.Host;

/**
 * Opens a dialog from the current view, as the page that uses it does, and keeps what the dialog returns.
 */
public class ChildForm extends AbstractFormPlugin {
    public Object returned;

    public static ChildForm open(Host host, String formId, Map<String, Object> params) {
        ChildForm parent = new ChildForm();
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(formId);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        params.forEach(fsp::setCustomParam);
        fsp.setCloseCallBack(new CloseCallBack(parent, "child"));
        host.current().showForm(fsp);
        return parent;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        returned = e.getReturnData();
    }
}
