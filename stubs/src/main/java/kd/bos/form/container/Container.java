// Stand-in for the host platform's container control: the controls it holds, to which a plug-in may add controls
// built at run time.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {
    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }

    public void addControls(List<Control> controls) {
        items.addAll(controls);
    }
}
