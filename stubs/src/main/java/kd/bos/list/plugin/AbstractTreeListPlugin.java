// Stand-in for the host platform's base tree list plug-in: it hears the clicks on the list's tree.
package kd.bos.list.plugin;

import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.ITreeListView;
import kd.bos.list.ITreeModel;
import kd.bos.mvc.list.ListView;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
    public ITreeListView getTreeListView() {
        return ((ListView) getView()).getTreeListView();
    }

    public ITreeModel getTreeModel() {
        return getTreeListView().getTreeModel();
    }

    /** A node of the list's tree was clicked; the list then reads its rows again. */
    public void treeNodeClick(TreeNodeEvent e) {
    }
}
