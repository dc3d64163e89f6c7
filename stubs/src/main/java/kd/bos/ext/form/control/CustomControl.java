// Stand-in for the host platform's custom control: data sent to its script on the client, which the runner prints
// and keeps.
package kd.bos.ext.form.control;

import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class CustomControl extends Control {
    private Map<String, Object> data;

    public void setData(Map<String, Object> data) {
        this.data = data;
        ((FormView) view).print("[custom] " + key + " " + data);
    }

    public Map<String, Object> getData() {
        return data;
    }
}
