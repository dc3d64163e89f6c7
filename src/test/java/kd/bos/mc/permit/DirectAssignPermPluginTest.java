/*
 * Tests the permission assignment form, which grants a user clusters, tenants and tree operations
 * and stores them through PermissionService. Clusters and tenants are seeded directly in the
 * store, and the form is opened with the user's id. Clusters and tenants are picked through their
 * selectors, then operations are moved from treeviewap into the granted tree treeviewap1 with
 * btnadd. Checks read the last printed line, the form's entry rows, the granted tree and, after a
 * save, the lists PermissionService loads.
 */
package kd.bos.mc.permit;

import static kd.bos.mc.HostSupport.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeMenu;
import kd.bos.form.control.TreeView;
import kd.bos.mc.HostSupport;
import kd.bos.runner.Host;
import kd.bos.runner.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class DirectAssignPermPluginTest {

    private static long cluster(String number, long greenId) {
        // Saves an enabled environment record. A nonzero greenId sets bgcluster true and
        // greencluster to that id, while 0 gives false and null. Returns the saved record's id.
        DynamicObject env = BusinessDataServiceHelper.newDynamicObject("mc_environment_entity");
        env.set("number", number);
        env.set("name", "cluster " + number);
        env.set("enable", "1");
        env.set("bgcluster", greenId != 0L);
        env.set("greencluster", greenId == 0L ? null : greenId);
        Store.save(env);
        return env.getLong("id");
    }

    private static long tenant(String number, long clusterId) {
        // Saves a tenant whose cluster field holds the given cluster id, and returns the tenant's
        // id.
        DynamicObject tenant = BusinessDataServiceHelper.newDynamicObject("mc_tenants");
        tenant.set("billno", number);
        tenant.set("name", "tenant " + number);
        tenant.set("cluster", clusterId);
        Store.save(tenant);
        return tenant.getLong("id");
    }

    private static String last(Host host) {
        List<String> output = host.getOutput();
        // Returns the newest output line. An empty output list makes get throw, so call this only
        // after a step that prints.
        return output.get(output.size() - 1);
    }

    /** The operations shown in the tree of granted permissions. */
    private static List<String> chosen(Host host) {
        TreeView tree = host.current().getControl("treeviewap1");
        // Collects the ids of nodes exactly two levels below each root, in tree order. Nodes at
        // other depths are ignored.
        return tree.getNodes().stream().flatMap(root -> root.getChildren().stream())
            .flatMap(branch -> branch.getChildren().stream()).map(TreeNode::getId).collect(Collectors.toList());
    }

    private static void openWithCluster(Host host, long userId) {
        // Opens the form for the user and picks cluster c1 through the cluster selector, so c1
        // must already be saved.
        host.step("open mc_assign_permit userId=" + userId);
        host.step("click showclusterf7");
        host.step("select c1");
        host.step("click btnok");
    }

    private static void grant(Host host, String node) {
        host.step("tree treeviewap " + node);
        host.step("click btnadd");
    }

    private static boolean saveRefused(Host host, long userId) {
        host.step("click btnsave");
        // Counts as refused only if the save printed a tip and PermissionService still holds no
        // cluster grant for the user.
        return last(host).startsWith("[tip]") && PermissionService.loadCusterPerm(userId).isEmpty();
    }

    @Test
    void adminAssignsClustersTenantsAndOperationsThenUserSeesMenu() {
        Host host = HostSupport.start();
        long userId = HostSupport.addUser("u1", "1", null, false).getLong("id");
        long c1 = cluster("c1", 0L);
        cluster("c2", 0L);
        long t1 = tenant("t1", c1);
        openWithCluster(host, userId);
        host.step("click showtenantf7");
        host.step("select t1");
        host.step("click btnok");
        // Granting the node ending in "#" adds a whole group: all six cluster operations, as the
        // reopened tree shows.
        grant(host, "permit_cluster_node#");
        grant(host, "tenant_view");
        host.step("click btnsave");
        assertTrue(last(host).startsWith("[success]"));
        assertEquals(List.of(c1), PermissionService.loadCusterPerm(userId));
        assertEquals(List.of(t1), PermissionService.loadTenantPerm(userId));

        host.step("close");
        host.step("open mc_assign_permit userId=" + userId);
        // Reopening loads the saved grants back: one cluster row, the tenant row with t1, and the
        // chosen operations in order.
        assertEquals(1, host.current().getModel().getEntryEntity("entryentity").size());
        assertEquals(t1, host.current().getModel().getEntryEntity("entryentity1").get(0).getLong("tenantid"));
        assertEquals(List.of("cluster_view", "cluster_modify", "cluster_delete", "cluster_deploy", "cluster_update",
            "cluster_broadcast", "tenant_view"), chosen(host));

        Host user = HostSupport.relogin("u1");
        user.step("open mc_main_console");
        assertFalse(printed(user, "[confirm]"));
        // The new user's console opens without a confirm dialog and shows a non-empty navigation
        // menu.
        assertFalse(((TreeMenu) user.current().getControl("navigationbar")).getNodes().isEmpty());
    }

    @Test
    void saveNeedsAnOperationAndTheViewForEachScope() {
        Host host = HostSupport.start();
        long userId = HostSupport.addUser("u1", "1", null, false).getLong("id");
        tenant("t1", cluster("c1", 0L));
        openWithCluster(host, userId);
        // Save is refused with no operation, with a cluster operation but no cluster_view, and
        // likewise for the tenant scope until tenant_view is added.
        assertTrue(saveRefused(host, userId));
        grant(host, "cluster_modify");
        assertTrue(saveRefused(host, userId));
        grant(host, "cluster_view");
        host.step("click showtenantf7");
        host.step("select t1");
        host.step("click btnok");
        assertTrue(saveRefused(host, userId));
        grant(host, "tenant_modify");
        assertTrue(saveRefused(host, userId));
        grant(host, "tenant_view");
        host.step("click btnsave");
        // Stored operations come back cluster scope first, with view before modify in each, though
        // modify was granted before view.
        assertEquals(List.of("cluster_view", "cluster_modify", "tenant_view", "tenant_modify"),
            PermissionService.loadPermDetail(userId));
    }

    @Test
    void clusterRowsKeepTheirTenantsAndGreenClusters() {
        Host host = HostSupport.start();
        long userId = HostSupport.addUser("u1", "1", null, false).getLong("id");
        host.step("open mc_assign_permit userId=" + userId);
        host.step("click showtenantf7");
        // Opening the tenant selector before any cluster is chosen is refused with a tip.
        assertTrue(last(host).startsWith("[tip]"));
        // c1 points at green cluster g1, and selecting c1 alone yields two cluster rows.
        long c1 = cluster("c1", cluster("g1", 0L));
        cluster("c2", 0L);
        tenant("t1", c1);
        openWithCluster(host, userId);
        assertEquals(2, host.current().getModel().getEntryEntity("entryentity").size());
        host.step("click showtenantf7");
        host.step("select t1");
        host.step("click btnok");
        grant(host, "permit_root_node#");
        host.step("entry entryentity 2");
        host.step("click deleteclusterentry");
        // Deleting cluster row 2 while tenant t1 is selected is refused, with a tip naming the
        // tenant.
        assertTrue(last(host).startsWith("[tip]") && last(host).contains("tenant t1"));
        host.step("click showclusterf7");
        host.step("select c2");
        host.step("click btnok");
        // Picking c2 is refused with a tip, and the cluster rows stay at two.
        assertTrue(last(host).startsWith("[tip]"));
        assertEquals(2, host.current().getModel().getEntryEntity("entryentity").size());

        // Removing the tenant row drops tenant operations from the granted tree but keeps the
        // cluster ones.
        host.step("entry entryentity1 1");
        host.step("click deletetenantentry");
        assertFalse(chosen(host).contains("tenant_view"));
        assertTrue(chosen(host).contains("cluster_view"));
        host.step("entry entryentity 2");
        host.step("click deleteclusterentry");
        // With no tenant left, deleting row 2 clears both cluster rows and every granted
        // operation.
        assertTrue(host.current().getModel().getEntryEntity("entryentity").isEmpty());
        assertTrue(chosen(host).isEmpty());
    }
}
