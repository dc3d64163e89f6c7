/*
 * Exercises the upgrade history of clusters: runs listed by kind, the list narrowed to clusters a
 * user is permitted to see, restart of a failed run, and rollback of a successful run through
 * ClusterServices, including a run over two data centres. The static run helper saves runs
 * straight into mc_upgrade_record, and UpgradeProgressTest reuses it. installed asks the cluster
 * services what they hold, while version reads the management centre's own record, so each
 * rollback is checked on both sides.
 */
package kd.bos.mc.upgrade;

import static kd.bos.mc.HostSupport.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.ClusterServices;
import kd.bos.mc.HostSupport;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.utils.MserviceApiUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class UpgradeHistoryTest {
    /**
     * Its url is saved as the cluster's serviceurl, so restart and rollback reach these services,
     * and installed queries them.
     */
    @RegisterExtension
    final ClusterServices services = new ClusterServices();
    /**
     * Made the patch warehouse in the two-data-centre test.
     */
    @TempDir
    Path warehouse;

    /** An upgrade run of a cluster: its kind, result and status log, cosmic_fi from 6.0.1 to 6.0.2 on the data centre. */
    static DynamicObject run(Object envId, String type, String result, Object dcId, String statusLog) {
        // datacenters holds the centre id as text, and oldversions maps that same id to the
        // previous version. Passing 1 gives datacenters "1" and oldversions {"1":"6.0.1"}, and the
        // restart test expects a rollback to bring back that 6.0.1.
        return HostSupport.save("mc_upgrade_record", "envid", envId, "type", type, "result", result, "starttime",
            new Date(), "datacenters", String.valueOf(dcId), "statuslog", statusLog, "products",
            "[{\"number\":\"cosmic_fi\",\"version\":\"6.0.2\",\"oldversions\":{\"" + dcId + "\":\"6.0.1\"},"
            + "\"isv\":\"kingdee\"}]");
    }

    @Test
    void historyOfAClusterByKindAndOfTheClustersAUserMaySee() {
        Host host = HostSupport.start();
        Object env1 = HostSupport.save("mc_environment_entity", "number", "env1", "name", "集群1", "enable", "1",
            "serviceurl", "http://127.0.0.1:1").getPkValue();
        Object env2 = HostSupport.save("mc_environment_entity", "number", "env2", "enable", "1").getPkValue();
        // env1 gets a type 1 and a type 2 run, env2 a run with an empty type, and cluster id 0 one
        // more. Only env1's runs may show on its history: type 1 under normal_list and type 2
        // under bg_list.
        run(env1, "1", "SUCCESS", 1, "");
        run(env1, "2", "FAILURE", 1, "");
        run(env2, "", "SUCCESS", 1, "");
        run(0L, "1", "SUCCESS", 1, "");
        host.step("list mc_environment_entity");
        host.step("select env1");
        host.step("click upgradelog");
        assertTrue(printed(host, "  cluster_number: 编码：env1"));
        assertTrue(printed(host, "  service_url: 服务地址：http://127.0.0.1:1"));
        assertTrue(printed(host, "  normal_list row 1: envid=" + env1 + ", type=1"));
        assertFalse(printed(host, "normal_list row 2"));
        assertTrue(printed(host, "  bg_list row 1: envid=" + env1 + ", type=2"));
        host.step("click tab_bg");
        host.step("select bg_list 1");
        // The chosen background run has an empty status log, so asking for its result reports that
        // the status cannot be obtained.
        host.step("click bg_list.result");
        assertTrue(printed(host, "[error] 升级状态信息无法获取，可能相关日志已删除。"));

        // The user is permitted only on env2, through an mc_permit row of type cluster. After
        // logging in as that user, both the record list and the history form show env2's run
        // alone.
        long user = HostSupport.addUser("u1", "1", null, false).getLong("id");
        HostSupport.save("mc_permit", "userid", user, "permtype", "cluster", "objid", env2);
        Host normal = HostSupport.relogin("u1");
        normal.step("list mc_upgrade_record");
        assertTrue(printed(normal, "  row 1: envid=" + env2 + ", type=, "));
        assertTrue(printed(normal, "result=SUCCESS, op=详情 | 回滚"));
        assertFalse(printed(normal, "row 2"));
        normal.step("open mc_upgrade_history");
        assertTrue(printed(normal, "  normal_list row 1: envid=" + env2));
        assertFalse(printed(normal, "normal_list row 2"));
    }

    @Test
    void restartAFailedRunThenRollItBackThroughTheClusterServices() throws Exception {
        Host host = HostSupport.start();
        Object env = HostSupport.save("mc_environment_entity", "number", "env1", "enable", "1", "serviceurl",
            services.url()).getPkValue();
        Object tenant = HostSupport.save("mc_tenants", "billno", "t1", "cluster", env).getPkValue();
        Object dc = HostSupport.save("mc_datacenter_entity", "number", "dc1", "tenantid", tenant, "enable", "1").getPkValue();
        // The status log marks the run as failed at 80, with the datacenterUpdate segment failed
        // for this centre. The restart below has to turn each of these into SUCCESS.
        Object run = run(env, "1", "FAILURE", dc, "{\"process\":80,\"stat\":\"FAILURE\",\"info\":[{\"processCode\":"
            + "\"datacenterUpdate\",\"status\":\"FAILURE\",\"dc_info\":{\"" + dc + "\":{\"status\":\"FAILURE\"}}}]}")
            .getPkValue();
        host.step("list mc_upgrade_record");
        host.step("select 1");
        host.step("click rollback");
        assertTrue(printed(host, "[tip] 只有升级成功的记录可以回滚。"));
        // The restart is accepted for a FAILURE run, while the rollback just above was refused for
        // it.
        host.step("click restart");
        host.step("confirm yes");
        assertTrue(printed(host, "[success] 重新升级成功。"));
        // The restart installs 6.0.2 on the cluster services and also writes it into the centre's
        // version record.
        assertEquals("6.0.2", installed(dc).getString("cosmic_fi"));
        assertEquals("6.0.2", version(dc).getString("version"));
        host.step("show");
        assertTrue(printed(host, "result=SUCCESS, op=详情 | 回滚"));
        // The stored status log is rewritten too: the overall stat, the first segment and the
        // centre's entry under datacenterUpdate all read SUCCESS.
        assertEquals("SUCCESS", UpdateService.getStatusLog((Long) run).getString("stat"));
        assertEquals("SUCCESS", UpdateService.getStatusLog((Long) run).getJSONArray("info").getJSONObject(0)
            .getString("status"));
        assertEquals("SUCCESS", UpdateService.getDataCenterStatus((Long) run, (Long) dc, "datacenterUpdate")
            .getString("status"));

        host.step("select 1");
        host.step("click rollback");
        host.step("confirm no");
        assertEquals("6.0.2", installed(dc).getString("cosmic_fi"));
        host.step("click rollback");
        host.step("confirm yes");
        assertTrue(printed(host, "[success] 回滚成功。"));
        // The rollback restores 6.0.1 on both sides and sets the result to ROLLBACK, after which
        // only the detail operation is offered.
        assertEquals("6.0.1", installed(dc).getString("cosmic_fi"));
        assertEquals("6.0.1", version(dc).getString("version"));
        host.step("show");
        assertTrue(printed(host, "result=ROLLBACK, op=详情"));
    }

    @Test
    void runOnTwoDataCentresRolledBackEachToItsOwnPreviousVersion() throws Exception {
        Host host = HostSupport.start();
        Patches.warehouse(warehouse);
        Patches.upload(host, warehouse, "pkg_fi", "2.0", "cosmic_fi", "6.0.3");
        Object env = HostSupport.save("mc_environment_entity", "number", "env1", "enable", "1", "serviceurl",
            services.url()).getPkValue();
        Object tenant = HostSupport.save("mc_tenants", "billno", "t1", "cluster", env).getPkValue();
        Object dc1 = HostSupport.save("mc_datacenter_entity", "number", "dc1", "tenantid", tenant, "enable", "1")
            .getPkValue();
        Object dc2 = HostSupport.save("mc_datacenter_entity", "number", "dc2", "tenantid", tenant, "enable", "1")
            .getPkValue();
        // Only dc1 has a version record before the run. So the rollback returns dc1 to 6.0.2,
        // while dc2 loses both cosmic_fi on the services and its record.
        HostSupport.save("mc_version_record", "datacenterid", dc1, "productnumber", "cosmic_fi", "version", "6.0.2");
        // The validate form is opened directly with the run's parameters: both centres, only the
        // datacenter step, and no restart.
        host.step("open mc_upgrade_validate clusterId=" + env + " path=pkg_fi product=cosmic_fi strDcId=" + dc1 + ","
            + dc2 + " upgradeType=1 executeSteps={\"mc.upgrade.datacenter\":true} patchType={\"code\":0} restartEnv=false"
            + " upgradeMode=0");
        host.step("tick progress_bar");
        host.step("click next");
        host.step("tick progressbarap");
        assertEquals("6.0.3", version(dc2).getString("version"));
        host.step("list mc_upgrade_record");
        host.step("select 1");
        host.step("click rollback");
        host.step("confirm yes");
        assertEquals("6.0.2", installed(dc1).getString("cosmic_fi"));
        assertEquals("6.0.2", version(dc1).getString("version"));
        assertFalse(installed(dc2).containsKey("cosmic_fi"));
        assertNull(version(dc2));
    }

    @Test
    void noUpgradeRecordSelected() {
        Host host = HostSupport.start();
        Object env = HostSupport.save("mc_environment_entity", "number", "env1", "enable", "1").getPkValue();
        // The history form opens with a failed run listed but none selected. Restart there and
        // detail on the record list must each give the same tip, so it is printed twice in all.
        run(env, "1", "FAILURE", 1, "");
        host.step("open mc_upgrade_history clusterId=" + env);
        host.step("click normal_restart");
        assertTrue(printed(host, "[tip] 请先选择升级记录。"));
        host.step("list mc_upgrade_record");
        host.step("click detail");
        assertEquals(2, host.getOutput().stream().filter(l -> l.equals("[tip] 请先选择升级记录。")).count());
    }

    /** The versions the cluster's services keep for the data centre. */
    private JSONObject installed(Object dcId) throws Exception {
        // The cast to long unboxes dcId, so dcId must be a Long such as the saved centres' primary
        // keys.
        String token = MserviceApiUtil.getAccessToken(services.url(), (long) dcId, 2000);
        HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
            URI.create(services.url() + "/mc/versions")).header("access_token", token).build(),
            HttpResponse.BodyHandlers.ofString());
        // The reply's data object maps product numbers to versions, and a product the centre lacks
        // has no key, which the two-centre test checks with containsKey.
        return JSON.parseObject(answer.body()).getJSONObject("data");
    }

    /** The management centre's record of the data centre's cosmic_fi version. */
    private static DynamicObject version(Object dcId) {
        // Only the version field of the record matching the centre and cosmic_fi is loaded. When
        // there is no such record the result is null, as the two-centre test asserts for dc2.
        return BusinessDataServiceHelper.loadSingle("mc_version_record", "version",
            new QFilter("datacenterid", "=", dcId).and("productnumber", "=", "cosmic_fi").toArray());
    }
}
