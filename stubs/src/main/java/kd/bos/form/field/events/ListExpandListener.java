// Stand-in for the host platform's listener of list row expansions.
package kd.bos.form.field.events;

public interface ListExpandListener {
    void expandClick(ListExpandEvent e);
}
