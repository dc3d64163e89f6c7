// Stand-in for the host platform's tree menu click listener.
package kd.bos.form.control.events;

public interface TreeMenuClickListener {
    default void treeMenuClick(TreeNodeEvent evt) {
    }

    default void treeMenuDoubleClick(TreeNodeEvent evt) {
    }
}
