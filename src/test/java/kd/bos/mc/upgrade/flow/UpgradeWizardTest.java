/*
 * Drives the cluster upgrade wizard end to end. The cluster's service url points at a
 * ClusterServices JUnit extension, and patches are uploaded into a per-test temporary warehouse.
 * Patches.warehouse must be set before Patches.upload, and cluster() must save the environment
 * before openWizard selects env1 from the cluster list. The main path goes: choose a patch, choose
 * data centres and options, validate, then run. The stored upgrade record, version records and
 * validation task are then checked, along with the history list. The other tests cover a failing
 * validation with its report, export and re-validation, and the wizard's refusals when no patch or
 * no data centre is chosen.
 */
package kd.bos.mc.upgrade.flow;

import static kd.bos.mc.HostSupport.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.ClusterServices;
import kd.bos.mc.HostSupport;
import kd.bos.mc.upgrade.Patches;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class UpgradeWizardTest {
    @RegisterExtension
    final ClusterServices services = new ClusterServices();
    @TempDir
    Path warehouse;

    /** A cluster at the services stand-in with one enabled data centre (财务中心); the data centre's id. */
    private Object cluster() {
        // The serviceurl is the extension's url, so the wizard's calls for this cluster reach it.
        Object env = HostSupport.save("mc_environment_entity", "number", "env1", "name", "集群1", "enable", "1",
            "serviceurl", services.url()).getPkValue();
        Object tenant = HostSupport.save("mc_tenants", "billno", "t1", "cluster", env).getPkValue();
        // The data centre is enabled, so it is the one row offered on the options page, as
        // datacenters[1] below expects.
        return HostSupport.save("mc_datacenter_entity", "number", "dc1", "name", "财务中心", "tenantid", tenant,
            "enable", "1").getPkValue();
    }

    /** The wizard of the cluster env1 opened from the cluster list. */
    private static void openWizard(Host host) {
        host.step("list mc_environment_entity");
        host.step("select env1");
        host.step("click upgrade");
    }

    /** Validation started, polled until it ends and its dialog closed. */
    private static void validate(Host host) {
        // Starts validation, lets the progress dialog poll once, closes it and reprints the wizard
        // so the validation result is in the output.
        host.step("click btn_validate");
        host.step("tick progress_bar");
        host.step("close");
        host.step("show");
    }

    @Test
    void wholePatchValidatedThenUpgradedOnOneDataCentreEndingInTheHistoryWithTheNewVersion() throws Exception {
        Host host = HostSupport.start();
        Patches.warehouse(warehouse);
        Patches.upload(host, warehouse, "pkg_fi", "2.0", "cosmic_fi", "6.0.2");
        Object dc = cluster();
        openWizard(host);
        assertTrue(printed(host, "whole_name=pkg_fi, whole_path=pkg_fi, whole_products=cosmic_fi, whole_state=可升级"));
        // Picks the first whole patch; the first next lists the cluster's one data centre, and the
        // second next asks for confirmation before validation.
        host.step("entry whole_entity 1");
        host.step("click btn_next");
        assertTrue(printed(host, "  datacenters[1] {fbasedataid=" + dc + ", id=0}"));
        host.step("click btn_next");
        host.step("confirm yes");
        validate(host);
        assertTrue(printed(host, "<td>校验成功。</td>"));
        // Next after a successful validation starts the run; a single tick is expected to carry it
        // to its end.
        host.step("click btn_next");
        // the run's detail in the wizard, polled to its end: the app store's step, the data centre's script log
        host.step("tick progress_bar");
        assertTrue(printed(host, "[progress] progress_bar 100% (stopped)"));
        host.step("in pnl_content1 show");
        assertTrue(printed(host, ", item=cosmic_fi V6.0.2, number=1, result=成功}"));
        host.step("in pnl_content3 edit dc_entry 1");
        assertTrue(printed(host, "  dm_logs row 1: scriptname=cosmic_fi V6.0.2, "));
        assertTrue(printed(host, ", state=SUCCESS, (state #1BA854)"));

        // A null filter loads every record; index 0 works because this test starts exactly one run
        // and one validation task.
        DynamicObject run = BusinessDataServiceHelper.load("mc_upgrade_record", "id", null)[0];
        assertEquals("SUCCESS", run.getString("result"));
        // With one data centre chosen, the stored list is just that id.
        assertEquals(String.valueOf(dc), run.getString("datacenters"));
        assertTrue(run.getString("products").contains("\"number\":\"cosmic_fi\""));
        assertTrue(run.getString("statuslog").contains("\"process\":100"));
        // A successful run is expected to write the new version both for the data centre and for
        // the app-store target.
        assertEquals("6.0.2", version("datacenterid", dc).getString("version"));
        assertEquals("6.0.2", version("target", "appstore").getString("version"));
        DynamicObject task = BusinessDataServiceHelper.load("mc_validate_task", "id", null)[0];
        // The validation task is tied to the run through updateid.
        assertEquals(run.getLong("id"), task.getLong("updateid"));
        host.step("list mc_upgrade_record");
        assertTrue(printed(host, "result=SUCCESS, op=详情 | 回滚"));
    }

    private static DynamicObject version(String field, Object value) {
        // Loads the version record matching one field; the tests rely on a single match.
        return BusinessDataServiceHelper.loadSingle("mc_version_record", "version",
            new QFilter(field, "=", value).toArray());
    }

    @Test
    void separatePatchForAProductTheClusterLacksFailsValidationWithItsReportThenIsRevalidated() throws Exception {
        Host host = HostSupport.start();
        Patches.warehouse(warehouse);
        Patches.upload(host, warehouse, "eme_hr", "3.1", "cosmic_hr", "6.0.1");
        cluster();
        openWizard(host);
        host.step("click tab_eme_patch");
        host.step("entry eme_entity 1");
        host.step("click btn_next");
        host.step("click btn_next");
        host.step("confirm yes");
        validate(host);
        assertTrue(printed(host, "type=产品检测, typenumber=patch_product} (state #FB2323)"));
        assertTrue(printed(host, "description_tag=数据中心【财务中心】未安装产品【cosmic_hr】。"));
        assertTrue(printed(host, "校验失败：升级前合法性校验失败<font color=#FB2323>1</font>项。"));
        assertTrue(printed(host, "[client] updateControlMetadata btn_validate {text={zh_CN=重新校验}}"));
        // Row 2 of the validation detail is opened for its long description and then its help
        // link, which ends with the check's typenumber as anchor.
        host.step("entry validate_detail 2");
        host.step("click validate_detail.desc");
        assertTrue(printed(host, "[open] mc_largertextedit Modal"));
        host.step("close");
        host.step("click validate_detail.solution");
        assertTrue(printed(host, "/mcValidateHelp.html#patch_product"));

        host.step("click btn_export");
        assertTrue(printed(host, "[success] 导出成功。"));
        // The export is found as the first url line naming an xlsx; substring(6) strips the "[url]
        // " prefix before the temp-file cache resolves the path.
        String url = host.getOutput().stream().filter(l -> l.startsWith("[url] ") && l.contains("xlsx"))
            .findFirst().orElseThrow().substring(6);
        try (XSSFWorkbook book = new XSSFWorkbook(Files.newInputStream(
            CacheFactory.getCommonCacheFactory().getTempFileCache().getPath(url)))) {
            // The sheet's row 1, cell 4 holds the overall result, and row 4, cell 3 holds the
            // failed check's result.
            assertEquals("校验结果：失败", book.getSheetAt(0).getRow(1).getCell(4).getStringCellValue());
            assertEquals("失败", book.getSheetAt(0).getRow(4).getCell(3).getStringCellValue());
        }
        host.step("click btn_validate");
        assertTrue(printed(host, "[form] mc_validate_progress \"重新校验进度。\""));
        assertTrue(printed(host, "  lbl_desc: 0/1执行中"));
        host.step("tick progress_bar");
        // Re-validation is expected to stop once more, so the stopped-bar line now appears twice:
        // once from the first validation and once from this one.
        assertEquals(2, host.getOutput().stream().filter("[progress] progress_bar 100% (stopped)"::equals).count());
    }

    @Test
    void noPatchChosen() {
        Host host = HostSupport.start();
        Patches.warehouse(warehouse);
        cluster();
        openWizard(host);
        host.step("click btn_next");
        assertTrue(printed(host, "[tip] 请选择要升级的补丁包。"));
        assertEquals("mc_upgrade_patch", host.current().getEntityId());
    }

    @Test
    void noDataCentreChosenAndTheOptionsDependingOnEachOther() throws Exception {
        Host host = HostSupport.start();
        Patches.warehouse(warehouse);
        Patches.upload(host, warehouse, "pkg_fi", "2.0", "cosmic_fi", "6.0.2");
        cluster();
        Object env = HostSupport.save("mc_environment_entity", "number", "env2", "enable", "1").getPkValue();
        // The wizard is opened directly for env2, which has no tenant, so its data-centre list
        // must open empty without an exception.
        host.step("open mc_upgrade envId=" + env + " upgradeType=1 allDcIds=");
        host.step("entry whole_entity 1");
        host.step("click btn_next");
        host.step("click datacenters");
        assertFalse(printed(host, "[exception]"));
        assertEquals(List.of(), ((ListView) host.current()).getRows());
        host.step("close");
        // Options depend on each other: clearing upgrade_datacenter clears upgrade_metadata, and
        // clearing upgrade_appstore clears a jar_hotswap that was just set.
        host.step("set upgrade_datacenter false");
        assertEquals(false, host.current().getModel().getValue("upgrade_metadata"));
        host.step("set jar_hotswap true");
        host.step("set upgrade_appstore false");
        assertEquals(false, host.current().getModel().getValue("jar_hotswap"));
        // Next with no data centre is refused with an error, and the wizard stays on the options
        // page.
        host.step("click btn_next");
        assertTrue(printed(host, "[error] 请选择数据中心。"));
        assertEquals("mc_upgrade_option", host.current().getEntityId());
    }
}
