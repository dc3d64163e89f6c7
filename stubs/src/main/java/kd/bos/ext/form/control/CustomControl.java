// Stand-in for the host platform's custom control: data sent to its script on the client, which the runner prints.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class CustomControl extends Control {
    public void setData(Object data) {
        ((FormView) view).print("[custom] " + key + " " + data);
    }
}
