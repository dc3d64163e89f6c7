/*
 * Sends broadcast messages from the message_broadcast form to a cluster's services, lists and
 * recalls them from broadcast_history, and checks what the cluster's /mc/broadcast endpoint then
 * returns for a data centre. The ClusterServices extension supplies the endpoint. cluster
 * registers it as the service URL of cluster c1, so broadcasts, token requests and recalls all go
 * there. fillIn fills in and submits the form up to its confirmation, and each test then answers
 * that confirmation itself. The failure tests break the login or the URL after the data is in
 * place, to show which stored records survive.
 */
package kd.bos.mc.environment;

import static kd.bos.mc.HostSupport.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.ClusterServices;
import kd.bos.mc.HostSupport;
import kd.bos.mc.resource.DbConnectionTest;
import kd.bos.mc.utils.MserviceApiUtil;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Host;
import kd.bos.runner.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class BroadcastTest {
    @RegisterExtension
    final ClusterServices services = new ClusterServices();

    /** A cluster at the url with tenant t1 and its data centres dc1, dc2 (enabled) and dc3 (disabled). */
    private static DynamicObject cluster(String url) {
        DynamicObject env = HostSupport.save("mc_environment_entity", "number", "c1", "name", "生产集群",
            "serviceurl", url, "enable", "1");
        DynamicObject tenant = HostSupport.save("mc_tenants", "billno", "t1", "cluster", env.getPkValue());
        HostSupport.save("mc_datacenter_entity", "number", "dc1", "name", "财务", "tenantid", tenant.getPkValue(), "enable", "1");
        HostSupport.save("mc_datacenter_entity", "number", "dc2", "name", "人力", "tenantid", tenant.getPkValue(), "enable", "1");
        // dc3 is disabled, so the picker leaves it out even though it belongs to t1.
        HostSupport.save("mc_datacenter_entity", "number", "dc3", "name", "旧", "tenantid", tenant.getPkValue(), "enable", "0");
        return env;
    }

    private static void fillIn(Host host, Object envId, String title, String... dcs) {
        host.step("open message_broadcast envId=" + envId);
        host.step("set title " + title);
        host.step("set richtexteditorap <p>今晚停机</p>");
        host.step("set duringtime 30");
        host.step("click datacenters");
        // Data centres are picked by number, and the numbers are space-joined into one select
        // step.
        host.step("select " + String.join(" ", dcs));
        host.step("click btnok");
        // broadcast raises a confirmation that fillIn leaves unanswered.
        host.step("click broadcast");
    }

    /** The messages the cluster's pages show for a data centre of tenant t1. */
    private JSONArray shown(Object dcId) throws Exception {
        String url = services.url();
        // The token is scoped to tenant t1 and the given data centre, so the reply holds only the
        // messages that data centre receives.
        String token = MserviceApiUtil.getAccessToken(url, "t1", String.valueOf(dcId), 2000, false);
        HttpResponse<String> list = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url + "/mc/broadcast"))
            .header("access_token", token).build(), HttpResponse.BodyHandlers.ofString());
        return JSON.parseObject(list.body()).getJSONArray("data");
    }

    @Test
    void sendListPreviewAndRecall() throws Exception {
        Host host = HostSupport.start();
        DynamicObject env = cluster(services.url());
        // A second cluster, with its own tenant, data centre and history row, checks that the
        // picker and the history list both filter by envId.
        DynamicObject other = HostSupport.save("mc_environment_entity", "number", "c2", "name", "测试集群", "enable", "1");
        DynamicObject otherTenant = HostSupport.save("mc_tenants", "billno", "t2", "cluster", other.getPkValue());
        HostSupport.save("mc_datacenter_entity", "number", "dc9", "tenantid", otherTenant.getPkValue(), "enable", "1");
        HostSupport.save("broadcast_history", "clusterid", other.getString("id"), "title", "other");
        fillIn(host, env.getPkValue(), "停机通知", "dc1", "dc2");
        assertTrue(printed(host, "row 2: number=dc2"));
        // Only dc1 and dc2 are offered, because dc3 is disabled and dc9 belongs to the other
        // cluster.
        assertFalse(printed(host, "row 3:"));
        host.step("confirm yes");
        assertTrue(printed(host, "[success] 消息广播成功。"));
        Object dc1 = BusinessDataServiceHelper.loadSingle("mc_datacenter_entity", "id",
            new QFilter("number", "=", "dc1").toArray()).getPkValue();
        assertEquals("停机通知", shown(dc1).getJSONObject(0).getString("title"));

        host.step("list broadcast_history envIds=" + env.getPkValue());
        assertTrue(printed(host, "row 1: title=停机通知, v_cluster=生产集群, v_datacenters=财务;人力, duringtime=30"));
        assertEquals(1, ((ListView) host.current()).getRows().size());
        // realCount is the filtered total kept in the page cache, and the other cluster's row is
        // not counted in it.
        assertEquals("1", host.current().getPageCache().get("realCount"));
        host.step("select 1");
        host.step("click v_message");
        assertTrue(printed(host, "content: <p>今晚停机</p>"));
        host.step("close");
        host.step("click v_delete");
        assertTrue(printed(host, "[success] 消息撤回成功。"));
        assertTrue(shown(dc1).isEmpty());
        // The operation log names the recalled message by an identifier made of word characters.
        assertTrue(DbConnectionTest.lastLog().matches("消息\\[\\w+\\]删除成功"));
        host.step("click tblrefresh");
        // After a refresh the history is empty, so a recall removes both the cluster's copy and
        // the local record.
        assertTrue(((ListView) host.current()).getRows().isEmpty());
    }

    @Test
    void sendingNeedsATitleAndTheClusterServicesLogin() {
        Host host = HostSupport.start();
        DynamicObject env = cluster(services.url());
        fillIn(host, env.getPkValue(), "", "dc1");
        // An empty title is refused at submit, without a confirmation.
        assertTrue(printed(host, "[tip] 请填写需要广播的标题及消息内容。"));

        // The wrong password makes the login for a service token fail, so the broadcast stops
        // after confirmation.
        System.setProperty("mc.mservice.password", "wrong");
        host.step("set title 停机通知");
        host.step("click broadcast");
        host.step("confirm yes");
        assertTrue(printed(host, "[error] 消息广播失败，详情请查看操作日志。"));
        assertTrue(DbConnectionTest.lastLog().startsWith("消息广播失败，失败原因：获取苍穹token失败：wrong user or password"));
        // A failed broadcast writes no history row.
        assertEquals(0, DbConnectionTest.load("broadcast_history").length);
    }

    @Test
    void recallFailureIsShortenedAndKeepsTheBroadcast() throws Exception {
        Host host = HostSupport.start();
        DynamicObject env = cluster(services.url());
        fillIn(host, env.getPkValue(), "停机通知", "dc1");
        host.step("confirm yes");
        // The broadcast has already succeeded, so moving the cluster URL to a closed port makes
        // only the recall fail.
        env.set("serviceurl", "http://127.0.0.1:" + DbConnectionTest.closedPort());
        Store.save(env);

        host.step("list broadcast_history envIds=" + env.getPkValue());
        host.step("select 1");
        host.step("click v_delete");
        // The user sees only the shortened token-failure reason, and the history row is kept.
        assertTrue(printed(host, "删除失败：获取苍穹token失败。"));
        assertEquals(1, DbConnectionTest.load("broadcast_history").length);
    }
}
