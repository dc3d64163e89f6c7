// Stand-in for the host platform's listener of changes of a list's selected rows.
package kd.bos.form.control.events;

public interface SelectRowsEventListener {
    void selectRowsChange(SelectRowsEvent e);
}
