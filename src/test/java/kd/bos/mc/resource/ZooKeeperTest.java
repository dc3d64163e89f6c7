/*
 * Tests the ZooKeeper resource form. The first test covers root-path validation and normalisation
 * during the connection test, and how saving pushes changes into the referencing clusters. The
 * second covers the delete rules, where only enabled clusters count as references. The first test
 * connects to the address HostSupport.zooKeeper returns, while the second seeds records with a url
 * no test connects to.
 */
package kd.bos.mc.resource;

import static kd.bos.mc.HostSupport.printed;
import static kd.bos.mc.resource.DbConnectionTest.load;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.mc.HostSupport;
import kd.bos.runner.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ZooKeeperTest {
    @Test
    void testWithRootPathRulesThenSaveIntoTheClusters() throws Exception {
        String url = HostSupport.zooKeeper();
        Host host = HostSupport.start();
        host.step("list mc_zookeeper_entity");
        host.step("click tblnew");
        host.step("set name zk1");
        host.step("set url " + url);
        host.step("set rootpath mc");
        host.step("click bar_test");
        // A root path must start with /, which mc lacks.
        assertTrue(printed(host, "[tip] 根目录必须以\"/\"开头。"));
        host.step("set rootpath /mc//cfg");
        host.step("click bar_test");
        // An empty segment, as in /mc//cfg, is rejected.
        assertTrue(printed(host, "[tip] 根目录格式不正确。"));
        host.step("set rootpath /mc/cfg/");
        host.step("click bar_test");
        assertTrue(printed(host, "[success] 连接成功！"));
        host.step("click bar_save");
        Object id = load("mc_zookeeper_entity")[0].getPkValue();
        // The trailing slash of /mc/cfg/ is dropped on save.
        assertEquals("/mc/cfg", load("mc_zookeeper_entity")[0].getString("rootpath"));

        HostSupport.save("mc_environment_entity", "number", "env1", "zookeeper", id);
        // The form is still on zk1, so this saves the same record again, now with env1 referencing
        // it.
        host.step("set rootpath /other");
        host.step("click bar_save");
        // Saving copies the root path and url into the referencing cluster env1 as zkrootpath and
        // zkurl.
        assertEquals("/other", load("mc_environment_entity")[0].getString("zkrootpath"));
        assertEquals(url, load("mc_environment_entity")[0].getString("zkurl"));
        assertEquals("zookeeper [zk1] 保存成功。", DbConnectionTest.lastLog());
    }

    @Test
    void deleteRefusedWhileAnEnabledClusterUsesIt() {
        Host host = HostSupport.start();
        Object zk1 = HostSupport.save("mc_zookeeper_entity", "name", "zk1", "url", "127.0.0.1:1").getPkValue();
        Object zk2 = HostSupport.save("mc_zookeeper_entity", "name", "zk2", "url", "127.0.0.1:1").getPkValue();
        HostSupport.save("mc_environment_entity", "number", "env1", "name", "集群1", "enable", "1", "zookeeper", zk1);
        HostSupport.save("mc_environment_entity", "number", "env2", "enable", "0", "zookeeper", zk2);
        HostSupport.save("mc_environment_entity", "number", "env3", "enable", "0", "zookeeper", zk1);
        host.step("list mc_zookeeper_entity");
        host.step("select 1 2");
        host.step("click tbldel");
        assertTrue(printed(host, "[tip] 暂不支持批量删除ZooKeeper。"));
        // A refused batch delete leaves the references as they were. In load order, index 1 is
        // env2 and index 2 is env3.
        assertEquals(zk2, BusinessDataServiceHelper.load("mc_environment_entity", "", null)[1].getLong("zookeeper"));
        host.step("select 1");
        host.step("click tbldel");
        // Only enabled clusters block deletion: env1 (enabled) is listed as name(number), while
        // env3 (disabled) is not listed and keeps its reference.
        assertTrue(printed(host, "[message] 该ZooKeeper已被以下集群引用，无法删除。\n集群1(env1)"));
        assertEquals(zk1, BusinessDataServiceHelper.load("mc_environment_entity", "", null)[2].getLong("zookeeper"));
        host.step("select 2");
        host.step("click tbldel");
        assertEquals(1, load("mc_zookeeper_entity").length);
        // zk2 is used only by the disabled env2, so it is deleted and env2's zookeeper reference
        // is reset to 0.
        assertEquals(0L, BusinessDataServiceHelper.load("mc_environment_entity", "", null)[1].getLong("zookeeper"));
        assertEquals("删除ZooKeeper[zk2]成功。", DbConnectionTest.lastLog());
    }
}
