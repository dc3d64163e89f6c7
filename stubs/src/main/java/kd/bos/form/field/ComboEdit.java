// Stand-in for the host platform's combo field editor: the items it offers.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.property.ComboProp;
import kd.bos.mvc.form.FormView;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    /** The field's property, with the items the form's metadata gives it ("combos"). */
    public ComboProp getProperty() {
        return new ComboProp(key, ((FormView) view).getMeta().getComboItems(key));
    }
}
