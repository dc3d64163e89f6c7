// Stand-in for the host platform's tree menu node.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeMenuNode {
    private final String parentId;
    private final String id;
    private final String text;
    private final List<TreeMenuNode> children = new ArrayList<>();

    /**
     * Both image urls are ignored here, while the platform's node keeps them.
     */
    public TreeMenuNode(String parentId, String id, String text, String imageUrl, String selectedImageUrl) {
        this.parentId = parentId;
        this.id = id;
        this.text = text;
    }

    public String getParentId() {
        return parentId;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public List<TreeMenuNode> getChildren() {
        return children;
    }

    public void addChildren(List<TreeMenuNode> nodes) {
        children.addAll(nodes);
    }
}
