/*
 * Tests a tenant's forbidden-service rules from end to end. Rules are created through the
 * mc_service_forbidden list and edit forms, published to ZooKeeper as a JSON array at
 * serviceforbidden/t1/<data centre id> under the cluster's root, and read back into the table by
 * ForBiddenService.syncZk2Db. ruleList seeds cluster c1, tenant t1 and dc1 and opens the list
 * filtered to them, so it must run before newRule or published. newRule fills in an unsaved rule,
 * and published reads the node.
 */
package kd.bos.mc.tenant.serviceforbidden;

import static kd.bos.mc.HostSupport.printed;
import static kd.bos.mc.resource.DbConnectionTest.closedPort;
import static kd.bos.mc.resource.DbConnectionTest.load;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import kd.bos.mc.ClusterServices;
import kd.bos.mc.HostSupport;
import kd.bos.mc.deploy.service.ZkDeployService;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.service.ForBiddenService;
import kd.bos.runner.Host;
import kd.bos.runner.Store;

class ServiceForbiddenTest {
    /**
     * Shared by all instances. JUnit builds one instance per test, so each test gets its own root,
     * such as /sf1 or /sf2.
     */
    private static final AtomicInteger ROOT = new AtomicInteger();

    @RegisterExtension
    final ClusterServices services = new ClusterServices();

    private final String root = "/sf" + ROOT.incrementAndGet();
    /**
     * Set by ruleList and read by newRule and published; they stay null until ruleList has run.
     */
    private DynamicObject env;
    private DynamicObject tenant;
    private DynamicObject dc;

    /** Cluster c1 (the tests' ZooKeeper under a root of its own, the services stand-in), tenant t1 with dc1; its rules. */
    private Host ruleList() throws Exception {
        Host host = HostSupport.start();
        env = HostSupport.save("mc_environment_entity", "number", "c1", "name", "集群一", "zkurl", HostSupport.zooKeeper(),
            "zkrootpath", root, "serviceurl", services.url());
        tenant = HostSupport.save("mc_tenants", "billno", "t1", "cluster", env.getPkValue());
        dc = HostSupport.save("mc_datacenter_entity", "number", "dc1", "name", "数据中心一", "tenantid", tenant.getPkValue());
        // The list gets the tenant id, cluster id and tenant number as parameters, so rules
        // created from it belong to t1 in c1.
        host.step("list mc_service_forbidden tenantId=" + tenant.getPkValue() + " clusterId=" + env.getPkValue()
            + " tenantnumber=t1");
        return host;
    }

    /** A rule forbidding the export of list bd_material in dc1, from the start to the end given; not saved yet. */
    private void newRule(Host host, String start, String end) {
        host.step("click tblnew");
        host.step("set datacenter " + dc.getPkValue());
        host.step("set formid bd_material");
        host.step("set entrymethod select");
        host.step("set type list");
        // Takes the first function the combo offers. For a bd_material list this turns out to be
        // export, as createdRuleIsPublished checks.
        host.step("set funname " + ((ComboEdit) host.current().getControl("funname")).getComboItems().get(0).getValue());
        host.step("set starttime " + start);
        host.step("set endtime " + end);
        host.step("set enable true");
    }

    private String published() throws Exception {
        try (ZkDeployService zk = new ZkDeployService(HostSupport.zooKeeper(), root, null, null)) {
            // Returns the text of the node for t1 and dc1. After the last rule is deleted this is
            // null, as enableDisableAndDelete expects.
            return zk.read("serviceforbidden/t1/" + dc.getPkValue());
        }
    }

    @Test
    void createdRuleIsPublished() throws Exception {
        Host host = ruleList();
        assertTrue(printed(host, "  tenantnumber: t1"));
        newRule(host, "2030-01-01 00:00:00", "2030-02-01 00:00:00");
        // Choosing form bd_material fills in the name of its application.
        assertEquals("基础资料", host.current().getModel().getValue("appname"));
        host.step("click bar_save");
        assertTrue(printed(host, "[success] 保存成功"));
        // The node holds an array whose first rule carries the stored id plus the function's key
        // and argument.
        JSONObject rule = JSON.parseArray(published()).getJSONObject(0);
        assertEquals(load("mc_service_forbidden")[0].getPkValue(), rule.getLong("id"));
        assertEquals("tblexport", rule.getString("funkeyparams"));
        assertEquals("xlsx", rule.getString("funargsparams"));
        host.step("close");
        host.step("click tblrefresh");
        host.step("show");
        assertTrue(printed(host, "displayfunname=引出, funparams={\"key\":\"tblexport\",\"methodName\":\"exportList\","
            + "\"args\":[\"xlsx\"]}, starttime=2030-01-01 00:00:00.0, endtime=2030-02-01 00:00:00.0, state=已启用"));
    }

