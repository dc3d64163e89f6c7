// Stand-in for the host platform's tree menu: its nodes and click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeMenuNode;
import kd.bos.form.control.events.TreeMenuClickListener;

public class TreeMenu extends Control {
    private final List<TreeMenuNode> nodes = new ArrayList<>();
    private final List<TreeMenuClickListener> listeners = new ArrayList<>();

    public void addNodes(List<TreeMenuNode> nodes) {
        this.nodes.addAll(nodes);
    }

    public List<TreeMenuNode> getNodes() {
        return nodes;
    }

    public void addTreeMenuClickListener(TreeMenuClickListener listener) {
        listeners.add(listener);
    }

    public List<TreeMenuClickListener> getTreeMenuClickListeners() {
        return listeners;
    }
}
