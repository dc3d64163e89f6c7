/*
 * Exercises the cluster entity mc_environment_entity through its list and edit forms, driven step
 * by step on a scripted Host. It also holds the helpers that DeployTest imports. newCluster opens
 * an unsaved new cluster pointed at the tests' ZooKeeper with a fresh root. confItem seeds common
 * configuration items, which clusters take as entry rows. env, load and logs read stored records
 * back. The tests cover create and edit with inherited items, the save checks, list counts and
 * delete rules, per-user visibility, blue-green copies and the monitor database confirms.
 */
package kd.bos.mc.environment;

import static kd.bos.mc.HostSupport.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mc.HostSupport;
import kd.bos.mvc.list.ListView;
import kd.bos.runner.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class EnvironmentTest {
    /**
     * Static counter shared by every caller in the JVM, so each newCluster call gets a distinct
     * root (/clusters1, /clusters2 and so on) and nodes from different tests do not meet.
     */
    private static final AtomicInteger ROOT = new AtomicInteger();

    /** A new cluster on its form, with the tests' ZooKeeper at a root of its own. */
    static Host newCluster(Host host, String number) throws Exception {
        // The form is left open and unsaved; callers set further fields and click bar_save
        // themselves.
        host.step("list mc_environment_entity");
        host.step("click tblnew");
        host.step("set number " + number);
        host.step("set name " + number);
        host.step("set zkurl " + HostSupport.zooKeeper());
        // incrementAndGet runs before the string is built, so the first root is /clusters1, not
        // /clusters0.
        host.step("set zkrootpath /clusters" + ROOT.incrementAndGet());
        return host;
    }

    static DynamicObject[] load(String entity) {
        // Called without a filter; the helpers use it to read all rows of the entity.
        return BusinessDataServiceHelper.load(entity, "", null);
    }

    static DynamicObject env(String number) {
        // orElseThrow fails the test with NoSuchElementException when no cluster has the number,
        // rather than returning null.
        return Arrays.stream(load("mc_environment_entity")).filter(e -> number.equals(e.getString("number"))).findFirst()
            .orElseThrow();
    }

    /** A configuration item under the common properties (preset node 3). */
    static Object confItem(String number, String value, String inherit, boolean encrypted) {
        // An inherit value of 1 makes the item must-inherit and 0 makes it optional. As the tests
        // show, must-inherit items appear in each new cluster and cannot be deleted there, while
        // optional items are added by hand through buttonapnew.
        return HostSupport.save("common_conf_entity", "number", number, "name", number, "parent", "3", "isleaf", true,
            "inheritnature", inherit, "isencrypt", encrypted, "value", value, "path", "/root/config/common/prop").getPkValue();
    }

    static List<String> logs() {
        // Descriptions keep their stored order, so callers take the last one as the latest log.
        return List.of(load("mc_log_operation_list")).stream().map(l -> l.getString("opdescription")).toList();
    }

    @Test
    void createWithItsConfigurationAndRedisThenEditAndAudit() throws Exception {
        Host host = HostSupport.start();
        // The two must-inherit items, one of them encrypted, become rows 0 and 1 of the new
        // cluster; the optional item is added later as row 2.
        confItem("mc.must", "va", "1", false);
        String secret = Encrypters.encode("s3cret");
        confItem("mc.secret", secret, "1", true);
        Object optional = confItem("mc.optional", "vo", "0", false);
        Object redis = HostSupport.save("mc_redis_entity", "name", "r1", "mode", "redis", "ip", "127.0.0.1", "port", 6379)
            .getPkValue();
        newCluster(host, "env1");
        IDataModel model = host.current().getModel();
        assertEquals("va", model.getValue("value", 0));
        // The encrypted item is masked on the form, but after saving, the stored row still holds
        // the encoded secret.
        assertEquals("******", model.getValue("value", 1));

        // The redis picker's choice is shown on the form as the text of redisselect and stored as
        // the rediscache reference.
        host.step("click redisselect");
        host.step("set rediscache " + redis);
        host.step("click bar_confirm");
        assertEquals("redis缓存:r1", model.getValue("redisselect"));
        host.step("click buttonapnew");
        host.step("set confproperty " + optional);
        host.step("click bar_save");
        DynamicObject saved = env("env1");
        assertEquals(redis, saved.getDynamicObject("rediscache").getPkValue());
        List<DynamicObject> rows = saved.getDynamicObjectCollection("entryentity");
        // Rows are stored in form order: the two inherited items first, then the added optional
        // one.
        assertEquals(List.of("va", secret, "vo"), rows.stream().map(r -> r.getString("value")).toList());
        assertEquals("保存集群[env1]成功。", logs().get(logs().size() - 1));

        // Entry indexes in steps are 1-based: 1 selects the mc.must row, whose delete is refused.
        host.step("entry entryentity 1");
        host.step("click buttonapdel");
        assertTrue(printed(host, "[tip] 该配置在公共配置项中设置了【必须继承】属性，无法删除。"));
        host.step("entry entryentity 3");
        host.step("set value vo2");
        host.step("click bar_save");
        // The change log names the row's primary key joined to the item number by an underscore.
        assertTrue(logs().contains("修改配置项：" + rows.get(2).getPkValue() + "_mc.optional"));
        DynamicObject[] audits = load("mc_audit_log");
        assertEquals("MODIFY", audits[audits.length - 1].getString("opname"));
        // The audit's change content names the field as entryentity followed by the item number.
        assertTrue(audits[audits.length - 1].getString("modifycontent_tag").contains("\"c\":\"entryentity.mc.optional\""));

        // Clearing the optional row's value and saving; after reopening, value_tag shows the
        // common item's vo.
        host.step("set value");
        host.step("click bar_save");
        host.step("close");
        host.step("click tblrefresh");
        host.step("edit env1");
        assertEquals("vo", host.current().getModel().getValue("value_tag", 2));
    }

    @Test
    void aMustInheritRowSelectedAfterAnOptionalOneIsNotDeleted() throws Exception {
        Host host = HostSupport.start();
        confItem("mc.must", "va", "1", false);
        Object optional = confItem("mc.optional", "vo", "0", false);
        newCluster(host, "env1");
        host.step("click buttonapnew");
        host.step("set confproperty " + optional);
        // Selects rows 2 and 1, the optional row first, to show that a must-inherit row anywhere
        // in the selection still blocks the delete.
        host.step("entry entryentity 2 1");
        host.step("click buttonapdel");
        assertTrue(printed(host, "[tip] 该配置在公共配置项中设置了【必须继承】属性，无法删除。"));
        // The refusal keeps both rows, including the optional one.
        assertEquals(2, host.current().getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void saveChecksPermissionRootPathConfigurationCentreAndEditLock() throws Exception {
        HostSupport.start();
        // u1 gets no cluster permit, so its save is refused with the permission error.
        HostSupport.addUser("u1", "1", null, false);
        Host user = HostSupport.relogin("u1");
        user.step("list mc_environment_entity");
        user.step("op new");
        user.step("set number env1");
        user.step("set zkurl " + HostSupport.zooKeeper());
        user.step("op save");
        assertTrue(printed(user, "[error] 当前用户无该集群的修改权限。"));

        Host host = newCluster(HostSupport.relogin(Host.ADMIN), "env1");
        // The following saves each fail one check in turn: a root path without a leading '/', then
        // no configuration centre, then an unreachable one.
        host.step("set zkrootpath mc");
        host.step("click bar_save");
        assertTrue(printed(host, "[tip] 配置ZK根路径必须以'/'开头。"));
        host.step("set zkrootpath /mc");
        host.step("set zkurl");
        host.step("click bar_save");
        assertTrue(printed(host, "[tip] 请选择其中一种配置中心服务(ZooKeeper或Nacos)。"));
        // Nothing is expected to listen on port 1 locally, so the centre is unreachable.
        host.step("set zkurl 127.0.0.1:1");
        host.step("click bar_save");
        assertTrue(printed(host, "[tip] 配置中心服务不可用，请检查。"));
        // None of the refused saves stored a cluster.
        assertEquals(0, load("mc_environment_entity").length);

        host.step("set zkurl " + HostSupport.zooKeeper());
        host.step("click bar_save");
        // Holding the save lock named after the cluster's key makes the next save see another
        // editor. The lock is released when the try block ends.
        try (DLock lock = DLock.create("environment_save_" + env("env1").getPkValue())) {
            lock.tryLock();
            host.step("click bar_save");
        }
        assertTrue(printed(host, "[tip] 当前存在用户正在编辑该集群，请稍后重试。"));
    }

    @Test
    void listCountsTenantsAndStatesAndDeleteIsRefusedWhileUsedOrUpgrading() {
        HostSupport.start();
        // Records are saved straight to the store, without the form, to set up the list's state.
        Object env1 = HostSupport.save("mc_environment_entity", "number", "env1", "name", "集群1", "enable", "1").getPkValue();
        Object env2 = HostSupport.save("mc_environment_entity", "number", "env2", "name", "集群2", "enable", "1").getPkValue();
        // A cluster marked isgreencluster is left out of the list.
        HostSupport.save("mc_environment_entity", "number", "green", "enable", "1", "isgreencluster", true);
        HostSupport.save("mc_tenants", "billno", "t1", "cluster", env1);
        Host host = HostSupport.relogin(Host.ADMIN);
        // While env2's upgrade lock is held, the list shows env2 with enable=2 and refuses its
        // delete; once the lock is released, the delete goes through.
        try (DLock upgrade = DLock.create("bos/mc/upgrade-lock-" + env2)) {
            upgrade.tryLock();
            host.step("list mc_environment_entity");
            // tenantcount counts the tenant rows that point at each cluster: one for env1 and none
            // for env2.
            assertTrue(printed(host, "  row 1: number=env1, name=集群1, envtype=, enable=1, tenantcount=1"));
            assertTrue(printed(host, "  row 2: number=env2, name=集群2, envtype=, enable=2, tenantcount=0"));
            assertFalse(printed(host, "number=green"));
            host.step("select env1");
            host.step("click tbldel");
            host.step("confirm yes");
            // env1 still has tenant t1, so its delete is refused.
            assertTrue(printed(host, "[error] 删除集群失败：当前集群下存在可使用租户，请删除租户后再删除集群。"));
            host.step("select env2");
            host.step("click tbldel");
            host.step("confirm yes");
            assertTrue(printed(host, "[error] 删除集群失败：当前集群正在升级中，无法删除。"));
        }
        host.step("select env2");
        host.step("click tbldel");
        host.step("confirm yes");
        assertTrue(printed(host, "[success] 删除集群成功。"));
        // The list drops env2 right after the delete.
        assertEquals(List.of(env1), ((ListView) host.current()).getRows().stream().map(DynamicObject::getPkValue).toList());
        DynamicObject deleted = BusinessDataServiceHelper.loadSingle(env2, "mc_environment_entity");
        // Deleting keeps the row but sets enable to 0 and appends a date and a six-digit time to
        // the number.
        assertEquals("0", deleted.getString("enable"));
        assertTrue(deleted.getString("number").matches("env2\\d{4}-\\d{2}-\\d{2} \\d{6}"));
        DynamicObject[] audits = load("mc_audit_log");
        // The delete is audited with opname DEL.
        assertEquals("DEL", audits[audits.length - 1].getString("opname"));
    }

    @Test
    void normalUserListsHisClustersWithTheButtonsOfHisPermissions() {
        HostSupport.start();
        Object env1 = HostSupport.save("mc_environment_entity", "number", "env1", "enable", "1").getPkValue();
        HostSupport.save("mc_environment_entity", "number", "env2", "enable", "1");
        // A normal user lists only the clusters for which an mc_permit row of permtype cluster
        // exists. Toolbar buttons follow the permcodes in mc_permitdetail: with only
        // cluster_delete, tbldel shows while deploy2zk and upgrade are hidden.
        long user = HostSupport.addUser("u1", "1", null, false).getLong("id");
        HostSupport.save("mc_permit", "userid", user, "permtype", "cluster", "objid", env1);
        HostSupport.save("mc_permitdetail", "userid", user, "permcode", "cluster_delete");
        Host host = HostSupport.relogin("u1");
        host.step("list mc_environment_entity");
        assertTrue(printed(host, "  row 1: number=env1"));
        assertFalse(printed(host, "number=env2"));
        assertTrue(host.current().isVisible("tbldel"));
        assertFalse(host.current().isVisible("deploy2zk"));
        assertFalse(host.current().isVisible("upgrade"));
        host.step("select env1");
        // deploy2nacos can still be clicked, and the action itself refuses it for lack of publish
        // permission.
        host.step("click deploy2nacos");
        assertTrue(printed(host, "[error] 当前用户无该集群的发布权限。"));
    }

    @Test
    void greenCopyBoundSyncedAndToggled() throws Exception {
        // This system property turns the blue-green features on; finally clears it so that later
        // tests run without it.
        System.setProperty("mc.bgdeploy.enable", "true");
        try {
            Host host = newCluster(HostSupport.start(), "env1");
            Object optional = confItem("mc.optional", "vo", "0", false);
            host.step("click buttonapnew");
            host.step("set confproperty " + optional);
            host.step("click bar_save");
            // bgcluster is set and saved on env1 before the green copy is made.
            host.step("set bgcluster true");
            host.step("click bar_save");
            Object blue = env("env1").getPkValue();
            // A tenant on the blue cluster shows which way the toggle moves tenants.
            HostSupport.save("mc_tenants", "billno", "t1", "cluster", blue);

            host.step("close");
            host.step("click tblrefresh");
            host.step("select env1");
            // editgreencluster opens a form that is saved as env1g; the saved cluster is marked
            // isgreencluster and bound as env1's greencluster.
            host.step("click editgreencluster");
            host.step("set number env1g");
            host.step("click bar_save");
            Object green = env("env1g").getPkValue();
            assertEquals(green, env("env1").getDynamicObject("greencluster").getPkValue());
            assertTrue(env("env1g").getBoolean("isgreencluster"));

            host.step("close");
            // Changes env1's only entry row; env1g keeps its own value until syncblueconfigs
            // copies the blue values across.
            host.step("edit env1");
            host.step("set value vo2");
            host.step("click bar_save");
            host.step("click pnl_green");
            host.step("click syncblueconfigs");
            assertTrue(printed(host, "[success] 同步配置成功。"));
            assertEquals("vo2", env("env1g").getDynamicObjectCollection("entryentity").get(0).getString("value"));

            host.step("close");
            host.step("select env1");
            // The toggle swaps the roles: env1 becomes the green cluster bound from env1g, and the
            // tenant moves to env1g.
            host.step("click bgclustertoggle");
            host.step("confirm yes");
            assertTrue(printed(host, "[success] 蓝绿集群切换成功。"));
            assertTrue(env("env1").getBoolean("isgreencluster"));
            assertEquals(blue, env("env1g").getDynamicObject("greencluster").getPkValue());
            assertEquals(green, load("mc_tenants")[0].getDynamicObject("cluster").getPkValue());
        } finally {
            System.clearProperty("mc.bgdeploy.enable");
        }
    }

    @Test
    void monitorDatabaseInstanceAndProceduresAreConfirmedBeforeSaving() throws Exception {
        Host host = newCluster(HostSupport.start(), "env1");
        // The instance and procedure checks below run against a PostgreSQL connection at this
        // address.
        Object db = HostSupport.save("mc_dbconnection_entity", "name", "pg1", "dbtype", "PostgreSQL", "ip", "127.0.0.1",
            "port", 5432, "username", "postgres").getPkValue();
        host.step("set monitordb " + db);
        host.step("set dbinstance nosuchdb");
        // An unknown instance brings a confirm; answering no leaves the cluster unsaved.
        host.step("click bar_save");
        assertTrue(printed(host, "[confirm] Monitor数据库配置实例名不存在，是否继续？ (OKCancel)"));
        host.step("confirm no");
        host.step("set dbinstance postgres");
        // Choosing an existing instance sets dbstatus to 1 at once, before any save.
        assertEquals("1", host.current().getModel().getValue("dbstatus"));
        host.step("click bar_save");
        // A missing procedure only asks for confirmation; answering yes saves the cluster with the
        // monitor database bound.
        assertTrue(printed(host, "[confirm] 数据库实例[postgres]缺少存储过程：mc_monitor_collect，是否继续？ (OKCancel)"));
        host.step("confirm yes");
        assertTrue(printed(host, "[success] 保存成功。"));
        assertEquals(db, env("env1").getDynamicObject("monitordb").getPkValue());
    }
}
