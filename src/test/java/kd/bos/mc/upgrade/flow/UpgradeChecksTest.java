/*
 * Tests the checks and options around the main upgrade wizard. The cases are a data centre already
 * at the patch's version, a manual restart that holds the run, backport records of a separate
 * patch that differ from the installed version, a cluster's own upgrade options with their audit
 * and reset, and a merged ptcm package listing its modules. Each upgrade case uploads a patch into
 * a temporary warehouse, builds one cluster with one centre at a chosen cosmic_fi version, and
 * walks the wizard with validation turned off.
 */
package kd.bos.mc.upgrade.flow;

import static kd.bos.mc.HostSupport.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.ClusterServices;
import kd.bos.mc.HostSupport;
import kd.bos.mc.upgrade.Patches;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class UpgradeChecksTest {
    /**
     * Its url becomes the cluster's serviceurl in cluster, so the runs reach these services.
     */
    @RegisterExtension
    final ClusterServices services = new ClusterServices();
    @TempDir
    Path warehouse;

    /** A cluster at the services stand-in with one data centre that has cosmic_fi in a version; the centre's id. */
    private Object cluster(String installed) {
        Object env = HostSupport.save("mc_environment_entity", "number", "env1", "name", "集群1", "enable", "1",
            "serviceurl", services.url()).getPkValue();
        Object tenant = HostSupport.save("mc_tenants", "billno", "t1", "cluster", env).getPkValue();
        Object dc = HostSupport.save("mc_datacenter_entity", "number", "dc1", "name", "财务中心", "tenantid", tenant,
            "enable", "1").getPkValue();
        // This record is what the checks compare the patch against. At 6.0.2, a 6.0.2 patch raises
        // the already-upgraded warning; at 6.0.0, a patch recording 6.0.1 raises the difference.
        HostSupport.save("mc_version_record", "datacenterid", dc, "productnumber", "cosmic_fi", "version", installed);
        return dc;
    }

    /** From the cluster list to the options of the patch on a tab's first row, going on without validation. */
    private static void toTheRun(Host host, String patchTab, String entry) {
        host.step("list mc_environment_entity");
        host.step("select env1");
        host.step("click upgrade");
        host.step("click " + patchTab);
        host.step("entry " + entry + " 1");
        host.step("click btn_next");
        // With validation off, the next step warns that step 3's upgrade check will be skipped,
        // and the following confirmation accepts that.
        host.step("set validate_before_upgrade false");
        host.step("click btn_next");
        host.step("confirm yes");
    }

    @Test
    void dataCentreThatHasTheVersionAlreadyIsConfirmedBeforeTheRun() throws Exception {
        Host host = HostSupport.start();
        Patches.warehouse(warehouse);
        Patches.upload(host, warehouse, "pkg_fi", "2.0", "cosmic_fi", "6.0.2");
        Object dc = cluster("6.0.2");
        toTheRun(host, "tab_whole_patch", "whole_entity");
        assertTrue(printed(host, "[tip] 未勾选“升级前进行合法性校验”选项，将跳过第3步的升级校验。"));
        // The centre holds 6.0.2 and the patch is 6.0.2, so the installed version is not lower and
        // the warning fires, naming the centre by its id.
        assertTrue(printed(host, "  title: 该环境已升级过此包或更高版本，继续升级可能存在风险。"));
        assertTrue(printed(host, "  content = 数据中心【" + dc + "】已升级过【cosmic_fiV6.0.2】补丁包，不低于所选版本【V6.0.2】"));
        // Closing the warning creates no upgrade record; going on again and upgrading creates
        // exactly one.
        host.step("click btn_close");
        assertEquals(0, BusinessDataServiceHelper.load("mc_upgrade_record", "id", null).length);
        host.step("click btn_next");
        host.step("confirm yes");
        host.step("click btn_upgrade");
        host.step("tick progress_bar");
        assertEquals(1, BusinessDataServiceHelper.load("mc_upgrade_record", "id", null).length);
    }

    @Test
    void runWaitsAtTheManualRestartUntilItIsConfirmed() throws Exception {
        Host host = HostSupport.start();
        Patches.warehouse(warehouse);
        Patches.upload(host, warehouse, "pkg_fi", "2.0", "cosmic_fi", "6.0.2");
        cluster("6.0.1");
        host.step("list mc_environment_entity");
        host.step("select env1");
        host.step("click upgrade");
        host.step("entry whole_entity 1");
        host.step("click btn_next");
        // cluster_restart 1 makes the run stop at a manual restart prompt naming the cluster, and
        // the record stays RUNNING until the prompt is confirmed.
        host.step("set cluster_restart 1");
        host.step("set validate_before_upgrade false");
        host.step("click btn_next");
        host.step("confirm yes");
        host.step("tick progress_bar");
        assertTrue(printed(host, "[confirm] 请手动重启苍穹服务[集群1](mservice、web及mservice-qing)后点击'确定'。 (OK)"));
        assertEquals("RUNNING", BusinessDataServiceHelper.load("mc_upgrade_record", "id", null)[0].getString("result"));
        // After confirming, the next tick finishes the bar and the record becomes SUCCESS.
        host.step("confirm ok");
        host.step("tick progress_bar");
        assertTrue(printed(host, "[progress] progress_bar 100% (stopped)"));
        assertEquals("SUCCESS", BusinessDataServiceHelper.load("mc_upgrade_record", "id", null)[0].getString("result"));
    }

    @Test
    void recordsOfASeparatePatchThatDifferAreConfirmedWithTheirDetailsAndExport() throws Exception {
        Host host = HostSupport.start();
        Patches.warehouse(warehouse);
        // The description gains a record saying cosmic_fi was at 6.0.1, while the centre is made
        // 6.0.0, so the check reports a difference for that centre.
        String description = Patches.description("eme_fi", "3.1", "cosmic_fi", "6.0.2")
            .replace("</kdpkgs>", "<record product=\"cosmic_fi\" version=\"6.0.1\"/></kdpkgs>");
        // Uploaded through the form by hand because Patches.upload only packs the plain
        // description.
        host.step("open mc_upload_form env_id=0");
        host.step("upload attachmentpanelap " + Patches.zip(warehouse, "eme_fi.zip", description, "cosmic_fi"));
        host.step("close");
        Object dc = cluster("6.0.0");
        toTheRun(host, "tab_eme_patch", "eme_entity");
        assertTrue(printed(host, "  title: 当前回迁版本校验存在差异项，继续升级可能存在风险。"));
        // btn_more lists the check rows. Row 3 names the centre and product with recorded V6.0.1
        // and current V6.0.0, in state warning.
        host.step("click btn_more");
        assertTrue(printed(host, "entity[3] {id=0, message_tag=以下产品的当前版本与补丁包的回迁记录不一致：\n数据中心" + dc
            + "：产品【cosmic_fi】记录V6.0.1，当前V6.0.0, name=数据中心回迁记录, state=警告}"));
        host.step("entry entity 3");
        // Exporting that row yields a URL containing the row's name followed by an underscore.
        host.step("op export");
        assertTrue(host.getOutput().stream().anyMatch(l -> l.startsWith("[url] ") && l.contains("数据中心回迁记录_")));
        host.step("close");
        // The difference is only a warning, so upgrading after it still succeeds.
        host.step("click btn_upgrade");
        host.step("tick progress_bar");
        DynamicObject run = BusinessDataServiceHelper.load("mc_upgrade_record", "id", null)[0];
        assertEquals("SUCCESS", run.getString("result"));
    }

    @Test
    void optionsOfAClusterSavedAsItsOwnWithTheirAuditThenReset() {
        Host host = HostSupport.start();
        Object env = HostSupport.save("mc_environment_entity", "number", "env1", "name", "集群1", "enable", "1")
            .getPkValue();
        host.step("list mc_environment_entity");
        host.step("select env1");
        host.step("click option");
        // Clearing upgrade_datacenter also clears upgrade_metadata, and turning split_dc_upgrade
        // on sets upgrade_datacenter again.
        host.step("set upgrade_datacenter false");
        assertEquals(false, host.current().getModel().getValue("upgrade_metadata"));
        host.step("set split_dc_upgrade true");
        assertEquals(true, host.current().getModel().getValue("upgrade_datacenter"));
        // dm_timeout must be above 0 minutes, so 0 is refused and 30 is saved.
        host.step("set dm_timeout 0");
        host.step("click btn_save");
        assertTrue(printed(host, "[error] 数据中心升级超时时间须大于0分钟。"));
        host.step("set dm_timeout 30");
        host.step("click btn_save");
        assertTrue(printed(host, "[success] 保存成功。"));
        // The options are stored as the cluster's own mc_upgrade_option row, with the settings as
        // JSON in config_tag.
        DynamicObject own = BusinessDataServiceHelper.loadSingle("mc_upgrade_option", "id",
            new QFilter("envid", "=", env).toArray());
        assertEquals(30, JSON.parseObject(own.getString("config_tag")).getIntValue("dm_timeout"));
        DynamicObject audit = BusinessDataServiceHelper.load("mc_audit_log", "id", null)[0];
        assertEquals("mc_environment_entity", audit.getString("bizobjnumber"));
        assertEquals("env1", audit.getString("modifybillno"));
        // The audit entry for env1 records each change with c as the label, n as the new value and
        // o as the old one, here 30 replacing 60.
        assertTrue(audit.getString("modifycontent_tag").contains("\"dm_timeout\":{\"c\":\"数据中心升级超时时间（分钟）\",\"n\":30,\"o\":60}"));
        // Reset keeps the same row and writes dm_timeout 80, cluster_restart 1 and
        // split_dc_upgrade false into it.
        host.step("click btn_reset");
        own = BusinessDataServiceHelper.loadSingle(own.getPkValue(), "mc_upgrade_option");
        assertEquals(80, own.getInt("dm_timeout"));
        assertEquals("1", own.getString("cluster_restart"));
        assertEquals(false, own.getBoolean("split_dc_upgrade"));
    }

    @Test
    void exclusivePatchesListedWithThePtcModulesOfAMergedOne() throws Exception {
        Host host = HostSupport.start();
        Patches.warehouse(warehouse);
        // A merged ptcm package in format 4.2 with two products. fi_ptc2 has a displayname, which
        // the wizard joins to its name as 应付_付款.
        String merged = "<kdpkgs number=\"ptcm_fi\" name=\"ptcm_fi\" version=\"1.0\" isv=\"kingdee\" type=\"ptcm\""
            + " formatver=\"4.2\"><product number=\"fi_ptc1\" name=\"应收\" version=\"1.0\"/>"
            + "<product number=\"fi_ptc2\" name=\"应付\" version=\"1.1\" displayname=\"付款\"/></kdpkgs>";
        host.step("open mc_upload_form env_id=0");
        host.step("upload attachmentpanelap " + Patches.zip(warehouse, "ptcm.zip", merged, "fi_ptc1", "fi_ptc2"));
        host.step("close");
        cluster("6.0.0");
        host.step("list mc_environment_entity");
        host.step("select env1");
        host.step("click upgrade");
        host.step("click tab_ptc_patch");
        // Entering row 2 leaves that module shown as selected.
        host.step("entry ptc_entity 2");
        host.step("show");
        assertTrue(printed(host, "ptc_name=应付_付款"));
        assertTrue(printed(host, "ptc_select=true"));

        // getPtcPatchInfo's result for an empty JSONObject is serialized and passed to the
        // exclusive patch form. That form lists the package with both product names and, once
        // expanded, each module with its position in the package as ptc_seq.
        String patches = JSON.toJSONString(UpgradeUtil.getPtcPatchInfo(new JSONObject()));
        host.step("open mc_exclusive_patch exclusivePatches=" + patches);
        assertTrue(printed(host, "  list row 1: name=ptcm_fi, isv=kingdee, product_name=应收,应付, type=ptcm"));
        host.step("expand list 1");
        assertTrue(printed(host, "  entity[3] {id=0, isv=kingdee, name=应付_付款, product_name=应付, ptc_seq=2, type=PTC, version=1.1}"));
    }
}
