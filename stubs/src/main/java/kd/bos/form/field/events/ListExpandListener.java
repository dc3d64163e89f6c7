// Stand-in for the host platform's listener of a list row being expanded (the runner expands none).
package kd.bos.form.field.events;

public interface ListExpandListener {
    void expandClick(ListExpandEvent event);
}
