/*
 * Drives the cluster list's publish action end to end on a scripted Host and checks what reaches
 * each configuration centre. Clusters come from EnvironmentTest's helpers, each at its own
 * ZooKeeper root. Published nodes are read straight from ZooKeeper by readNode, and Nacos entries
 * are listed over its HTTP API by published. The first test covers the comparison form, a repeat
 * publish with nothing changed, and an edited value shown as old and new. The second publishes a
 * ZooKeeper cluster and a Nacos cluster together.
 */
package kd.bos.mc.environment;

import static kd.bos.mc.HostSupport.printed;
import static kd.bos.mc.environment.EnvironmentTest.confItem;
import static kd.bos.mc.environment.EnvironmentTest.env;
import static kd.bos.mc.environment.EnvironmentTest.newCluster;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.alibaba.fastjson.JSON;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.junit.jupiter.api.Test;

import kd.bos.encrypt.Encrypters;
import kd.bos.mc.HostSupport;
import kd.bos.runner.Host;
import standin.NacosServer;

class DeployTest {

    /** The text of a node, read from the tests' ZooKeeper. */
    static String readNode(String path) throws Exception {
        // The latch holds the read until the watcher sees SyncConnected, because the ZooKeeper
        // constructor returns before the session is connected.
        CountDownLatch connected = new CountDownLatch(1);
        try (ZooKeeper zk = new ZooKeeper(HostSupport.zooKeeper(), 5000, e -> {
            if (e.getState() == Watcher.Event.KeeperState.SyncConnected) {
                connected.countDown();
            }
        })) {
            // The boolean result of the wait is ignored, so after five seconds without a
            // connection getData runs anyway.
            connected.await(5, TimeUnit.SECONDS);
            // A null Stat is passed because only the node's bytes are needed; they are decoded as
            // UTF-8.
            return new String(zk.getData(path, false, null), StandardCharsets.UTF_8);
        }
    }

    @Test
    void publishToZooKeeperThroughTheComparison() throws Exception {
        Host host = HostSupport.start();
        confItem("mc.must", "va", "1", false);
        newCluster(host, "env1");
        host.step("click bar_save");
        // The root is read back after saving because newCluster gives each cluster its own
        // numbered root, such as /clusters1, and the node paths below are built on it.
        String root = env("env1").getString("zkrootpath");
        host.step("close");
        host.step("click tblrefresh");
        host.step("select env1");
        host.step("click deploy2zk");
        // Nothing has been published under this root yet, so the one common item is listed with an
        // empty old value.
        assertTrue(printed(host, "[form] mc_conf_compare \"发布对比\""));
        assertTrue(printed(host, "row 1: type=, configtype=common/properties, environments_number=env1, environments_name=env1, "
            + "path=common/properties/mc.must, number=mc.must, name=, oldvalue=, newvalue=va"));
        host.step("click deploy");
        host.step("confirm ok");
        assertTrue(printed(host, "[success] 集群[env1]发布成功。"));
        // The node path is the cluster root plus the row's path, which is the item's configtype
        // followed by its number.
        assertEquals("va", readNode(root + "/common/properties/mc.must"));

        host.step("select env1");
        host.step("click deploy2zk");
        // Nothing has changed since the last publish, and the last output line is already the
        // success message, so no deploy or confirm step is needed.
        assertEquals("[success] 集群[env1]发布成功。", host.getOutput().get(host.getOutput().size() - 1));

        host.step("edit env1");
        // Entry row 1 is the mc.must row, which the new cluster took from the common item.
        host.step("entry entryentity 1");
        host.step("set value vb");
        host.step("click bar_save");
        host.step("close");
        host.step("select env1");
        host.step("click deploy2zk");
        // The comparison now shows the published value as oldvalue and the edited one as newvalue.
        assertTrue(printed(host, "path=common/properties/mc.must, number=mc.must, name=, oldvalue=va, newvalue=vb"));
    }

    @Test
    void eachClusterPublishesToItsOwnCentreAndNacosIsNotCompared() throws Exception {
        // Port 0 lets the server take a free port, which getPort reads back; try-with-resources
        // closes the server when the test ends.
        try (NacosServer server = new NacosServer(0, "nacos", "Nc#pw1")) {
            Host host = HostSupport.start();
            confItem("mc.must", "va", "1", false);
            newCluster(host, "env1");
            host.step("click bar_save");
            String root = env("env1").getString("zkrootpath");
            // The Nacos record stores its password through Encrypters.encode. Its primary key is
            // the value the cluster form's nacos field takes.
            Object nacos = HostSupport.save("mc_nacos_entity", "name", "n1", "url", "127.0.0.1:" + server.getPort(),
                "namespace", "dev", "username", "nacos", "password", Encrypters.encode("Nc#pw1")).getPkValue();
            newCluster(host, "env2");
            // Clearing zkurl leaves env2 on Nacos alone.
            host.step("set zkurl");
            host.step("set nacos " + nacos);
            host.step("click bar_save");
            host.step("close");
            host.step("click tblrefresh");
            host.step("select env1 env2");
            host.step("click deploy2zk");
            // Only the ZooKeeper cluster can be compared, so a confirm names env2. Answering yes
            // goes on to the comparison for env1.
            assertTrue(printed(host, "[confirm] 部分集群暂不支持发布对比功能，是否继续？\n集群[env2]：Nacos配置中心暂不支持发布对比。"));
            host.step("confirm yes");
            host.step("click deploy");
            host.step("confirm ok");
            assertTrue(printed(host, "[success] 集群[env1,env2]发布成功。"));
            assertEquals("va", readNode(root + "/common/properties/mc.must"));
            // The item's configtype common/properties becomes the group common.properties, its
            // number becomes the dataId, and the Nacos record's namespace becomes the tenant.
            assertTrue(published(server.getPort()).contains(
                "{\"dataId\":\"mc.must\",\"group\":\"common.properties\",\"content\":\"va\",\"tenant\":\"dev\"}"));
        }
    }

    /** The configurations the Nacos stand-in holds in namespace dev, as its list gives them. */
    private static String published(int port) throws Exception {
        HttpClient client = HttpClient.newHttpClient();
        String api = "http://127.0.0.1:" + port + "/nacos/v1";
        // The test logs in first to get an access token. The '#' in the password is sent as %23
        // because the body is form-urlencoded.
        String login = client.send(HttpRequest.newBuilder(URI.create(api + "/auth/login"))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString("username=nacos&password=Nc%23pw1")).build(),
            HttpResponse.BodyHandlers.ofString()).body();
        String token = JSON.parseObject(login).getString("accessToken");
        // search=accurate with tenant=dev lists that namespace's configurations. The raw JSON body
        // is returned, so callers match it as text.
        return client.send(HttpRequest.newBuilder(URI.create(api + "/cs/configs?search=accurate&tenant=dev&accessToken=" + token))
            .build(), HttpResponse.BodyHandlers.ofString()).body();
    }
}
