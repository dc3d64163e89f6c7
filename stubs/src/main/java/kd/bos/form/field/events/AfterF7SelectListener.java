// Stand-in for the host platform's listener of a base-data field given the rows picked in its F7 list.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent e);
}
