/*
 * Tests the optional upgrade form, where a cluster's data centres are picked and a patch from the
 * warehouse is chosen and run. The cluster helper gives each cluster a clusterrestart entry in its
 * advanced configuration, plus one enabled and one disabled data centre. This lets the tests check
 * that the restart choice follows the cluster and that only the enabled centres of the chosen
 * cluster are offered. The second test covers a cluster with no centres, where the form refuses to
 * go on.
 */
package kd.bos.mc.upgrade;

import static kd.bos.mc.HostSupport.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.ClusterServices;
import kd.bos.mc.HostSupport;
import kd.bos.runner.Host;
import kd.bos.runner.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class UpgradeOptionalTest {
    @RegisterExtension
    final ClusterServices services = new ClusterServices();
    @TempDir
    Path warehouse;

    /** A cluster whose upgrade configuration says whether it restarts, with an enabled and a disabled data centre. */
    private DynamicObject cluster(String number, String restart) {
        DynamicObject env = HostSupport.save("mc_environment_entity", "number", number, "name", number, "enable", "1",
            "serviceurl", services.url());
        // get(0) on the next line must be the row just added, which holds only while the cluster
        // has no other advanced configuration row; Store.save then persists the key and value
        // together.
        env.getDynamicObjectCollection("advanceconfig").addNew().set("advancekey", "mc.upgrade.clusterrestart");
        env.getDynamicObjectCollection("advanceconfig").get(0).set("advancevalue", restart);
        Store.save(env);
        Object tenant = HostSupport.save("mc_tenants", "billno", "t_" + number, "cluster", env.getPkValue()).getPkValue();
        HostSupport.save("mc_datacenter_entity", "number", "dc_" + number, "name", "财务", "tenantid", tenant, "enable", "1");
        HostSupport.save("mc_datacenter_entity", "number", "old_" + number, "tenantid", tenant, "enable", "0");
        return env;
    }

    @Test
    void restartFixedByTheClusterAndDataCentresOfTheClusterThenAPackagePickedValidatedAndRun() throws Exception {
        Host host = HostSupport.start();
        Patches.warehouse(warehouse);
        Patches.upload(host, warehouse, "eme_fi", "3.1", "cosmic_fi", "6.0.2");
        Patches.upload(host, warehouse, "pkg_fi", "2.0", "cosmic_fi", "6.0.2");
        // env1's value is written as False and env2's as true. For env1 the form fixes
        // radiogroupfield at 2 and disables it, and the run later shows no restart segment.
        cluster("env1", "False");
        cluster("env2", "true");
        host.step("list mc_environment_entity");
        host.step("select env1");
        host.step("click upgrade_datacenter");
        assertEquals("2", host.current().getModel().getValue("radiogroupfield"));
        assertFalse(host.current().isEnabled("radiogroupfield"));
        assertTrue(printed(host, "[client] updateControlMetadata labelap {fc=#bbbbbb}"));
        // The picker lists dc_env1 alone: both the disabled old_env1 and env2's centre are left
        // out.
        host.step("click datacenters");
        assertTrue(printed(host, "[form] mc_datacenter_entity \"选择数据中心\""));
        assertTrue(printed(host, "  row 1: number=dc_env1"));
        assertFalse(printed(host, "number=old_env1") || printed(host, "number=dc_env2"));
        host.step("select dc_env1");
        host.step("click btnok");
        host.step("click doupdate");
        // Of the two uploaded patches, eme_fi appears at row 2 with a path under sep/ and the
        // prefix eme_.
        assertTrue(printed(host, "  entryentity[2] {id=0, name=eme_fi, number=eme_fi, path=sep/eme_fi, prefix=eme_, "));
        host.step("click btnok");
        // Confirming before any patch row is chosen gives the tip to pick a patch, and the run
        // only starts after row 1 is entered.
        assertTrue(printed(host, "[tip] 请选择要升级的补丁包。"));
        host.step("entry entryentity 1");
        host.step("click btnok");
        host.step("tick progress_bar");
        host.step("click next");
        assertFalse(printed(host, "execute=重启服务"));
        host.step("tick progressbarap");
        assertTrue(printed(host, "[progress] progressbarap 100% (stopped)"));
        // The single record the run saved ends with result SUCCESS.
        assertEquals("SUCCESS", BusinessDataServiceHelper.load("mc_upgrade_record", "result", null)[0]
            .getString("result"));
    }

    @Test
    void noDataCentreChosenOrNoneToChoose() {
        Host host = HostSupport.start();
        Object env = HostSupport.save("mc_environment_entity", "number", "env1", "enable", "1").getPkValue();
        host.step("open mc_upgrade_optional envId=" + env + " existsSepPatch=true");
        // The cluster has no restart setting, so radiogroupfield starts at 1 and stays editable
        // here.
        assertEquals("1", host.current().getModel().getValue("radiogroupfield"));
        host.step("click doupdate");
        assertTrue(printed(host, "[error] 请选择数据中心。"));
        host.step("click datacenters");
        // A cluster without enabled centres gets an error instead of the picker, so the optional
        // form stays current.
        assertTrue(printed(host, "[error] 该集群无启用的数据中心。"));
        assertEquals("mc_upgrade_optional", host.current().getEntityId());
    }
}
