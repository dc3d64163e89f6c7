/*
 * Tests the cluster's version history, the per-data-centre version form and the version export.
 * version() saves one current product version for a data centre with a type (v or eme), a format
 * version and a region. One test checks which versions the history shows for each tree node and
 * chosen data centre, and how mc_dc_versions splits them into emergency and standard patch grids.
 * Another checks the tip shown when no data centre is chosen. The last exports the cluster's
 * versions as JSON from the temp-file cache and checks one detail of the tenant.
 */
package kd.bos.mc.version;

import static kd.bos.mc.HostSupport.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Date;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.mc.HostSupport;
import kd.bos.runner.Host;

class VersionRecordsTest {

    /** A current product version of a data centre. */
    private static void version(Object dc, String product, String version, String type, String formatver, String region) {
        HostSupport.save("mc_version_record", "datacenterid", dc, "productnumber", product, "version", version,
            "type", type, "formatver", formatver, "region", region, "isv", "kingdee", "executetime", new Date());
    }

    @Test
    void currentVersionsOfTheClusterDataCentresByType() {
        Host host = HostSupport.start();
        Object env = HostSupport.save("mc_environment_entity", "number", "env1", "enable", "1").getPkValue();
        Object tenant = HostSupport.save("mc_tenants", "billno", "t1", "cluster", env).getPkValue();
        Object dc1 = HostSupport.save("mc_datacenter_entity", "number", "dc1", "name", "财务", "tenantid", tenant).getPkValue();
        Object dc2 = HostSupport.save("mc_datacenter_entity", "number", "dc2", "name", "人力", "tenantid", tenant).getPkValue();
        // dc1 gets a v-type and an eme-type record, while dc2 gets only a v-type record for
        // another product.
        version(dc1, "cosmic_fi", "6.0.2", "v", "3.0", "constellation");
        version(dc1, "cosmic_fi_eme", "6.0.2.1", "eme", "3.1", "");
        version(dc2, "cosmic_hr", "6.0.1", "v", "3.0", "");
        host.step("list mc_environment_entity");
        host.step("select env1");
        host.step("click versions_history");
        // The history is expected to open on dc1's v-type record alone, with the constellation
        // region shown by its label, and without dc2's record.
        assertTrue(printed(host, "  list row 1: productnumber=cosmic_fi, version=6.0.2, region=星座旗舰"));
        assertFalse(printed(host, "list row 2"));
        host.step("tree tree_types eme");
        host.step("show");
        assertTrue(printed(host, "  list row 1: productnumber=cosmic_fi_eme, version=6.0.2.1, region="));
        host.step("tree tree_types ptc");
        host.step("show");
        // No record has the ptc type, so that node's list is empty.
        assertTrue(printed(host, "  list: (no rows)"));
        // Choosing dc2 and the vr node lists dc2's cosmic_hr record.
        host.step("click datacenter");
        host.step("select dc2");
        host.step("click btnok");
        host.step("tree tree_types vr");
        host.step("show");
        assertTrue(printed(host, "  list row 1: productnumber=cosmic_hr"));

        // Even though dc2 comes first in idNameMap, the form is expected to start on dc1 (财务),
        // with its eme record in the emergency grid and its v record in the standard grid.
        host.step("open mc_dc_versions idNameMap={\"" + dc2 + "\":\"人力\",\"" + dc1 + "\":\"财务\"}");
        assertTrue(printed(host, "  datacenter = 财务"));
        assertTrue(printed(host, "entryentity212[1] {id=0, patchtype1=紧急补丁, textfield6212=cosmic_fi_eme, "));
        assertTrue(printed(host, "entryentity21[1] {id=0, patchtype2=标准补丁, textfield621=cosmic_fi, "));
        // For dc2 the first grid holds its one v-type record as a standard patch, and no second
        // row appears.
        host.step("set datacenter 人力");
        host.step("show");
        assertTrue(printed(host, "entryentity212[1] {id=0, patchtype1=标准补丁, textfield6212=cosmic_hr, "));
        assertFalse(printed(host, "entryentity212[2]"));
    }

    @Test
    void noDataCentreChosen() {
        Host host = HostSupport.start();
        // The form is opened with a tenant list but no data centre, so choosing a type node gives
        // the tip to choose a data centre first.
        host.step("open mc_version_records tenantIds=[1]");
        host.step("tree tree_types eme");
        assertTrue(printed(host, "[tip] 请先选择数据中心。"));
    }

    @Test
    void exportOfTheClusterVersionRecords() throws Exception {
        Host host = HostSupport.start();
        Object env = HostSupport.save("mc_environment_entity", "number", "env1", "name", "集群1", "enable", "1",
            "createtime", new Date()).getPkValue();
        Object tenant = HostSupport.save("mc_tenants", "billno", "t1", "name", "租户1", "cluster", env, "companyname",
            "示例公司", "creditcode", "91110000000000000X").getPkValue();
        Object dc = HostSupport.save("mc_datacenter_entity", "number", "dc1", "name", "财务", "tenantid", tenant).getPkValue();
        version(dc, "cosmic_fi", "6.0.2", "v", "3.0", "");
        host.step("list mc_environment_entity");
        host.step("select env1");
        host.step("click export_versions");
        // The export is the first url line; substring(6) strips the "[url] " prefix before the
        // temp-file cache resolves the file.
        String url = host.getOutput().stream().filter(l -> l.startsWith("[url] ")).findFirst().orElseThrow().substring(6);
        JSONObject record = JSON.parseObject(Files.readString(CacheFactory.getCommonCacheFactory().getTempFileCache()
            .getPath(url)));
        // versionDetails is keyed by the tenant id as a string, and each key holds an array of
        // per-data-centre product versions.
        JSONObject detail = record.getJSONObject("versionDetails").getJSONArray(String.valueOf(tenant)).getJSONObject(0);
        assertEquals("财务", detail.getString("dataCenter"));
        assertEquals("cosmic_fi", detail.getString("productNumber"));
        assertEquals("6.0.2", detail.getString("version"));
    }
}
