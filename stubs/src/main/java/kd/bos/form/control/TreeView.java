// Stand-in for the host platform's tree view: its nodes and the nodes the user selected.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final Set<String> expanded = new HashSet<>();
    private final TreeState treeState = new TreeState();

    public static class TreeState {
        private final List<Map<String, Object>> selectedNodes = new ArrayList<>();

        public List<Map<String, Object>> getSelectedNodes() {
            return selectedNodes;
        }
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void deleteAllNodes() {
        nodes.clear();
        treeState.selectedNodes.clear();
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
    }
}
