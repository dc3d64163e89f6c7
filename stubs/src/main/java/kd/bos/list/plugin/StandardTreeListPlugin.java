// Stand-in for the host platform's base plug-in of a list with a tree beside it (tree view "treeview"). As the list
// initializes, the plug-in builds the tree (initializeTree) and the view shows its root. A click on a node makes it
// the tree model's current node and opens it: the plug-in gives its children (refreshNode), which the view shows
// under it.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.TreeListModel;

public abstract class StandardTreeListPlugin extends AbstractListPlugin implements TreeNodeClickListener {
    private static final String TREE_VIEW = "treeview";
    private final TreeListModel treeModel = new TreeListModel();

    public TreeListModel getTreeModel() {
        return treeModel;
    }

    @Override
    public void initialize() {
        super.initialize();
        initializeTree(new EventObject(getView()));
        TreeView tree = getControl(TREE_VIEW);
        tree.deleteAllNodes();
        if (treeModel.getRoot() != null) {
            tree.addNode(treeModel.getRoot());
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView tree = getControl(TREE_VIEW);
        tree.addTreeNodeClickListener(this);
    }

    public void initializeTree(EventObject e) {
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        treeModel.setCurrentNodeId(e.getNodeId());
        TreeNode node = treeModel.getRoot().getTreeNode(String.valueOf(e.getNodeId()), Integer.MAX_VALUE);
        RefreshNodeEvent refresh = new RefreshNodeEvent(e.getSource(), e.getNodeId());
        refreshNode(refresh);
        node.setChildren(refresh.getChildNodes());
        node.setIsOpened(true);
        ((TreeView) getControl(TREE_VIEW)).focusNode(node);
    }

    public void refreshNode(RefreshNodeEvent e) {
    }
}