    @Test
    void rulesReadBackFromZooKeeper() throws Exception {
        Host host = ruleList();
        newRule(host, "2030-01-01 00:00:00", "2030-02-01 00:00:00");
        host.step("click bar_save");
        try (ZkDeployService zk = new ZkDeployService(HostSupport.zooKeeper(), root, null, null)) {
            // Replaces the node with one disabled rule, id 77 for bd_unit. The sync then replaces
            // the stored rule with it, taking the data centre from the node's path; the start time
            // is expected to read as 2030-01-01.
            zk.publish("serviceforbidden/t1/" + dc.getPkValue(), "[{\"id\":77,\"formid\":\"bd_unit\",\"funkeyparams\":\"bar_save\","
                + "\"funmethodnameparams\":\"save\",\"starttime\":1893456000000,\"endtime\":1896134400000,\"enable\":false}]");
        }
        ForBiddenService.syncZk2Db(new Tenant(tenant));
        DynamicObject[] rules = load("mc_service_forbidden");
        assertEquals(1, rules.length);
        assertEquals(77L, rules[0].getPkValue());
        assertEquals("bd_unit", rules[0].getString("formid"));
        assertEquals(dc.getPkValue(), rules[0].getDynamicObject("datacenter").getPkValue());
        assertEquals("2030-01-01", String.format("%tF", rules[0].getDate("starttime")));
        assertFalse(rules[0].getBoolean("enable"));
    }

    @Test
    void enableDisableAndDelete() throws Exception {
        Host host = ruleList();
        newRule(host, "2030-01-01 00:00:00", "2030-02-01 00:00:00");
        host.step("click bar_save");
        host.step("close");
        newRule(host, "2030-03-01 00:00:00", "2030-04-01 00:00:00");
        host.step("click bar_save");
        host.step("close");
        host.step("click tblrefresh");
        // With two rows selected, modify refuses to edit more than one, while disable applies to
        // both. After that, no published rule contains true.
        host.step("select 1 2");
        host.step("click tblmodify");
        assertTrue(printed(host, "[error] 无法同时编辑多个服务降级，请检查。"));
        host.step("click tbldisable");
        assertTrue(printed(host, "[success] 禁用服务降级成功。"));
        host.step("show");
        assertTrue(printed(host, "state=已禁用"));
        assertFalse(published().contains("true"));
        // Deleting one rule republishes the array with one entry left. Deleting the last removes
        // the node, and the table ends up empty.
        host.step("select 1");
        host.step("click tbldel");
        assertEquals(1, JSON.parseArray(published()).size());
        host.step("select 1");
        host.step("click tbldel");
        assertNull(published());
        assertEquals(0, load("mc_service_forbidden").length);
    }

    @Test
    void refusedRules() throws Exception {
        Host host = ruleList();
        // The end time here is before the start time, so the save is refused.
        newRule(host, "2030-02-01 00:00:00", "2030-01-01 00:00:00");
        host.step("click bar_save");
        assertTrue(printed(host, "[error] 结束时间须晚于开始时间。"));
        host.step("close");
        host.step("click tblnew");
        // A rule typed in by hand with no data centre or form code is refused.
        host.step("set entrymethod input");
        host.step("set funkeyparams bar_audit");
        host.step("set funmethodnameparams audit");
        host.step("set starttime 2030-01-01 00:00:00");
        host.step("set endtime 2030-02-01 00:00:00");
        host.step("click bar_save");
        assertTrue(printed(host, "[error] 请填写数据中心、表单编码。"));
        host.step("close");

        // With the cluster's ZooKeeper moved to a closed port, the save reports that it gets no
        // answer and stores no rule.
        Store.update("UPDATE t_mc_environment SET fzkurl = ?", "127.0.0.1:" + closedPort());
        newRule(host, "2030-01-01 00:00:00", "2030-02-01 00:00:00");
        host.step("click bar_save");
        assertTrue(printed(host, "does not answer"));
        assertEquals(0, load("mc_service_forbidden").length);
    }

    @Test
    void dataCentrePickerOfANewRuleWithoutTenant() {
        // The list is opened without tenant parameters, yet the data-centre picker must still open
        // as a modal list with no exception.
        Host host = HostSupport.start();
        host.step("list mc_service_forbidden");
        host.step("click tblnew");
        host.step("click datacenter");
        assertFalse(printed(host, "[exception]"));
        assertTrue(printed(host, "[open] mc_datacenter_entity list Modal"));
    }
}
