/*
 * Tests the validation form opened directly with the parameters of a whole-patch upgrade of one
 * data centre. open() uploads the patch, saves the cluster, tenant and data centre, and returns
 * the host command carrying their ids. With the cluster pointing at the ClusterServices url,
 * validation ends in status A, and next opens the run's progress, which ends with the record
 * SUCCESS. With a url whose token request fails, validation ends in status D, and retry starts a
 * second validation task.
 */
package kd.bos.mc.upgrade.validate;

import static kd.bos.mc.HostSupport.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.mc.ClusterServices;
import kd.bos.mc.HostSupport;
import kd.bos.mc.upgrade.Patches;
import kd.bos.runner.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class UpgradeValidateFormTest {
    @RegisterExtension
    final ClusterServices services = new ClusterServices();
    @TempDir
    Path warehouse;

    /** The deprecated validation of a whole patch for a cluster's data centre, its services at the url given. */
    private String open(Host host, String serviceUrl) throws Exception {
        Patches.warehouse(warehouse);
        Patches.upload(host, warehouse, "pkg_fi", "2.0", "cosmic_fi", "6.0.2");
        Object env = HostSupport.save("mc_environment_entity", "number", "env1", "enable", "1", "serviceurl",
            serviceUrl).getPkValue();
        Object tenant = HostSupport.save("mc_tenants", "billno", "t1", "cluster", env).getPkValue();
        Object dc = HostSupport.save("mc_datacenter_entity", "number", "dc1", "name", "财务中心", "tenantid", tenant,
            "enable", "1").getPkValue();
        // The parameters pass the cluster and data-centre ids, the patch path and product, and
        // only the data-centre step enabled.
        return "open mc_upgrade_validate clusterId=" + env + " path=pkg_fi product=cosmic_fi strDcId=" + dc
            + " upgradeType=1 executeSteps={\"mc.upgrade.datacenter\":true} patchType={\"code\":0} restartEnv=false"
            + " upgradeMode=0 dcIds=[" + dc + "]";
    }

    @Test
    void validatedThenNextStartsTheRunAndShowsItsProgress() throws Exception {
        Host host = HostSupport.start();
        host.step(open(host, services.url()));
        assertTrue(printed(host, "[open] mc_progress Modal"));
        host.step("tick progress_bar");
        assertTrue(printed(host, "[close] mc_progress"));
        host.step("show");
        assertTrue(printed(host, "  status = A"));
        host.step("click next");
        assertTrue(printed(host, "[open] mc_upgrade_progress Modal"));
        host.step("tick progressbarap");
        assertEquals("SUCCESS", BusinessDataServiceHelper.load("mc_upgrade_record", "id", null)[0].getString("result"));
    }

    @Test
    void failedValidationRetriedWithANewTask() throws Exception {
        Host host = HostSupport.start();
        // This url makes the token request fail, so validation ends in status D with the token
        // error printed.
        host.step(open(host, "http://127.0.0.1:1"));
        host.step("tick progress_bar");
        host.step("show");
        assertTrue(printed(host, "  status = D"));
        assertTrue(printed(host, "获取苍穹token失败"));
        host.step("click retry");
        host.step("tick progress_bar");
        // The retry is expected to create a new validation task rather than reuse the failed one,
        // giving two tasks.
        assertEquals(2, BusinessDataServiceHelper.load("mc_validate_task", "id", null).length);
    }
}
