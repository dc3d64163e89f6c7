// Stand-in for the host platform's tree view: its nodes, the nodes the user selected, the focused node and its
// node click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final Set<String> expanded = new HashSet<>();
    private final TreeState treeState = new TreeState();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private TreeNode focused;

    public class TreeState {
        private final List<Map<String, Object>> selectedNodes = new ArrayList<>();

        public List<Map<String, Object>> getSelectedNodes() {
            return selectedNodes;
        }

        public String getFocusNodeId() {
            return focused == null ? null : focused.getId();
        }
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    /** Adds a node under its parent where the tree shows it, else at the top. */
    public void addNode(TreeNode node) {
        TreeNode parent = find(nodes, node.getParentid());
        if (parent != null) {
            parent.addChild(node);
        } else {
            nodes.add(node);
        }
    }

    /** Adds nodes under their parents, as the client's tree does; a node the tree already shows is left as it is. */
    public void addNodes(List<TreeNode> added) {
        for (TreeNode node : added) {
            if (find(nodes, node.getId()) != null) {
                continue;
            }
            TreeNode parent = find(nodes, node.getParentid());
            if (parent != null) {
                parent.addChild(node);
            } else {
                nodes.add(node);
            }
        }
    }

    private static TreeNode find(List<TreeNode> nodes, String id) {
        for (TreeNode node : nodes) {
            TreeNode found = id != null && id.equals(node.getId()) ? node : find(node.getChildren(), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void deleteAllNodes() {
        nodes.clear();
        treeState.selectedNodes.clear();
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    public void focusNode(TreeNode node) {
        focused = node;
    }

    public TreeNode getFocusNode() {
        return focused;
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    /** Clicks a node: it takes the focus, then its listeners hear of it. */
    public void treeNodeClick(String parentId, String nodeId) {
        focused = find(nodes, nodeId);
        TreeNodeEvent event = new TreeNodeEvent(this, parentId == null ? "" : parentId, nodeId);
        new ArrayList<>(clickListeners).forEach(l -> l.treeNodeClick(event));
    }
}
