package kd.bos.mc.permit;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.mc.permit.type.PermType;

/**
 * The permissions chosen for a user on the assignment page: their codes are kept in the page cache
 * ("userChosenTreeId#" + userId, a JSON list of strings) and shown in the tree of granted permissions.
 */
public class PermTreeUtil {
    private final String cacheKey;
    private final IPageCache pageCache;
    private final TreeView chosenTree;

    public PermTreeUtil(String userId, IPageCache pageCache, TreeView chosenTree) {
        this.cacheKey = "userChosenTreeId#" + userId;
        this.pageCache = pageCache;
        this.chosenTree = chosenTree;
    }

    public void initCurrPermNodes(List<String> nodeIds) {
        show(new HashSet<>(nodeIds));
    }

    /**
     * Adds the selected nodes of the assignment tree; a branch brings all its operations.
     */
    public void addPerm(List<Map<String, Object>> selectedNodes) {
        Set<String> codes = getChosen();
        codes.addAll(codesUnder(selectedNodes));
        show(codes);
    }

    /**
     * Removes the nodes selected in the tree of granted permissions.
     */
    public void removePerm() {
        Set<String> codes = getChosen();
        codes.removeAll(codesUnder(chosenTree.getTreeState().getSelectedNodes()));
        show(codes);
    }

    public void removeTenantTreeNode() {
        Set<String> codes = getChosen();
        codes.removeIf(code -> code.startsWith("tenant"));
        show(codes);
    }

    public void removeAllChosenNodes() {
        show(new HashSet<>());
    }

    private Set<String> getChosen() {
        String json = pageCache.get(cacheKey);
        return json == null ? new HashSet<>() : new HashSet<>(SerializationUtils.fromJsonString(json, List.class));
    }

    private static Set<String> codesUnder(List<Map<String, Object>> nodes) {
        Set<String> ids = nodes.stream().map(n -> String.valueOf(n.get("id"))).collect(Collectors.toSet());
        Set<String> codes = new HashSet<>();
        collectCodes(PermType.getTreeNodes(), ids, false, codes);
        return codes;
    }

    private static void collectCodes(TreeNode node, Set<String> ids, boolean selected, Set<String> codes) {
        boolean in = selected || ids.contains(node.getId());
        if (node.getChildren().isEmpty() && in) {
            codes.add(node.getId());
        }
        node.getChildren().forEach(child -> collectCodes(child, ids, in, codes));
    }

    /**
     * Keeps the codes, in the order of PermType, and shows them as a tree without empty branches.
     */
    private void show(Collection<String> codes) {
        List<String> chosen = Arrays.stream(PermType.values()).map(PermType::getCode).filter(codes::contains)
            .collect(Collectors.toList());
        pageCache.put(cacheKey, SerializationUtils.toJsonString(chosen));
        TreeNode root = PermType.getTreeNodes();
        root.getChildren().forEach(branch -> branch.getChildren().removeIf(n -> !chosen.contains(n.getId())));
        root.getChildren().removeIf(branch -> branch.getChildren().isEmpty());
        chosenTree.deleteAllNodes();
        if (!chosen.isEmpty()) {
            chosenTree.addNode(root);
            chosenTree.expand(root.getId());
            root.getChildren().forEach(branch -> chosenTree.expand(branch.getId()));
        }
    }
}
