/*
 * Checks the cluster card on the home page. The card counts running, abnormal and upgrading
 * clusters, opens cluster lists filtered by those states, and limits a normal user to the clusters
 * the user is permitted to see. Each cluster is saved with one tenant and one enabled data centre,
 * and points either at the url of the ClusterServices extension or at a closed port. start and
 * normalUser are also used by the data-centre card test.
 */
package kd.bos.mc.card;

import static kd.bos.mc.HostSupport.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.form.control.Label;
import kd.bos.mc.ClusterServices;
import kd.bos.mc.HostSupport;
import kd.bos.mc.resource.DbConnectionTest;
import kd.bos.mc.utils.UserUtils;
import kd.bos.mvc.list.ListView;
import kd.bos.runner.Host;
import kd.bos.runner.Store;

class ClusterCardTest {
    @RegisterExtension
    final ClusterServices services = new ClusterServices();

    /** A cluster at the url with one tenant and one enabled data centre. */
    private static DynamicObject cluster(String number, String url, Object... more) {
        // The extra pairs are applied after the first save and then saved again, so a pair can
        // override enable, as the "deleted" cluster does.
        DynamicObject env = HostSupport.save("mc_environment_entity", "number", number, "name", number, "serviceurl", url,
            "enable", "1");
        for (int i = 0; i < more.length; i += 2) {
            env.set((String) more[i], more[i + 1]);
        }
        Store.save(env);
        DynamicObject tenant = HostSupport.save("mc_tenants", "billno", "t-" + number, "cluster", env.getPkValue());
        HostSupport.save("mc_datacenter_entity", "number", "dc-" + number, "tenantid", tenant.getPkValue(), "enable", "1");
        return env;
    }

    /** A session on a fresh database; the counts the host keeps for its user from an earlier test are emptied. */
    static Host start(String user) {
        // A null user means the administrator on a fresh database; a user number logs in again on
        // the most recent database as that user.
        Host host = user == null ? HostSupport.start() : HostSupport.relogin(user);
        // UserUtils keeps these counts beyond one session, so emptying them keeps an earlier
        // test's numbers off the card.
        UserUtils.putHomePageClusterInfo(Map.of());
        UserUtils.putHomePageDcInfo(Map.of());
        return host;
    }

    /** A session of a normal user who may see the one cluster or tenant. */
    static Host normalUser(String permType, Object objId) {
        DynamicObject user = HostSupport.addUser("u1", "1", null, false);
        // A permit row whose permtype is cluster or tenant and whose objid is the object's id is
        // what scopes the user.
        HostSupport.save("mc_permit", "userid", user.getPkValue(), "permtype", permType, "objid", objId);
        return start("u1");
    }

    @Test
    void countsRunningAbnormalAndUpgradingClustersAndOpensThem() throws Exception {
        Host host = start(null);
        cluster("up", services.url());
        cluster("down", "http://127.0.0.1:" + DbConnectionTest.closedPort());
        DynamicObject upgrading = cluster("upgrading", services.url());
        cluster("green", services.url(), "isgreencluster", true);
        cluster("deleted", services.url(), "enable", "0");
        cluster("nourl", "");
        // Holding the upgrade lock named after the cluster's id while the card opens makes that
        // cluster count as upgrading.
        try (DLock lock = DLock.create("bos/mc/upgrade-lock-" + upgrading.getPkValue())) {
            lock.tryLock();
            host.step("open mc_cluster_card");
        }
        assertEquals(List.of("2", "1", "1"), counts(host));

        // The abnormal count opens the cluster list titled for abnormal clusters, and its first
        // row is the cluster on the closed port.
        host.step("click unable");
        assertTrue(printed(host, "[form] mc_environment_entity \"集群管理（异常）\""));
        assertEquals("down", ((ListView) host.current()).getRows().get(0).getString("number"));
        host.step("close");
        // With a wrong service password, the reopened card still shows the earlier counts, so only
        // reset queries again; afterwards nothing is running or upgrading and three clusters are
        // abnormal.
        System.setProperty("mc.mservice.password", "wrong");
        host.step("open mc_cluster_card");
        assertEquals(List.of("2", "1", "1"), counts(host));
        host.step("click reset");
        assertEquals(List.of("0", "3", "0"), counts(host));
    }

    /** The running, abnormal and upgrading counts the card shows. */
    private static List<String> counts(Host host) {
        return Stream.of("enable", "unable", "upgrading").map(k -> ((Label) host.current().getControl(k)).getText())
            .toList();
    }

    @Test
    void normalUserCountsHisClustersAndASecondClickActivatesTheTab() {
        // The administrator's session only creates the data; normalUser then logs in as u1 on that
        // same database.
        HostSupport.start();
        DynamicObject mine = cluster("mine", services.url());
        cluster("other", services.url());
        Host host = normalUser("cluster", mine.getPkValue());
        host.step("open mc_main_console");
        host.step("menu mc_cluster_card");
        // Only the one permitted cluster is counted as running.
        assertTrue(printed(host, "enable: 1"));

        // The first click opens the list in a tab; after returning to the card through the menu, a
        // second click activates that tab instead of opening another.
        host.step("click enable");
        host.step("menu mc_cluster_card");
        host.step("click enable");
        assertTrue(printed(host, "[tab] mc_environment_entity"));
    }
}
