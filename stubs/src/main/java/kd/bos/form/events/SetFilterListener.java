// Stand-in for the host platform's listener adding filters to a list control's query.
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
