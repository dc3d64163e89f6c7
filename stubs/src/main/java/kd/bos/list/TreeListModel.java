// Stand-in for the host platform's model of the tree beside a tree list: its root node and the node last clicked.
package kd.bos.list;

import kd.bos.entity.tree.TreeNode;

public class TreeListModel {
    private TreeNode root;
    private Object currentNodeId;

    public TreeNode getRoot() {
        return root;
    }

    public void setRoot(TreeNode root) {
        this.root = root;
    }

    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }
}
