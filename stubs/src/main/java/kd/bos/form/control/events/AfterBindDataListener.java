// Stand-in for the host platform's listener of a control bound to its data.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface AfterBindDataListener {
    void afterBindData(EventObject e);
}
