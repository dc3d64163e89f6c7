// Stand-in for the host platform's event of a list row being expanded: the list and the row's key.
package kd.bos.form.field.events;

import java.util.EventObject;

public class ListExpandEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Object pkId;

    public ListExpandEvent(Object source, Object pkId) {
        super(source);
        this.pkId = pkId;
    }

    public Object getPkId() {
        return pkId;
    }
}
