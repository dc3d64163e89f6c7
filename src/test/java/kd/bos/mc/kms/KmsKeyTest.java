/*
 * Covers the master key entity mc_kms_entity: creating keys, the checks on names, algorithms,
 * custom and imported keys, and the state actions on the list. Helpers seed clusters, tenants and
 * keys directly in the store. The Host then drives the forms, and stored and byName read the saved
 * records back. keystatus 1 to 4 stand for enabled, disabled, archived and planned deletion, as
 * the list colours and tips show. A tenant may have only one enabled key, and a key with data keys
 * can neither be planned for deletion nor unbound from a tenant where it is referenced.
 */
package kd.bos.mc.kms;

import static kd.bos.mc.HostSupport.printed;
import static kd.bos.mc.HostSupport.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.HostSupport;
import kd.bos.mc.service.KmsService;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Host;
import kd.bos.runner.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class KmsKeyTest {
    /**
     * keystatus values as stored; 3 (archived) and 4 (planned deletion) are used inline below.
     */
    private static final int ENABLED = 1;
    private static final int DISABLED = 2;

    private static DynamicObject tenant(String billno, DynamicObject cluster) {
        return save("mc_tenants", "billno", billno, "cluster", cluster.getPkValue());
    }

    /** A stored type-1 key of a cluster with the given state and tenants. */
    private static DynamicObject key(String name, int status, DynamicObject cluster, DynamicObject... tenants) {
        // The key is saved first to get its primary key, then its tenant rows are added and it is
        // saved again through Store.
        DynamicObject key = save("mc_kms_entity", "number", name, "name", name, "type", "1", "encrypt", "aes128",
            "mode", 1L, "cluster", cluster.getPkValue(), "keystatus", String.valueOf(status));
        for (DynamicObject tenant : tenants) {
            // Each row of the tenant collection points at one tenant through fbasedataid.
            key.getDynamicObjectCollection("tenant").addNew().set("fbasedataid", tenant.getPkValue());
        }
        Store.save(key);
        return key;
    }

    private static DynamicObject stored(DynamicObject key) {
        // Reloads the key by primary key, so status reflects actions taken since; the deletion
        // test relies on it giving null once the key is gone.
        return KmsService.getKms4Save((Long) key.getPkValue());
    }

    /** Clicks a toolbar item of the key list on a row (or rows), answering its confirm. */
    private static void act(Host host, String rows, String item, String... answer) {
        // rows holds space-separated key names. Each answer goes to the next confirm in turn, and
        // none is given when no confirm is expected.
        host.step("select " + rows);
        host.step("click " + item);
        for (String a : answer) {
            host.step("confirm " + a);
        }
    }

    private static DynamicObject byName(String name) {
        return BusinessDataServiceHelper.loadSingle("mc_kms_entity", "", new QFilter("name", "=", name).toArray());
    }

    private static int status(DynamicObject key) {
        return stored(key).getInt("keystatus");
    }

    private static void pick(Host host, String field, String... rows) {
        // Opens the field's picker, selects the named rows and confirms with btnok.
        host.step("click " + field);
        host.step("select " + String.join(" ", rows));
        host.step("click btnok");
    }

    @Test
    void newKeyTakesTenantsOfItsClusterWithoutAnEnabledKey() {
        Host host = HostSupport.start();
        DynamicObject c1 = save("mc_environment_entity", "number", "c1");
        DynamicObject c2 = save("mc_environment_entity", "number", "c2");
        DynamicObject t1 = tenant("t1", c1);
        tenant("t2", c1);
        tenant("t3", c2);
        key("k0", ENABLED, c1, t1);
        host.step("open mc_main_console");
        host.step("menu mc_kms_entity");
        host.step("click bar_new");
        // The tenant picker refuses to open until a cluster is chosen.
        host.step("click tenant");
        assertTrue(printed(host, "[tip] 请先选择集群。"));
        host.step("set name k0");
        host.step("click bar_save");
        assertTrue(printed(host, "[tip] 该主密钥名称已存在，请先修改再保存"));
        host.step("set name k1");
        host.step("set encrypt des");
        host.step("set mode 1");
        host.step("click bar_save");
        // des has no encrypt implementation, so the save is refused; with aes256 it passes.
        assertTrue(printed(host, "[tip] 未找到算法[des]对应的加密实现类。"));

        host.step("set encrypt aes256");
        pick(host, "cluster", "c1");
        host.step("click tenant");
        // The picker lists only c1's tenants and still offers t1, although k0 already holds it;
        // the clash is caught at save.
        assertEquals(List.of("t1", "t2"), ((ListView) host.current()).getRows().stream()
            .map(r -> r.getString("billno")).collect(Collectors.toList()));
        host.step("select t1 t2");
        host.step("click btnok");
        host.step("click bar_save");
        assertTrue(printed(host, "[tip] 租户[t1]已有启用的主密钥，请确认。"));
        // Picking t2 alone replaces the earlier selection.
        pick(host, "tenant", "t2");
        host.step("click bar_save");
        assertTrue(printed(host, "[success] 保存成功"));
        pick(host, "cluster", "c2");
        // Changing the cluster clears the chosen tenants.
        assertTrue(host.current().getModel().getEntryEntity("tenant").isEmpty());

        DynamicObject k1 = byName("k1");
        assertEquals(ENABLED, k1.getInt("keystatus"));
        // The number is generated as 30 characters, since the form only set a name.
        assertEquals(30, k1.getString("number").length());
        assertEquals("t2", k1.getDynamicObjectCollection("tenant").get(0).getDynamicObject("fbasedataid")
            .getString("billno"));
    }

    @Test
    void customAndImportedKeysAreCheckedThenEdited() {
        Host host = HostSupport.start();
        host.step("list mc_kms_entity");
        host.step("click bar_new");
        host.step("set name custom");
        host.step("set type 2");
        assertTrue(host.current().isVisible("customtipspanel"));
        // Type 2 shows the custom key tips and hides kmsimpl until the agreement box is ticked.
        assertFalse(host.current().isVisible("kmsimpl"));
        host.step("click bar_save");
        assertTrue(printed(host, "[tip] 请勾选“我已仔细阅读自定义密钥参考文档”"));
        host.step("set agreement true");
        assertTrue(host.current().isVisible("kmsimpl"));
        host.step("set customconfig {\"level\": 1}");
        host.step("set kmsimpl com.example.NoKeyManager");
        host.step("click bar_save");
        // A class name with no matching encrypter is refused, with an empty algorithm in the tip;
        // a real encrypter class then saves.
        assertTrue(printed(host, "[tip] 未找到算法[]对应的加密实现类。"));
        host.step("set kmsimpl kd.bos.encrypt.impl.KSM4Encrypter");
        host.step("click bar_save");
        assertNotNull(byName("custom"));
        host.step("close");

        host.step("click bar_new");
        host.step("set name imported");
        host.step("set type 3");
        host.step("set keyfile bm90IGEga2V5");
        host.step("click bar_save");
        // The first keyfile text fails the Base64 key-length check named in the tip; the next one
        // is accepted.
        assertTrue(printed(host, "[tip] 密钥文件无效，应为128、192或256位密钥的Base64文本。"));
        host.step("set keyfile MDEyMzQ1Njc4OWFiY2RlZg==");
        host.step("click bar_save");
        host.step("close");

        host.step("click bar_refresh");
        // edit 2 opens the second list row, which is the imported key.
        host.step("edit 2");
        host.step("set name imported2");
        host.step("click bar_save");
        assertEquals("MDEyMzQ1Njc4OWFiY2RlZg==", byName("imported2").getString("keyfile"));
        // Renaming keeps the stored keyfile and creates no third key.
        assertEquals(2, BusinessDataServiceHelper.load("mc_kms_entity", "", null).length);
        DynamicObject[] logs = BusinessDataServiceHelper.load("mc_log_operation_list", "", null);
        // The latest operation log names the key by its new name.
        assertEquals("密钥[imported2]保存成功！", logs[logs.length - 1].getString("opdescription"));
    }

    @Test
    void stateChangesFollowTheirRulesAndConfirms() {
        Host host = HostSupport.start();
        DynamicObject c1 = save("mc_environment_entity", "number", "c1");
        DynamicObject t1 = tenant("t1", c1);
        DynamicObject k1 = key("k1", ENABLED, c1, t1);
        DynamicObject k2 = key("k2", DISABLED, c1, t1);
        host.step("list mc_kms_entity");
        // On the list, the keyfile column shows the tenant t1 for this type-1 key, and each
        // keystatus gets its own colour.
        assertTrue(printed(host, "name=k1, type=1, keyfile=t1, keystatus=1 (green)"));
        act(host, "k1 k2", "disablekey");
        // Selecting two keys is refused before any state rule is checked.
        assertTrue(printed(host, "[tip] 不允许批量操作，请选中一项执行。"));
        act(host, "k1", "enablekey");
        assertTrue(printed(host, "[tip] 只有“已禁用”状态才能启用。"));
        act(host, "k2", "enablekey");
        // t1 still has the enabled k1, so k2 cannot be enabled yet.
        assertTrue(printed(host, "[tip] 租户[t1]已有启用的主密钥，请确认。"));
        act(host, "k1", "undeletekey");
        assertTrue(printed(host, "[tip] 只有“计划删除”状态才能取消删除。"));

        // Answering no leaves the status unchanged.
        act(host, "k1", "disablekey", "no");
        assertEquals(ENABLED, status(k1));
        act(host, "k1", "disablekey", "yes");
        assertTrue(printed(host, "[success] 密钥[k1]执行禁用密钥成功。"));
        host.step("show");
        assertTrue(printed(host, "name=k1, type=1, keyfile=t1, keystatus=2 (red)"));
        // With k1 disabled, t1 has no enabled key, so k2 can be enabled.
        act(host, "k2", "enablekey", "yes");
        assertEquals(ENABLED, status(k2));
        act(host, "k1", "archivekey", "yes");
        host.step("show");
        assertTrue(printed(host, "keystatus=3 (orange)"));
        act(host, "k1", "unarchivekey", "yes");
        // Archiving disabled k1 moved it to 3; unarchiving returns it to 2, so it cannot be
        // unarchived again.
        assertEquals(DISABLED, status(k1));
        act(host, "k1", "unarchivekey");
        assertTrue(printed(host, "[tip] 只有“已归档”状态才能取消归档。"));
    }

    @Test
    void plannedDeletionRunsAtItsTimeUnlessCancelled() throws InterruptedException {
        Host host = HostSupport.start();
        DynamicObject c1 = save("mc_environment_entity", "number", "c1");
        DynamicObject kept = key("kept", DISABLED, c1, tenant("t1", c1));
        DynamicObject gone = key("gone", DISABLED, c1, tenant("t2", c1));
        host.step("list mc_kms_entity");
        act(host, "kept", "deletekey");
        host.step("click subtract");
        // After subtract, the plan reads 7, the lower bound; a typed 95 is refused on save, and
        // plus from it gives 90, the upper bound.
        assertEquals(7, host.current().getModel().getValue("plan"));
        host.step("set plan 95");
        host.step("click save");
        assertTrue(printed(host, "[tip] 请调整计划删除的时间范围，可选7-90天。"));
        host.step("click plus");
        assertEquals(90, host.current().getModel().getValue("plan"));
        // deletetime is set straight on the model to one second ahead, so the planned deletion
        // falls due during the test.
        host.current().getModel().setValue("deletetime", new Date(System.currentTimeMillis() + 1000));
        host.step("click save");
        assertTrue(printed(host, "[success] 密钥[kept]执行计划删除成功！"));
        host.step("show");
        assertTrue(printed(host, "name=kept, type=1, keyfile=t1, keystatus=4 (gray), note=将于"));
        // kept's plan is cancelled; gone's plan is left to run.
        act(host, "kept", "undeletekey", "yes");
        act(host, "gone", "deletekey");
        host.current().getModel().setValue("deletetime", new Date(System.currentTimeMillis() + 1000));
        host.step("click save");

        // Polls up to 50 times at 100 ms each, about five seconds, for the scheduled deletion to
        // remove gone.
        for (int i = 0; i < 50 && stored(gone) != null; i++) {
            Thread.sleep(100);
        }
        assertNull(stored(gone));
        // Deleting the key also removes its rows from t_mc_kms_tenant.
        assertTrue(DB.queryDataSet("kms", DBRoute.base, "SELECT fid FROM t_mc_kms_tenant WHERE fid = ?",
            new Object[] {gone.getPkValue()}).isEmpty());
        // its plan, due first, has run by now
        assertEquals(DISABLED, status(kept));
    }

    @Test
    void keyWithDataKeysKeepsItsClusterAndTenants() {
        Host host = HostSupport.start();
        DynamicObject c1 = save("mc_environment_entity", "number", "c1");
        DynamicObject k1 = key("k1", DISABLED, c1, tenant("t1", c1));
        tenant("t2", c1);
        // A data key whose cmk is k1 marks the key as in use.
        save("mc_kms_datakey", "cmk", k1.getPkValue());
        host.step("list mc_kms_entity");
        act(host, "k1", "deletekey");
        assertTrue(printed(host, "[tip] 该主密钥下已有工作密钥被引用，无法执行计划删除。"));
        host.step("edit k1");
        // When editing this key, its cluster cannot be changed.
        assertFalse(host.current().isEnabled("cluster"));
        pick(host, "tenant", "t2");
        host.step("click bar_save");
        // Dropping t1 is refused because the key is referenced there; adding t2 while keeping t1
        // saves both.
        assertTrue(printed(host, "[tip] 密钥在[t1]租户已被引用，无法解除绑定。"));
        pick(host, "tenant", "t1", "t2");
        host.step("click bar_save");
        assertEquals(2, stored(k1).getDynamicObjectCollection("tenant").size());
    }
}
