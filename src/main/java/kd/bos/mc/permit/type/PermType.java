package kd.bos.mc.permit.type;

import kd.bos.entity.tree.TreeNode;

/**
 * The MC permission items: the operations on clusters (codes "cluster…") and on tenants (codes "tenant…").
 */
public enum PermType {
    CLUSTER_VIEW("cluster_view", "查看"),
    CLUSTER_MODIFY("cluster_modify", "修改"),
    CLUSTER_DELETE("cluster_delete", "删除"),
    CLUSTER_DEPLOY("cluster_deploy", "发布"),
    CLUSTER_UPDATE("cluster_update", "升级"),
    CLUSTER_BROADCAST("cluster_broadcast", "消息广播"),
    TENANT_VIEW("tenant_view", "查看"),
    TENANT_MODIFY("tenant_modify", "修改"),
    TENANT_DELETE("tenant_delete", "删除");

    public static final String ROOT_NODE = "permit_root_node#";
    public static final String CLUSTER_NODE = "permit_cluster_node#";
    public static final String TENANT_NODE = "permit_tenant_node#";

    private final String code;
    private final String name;

    PermType(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    /**
     * A new tree of all permission items: the root, its cluster and tenant branches, and their operations.
     */
    public static TreeNode getTreeNodes() {
        TreeNode root = new TreeNode("", ROOT_NODE, "全部权限");
        TreeNode cluster = new TreeNode(ROOT_NODE, CLUSTER_NODE, "集群管理");
        TreeNode tenant = new TreeNode(ROOT_NODE, TENANT_NODE, "租户管理");
        root.addChild(cluster);
        root.addChild(tenant);
        for (PermType type : values()) {
            TreeNode parent = type.code.startsWith("cluster") ? cluster : tenant;
            parent.addChild(new TreeNode(parent.getId(), type.code, type.name));
        }
        return root;
    }
}
