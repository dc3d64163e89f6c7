// Stand-in for the host platform's metadata of a flex panel: the metadata of the controls it holds, from which it
// builds the panel control (a container of the controls built from its items).
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp {
    private final List<ControlAp> items = new ArrayList<>();

    public List<ControlAp> getItems() {
        return items;
    }

    public void setGrow(int grow) {
    }

    public void setShrink(int shrink) {
    }

    public void setOverflow(String overflow) {
    }

    public Control createControl() {
        Container panel = new Container();
        panel.setKey(getKey());
        List<Control> children = new ArrayList<>();
        for (ControlAp item : items) {
            if (item instanceof FlexPanelAp) {
                children.add(((FlexPanelAp) item).createControl());
            } else {
                Control child = new Control();
                child.setKey(item.getKey());
                children.add(child);
            }
        }
        panel.addControls(children);
        return panel;
    }
}
