// Stand-in for the host platform's combo field property: the items its metadata gives it.
package kd.bos.entity.property;

import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp {
    private final String name;
    private final List<ValueMapItem> comboItems;

    public ComboProp(String name, List<ValueMapItem> comboItems) {
        this.name = name;
        this.comboItems = comboItems;
    }

    public String getName() {
        return name;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
