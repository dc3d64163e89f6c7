/*
 * Opens the self configuration page, whose values come from mc_selfconf_entity rows, the common
 * config table and a fresh ZooKeeper root reached through SelfDeploySender. It then checks what
 * save writes back to each of them. Open reads redis and MQ settings from ZooKeeper properties and
 * variables, shows passwords as ******, and parses the database from mc.tenant.mc.data. Save
 * requires exactly one mc.server.url in common config and a filled service url. It then writes
 * selfconf rows, the common url and ZooKeeper attachment and cache values, and logs the save.
 */
package kd.bos.mc.main;

import static kd.bos.mc.HostSupport.printed;
import static kd.bos.mc.HostSupport.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.mc.HostSupport;
import kd.bos.mc.deploy.service.SelfDeploySender;
import kd.bos.mc.service.SelfConfService;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Host;
import kd.bos.runner.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class MCSelfConfPluginTest {
    /**
     * Replaced before each test with a sender on a new ZooKeeper root, so ZooKeeper data never
     * carries from one test to the next.
     */
    private SelfDeploySender sender;

    @BeforeEach
    void newRoot() throws Exception {
        sender = HostSupport.newZooKeeperRoot();
    }

    /**
     * Writes a node under the common property path; zkVar below does the same under the variable
     * path.
     */
    private void zkProp(String key, String value) throws Exception {
        sender.setData(sender.getCommonPropPath() + key, value);
    }

    private void zkVar(String key, String value) throws Exception {
        sender.setData(sender.getCommonVarPath() + key, value);
    }


    private static Object field(Host host, String key) {
        return host.current().getModel().getValue(key);
    }

    @Test
    void opensFromEntityAndZooKeeperAndSaveWritesBoth() throws Exception {
        Host host = HostSupport.start();
        DynamicObject machine = save("mc_machine_entity", "number", "m1", "name", "box1");
        save("mc_selfconf_entity", "key", "mcserviceurl", "value", "http://127.0.0.1:8090/mc");
        save("mc_selfconf_entity", "key", "patchwarehousemachine", "value", machine.getPkValue().toString());
        Store.update("UPDATE t_mc_common_conf SET fvalue = 'http://old' WHERE fnumber = 'mc.server.url'");
        // The session value is mode:host:port/password. Open splits off the mode "redis" and masks
        // what follows the slash.
        zkProp("redis.properties", "redis.serversForSession=redis:127.0.0.1:6379/secret\n");
        zkVar("mq.server.ip", "127.0.0.1");
        zkVar("mq.server.user", "guest");
        // One PostgreSQL instance, with dbtype 4, which open shows as PostgreSQL with instance
        // mcdb.
        zkProp("mc.tenant.mc.data", "[{\"mcdbtype\":\"postgresql\",\"instancelist\":[{\"dbip\":\"127.0.0.1\","
            + "\"dbport\":5432,\"dbuser\":\"pg\",\"dbinsatnce\":\"mcdb\",\"dbtype\":4}]}]");

        host.step("open mc_selfconf");
        assertEquals("管理中心配置", field(host, "textfield1"));
        assertEquals(machine.getPkValue(), ((DynamicObject) field(host, "patchwarehousemachine")).getPkValue());
        // Nothing stores dmtimeout here, so 3600000 is the value the page fills in by itself.
        assertEquals("3600000", field(host, "dmtimeout"));
        assertEquals("redis", field(host, "redismodel"));
        assertEquals("127.0.0.1:6379/******", field(host, "redisurl"));
        assertEquals("guest", field(host, "mquser"));
        assertEquals("******", field(host, "mqpassword"));
        assertEquals("PostgreSQL", field(host, "dbtype"));
        assertEquals("mcdb", field(host, "dbinstance"));
        // The redis address read from ZooKeeper is shown read-only, and open prints no tip.
        assertFalse(host.current().isEnabled("redisurl"));
        assertFalse(printed(host, "[tip]"));

        host.step("set attachmentip 127.0.0.1");
        host.step("set attachmenthttpport 8100");
        host.step("set attachmenttcpport 9100");
        host.step("set attachmenturl 127.0.0.1:8100");
        host.step("set diskcachepath /data/cache");
        host.step("click save");
        assertTrue(printed(host, "[success] 保存成功！"));
        assertEquals("http://127.0.0.1:8090/mc", serverUrl());
        assertEquals("9100", SelfConfService.getMCSelfConf("attachmenttcpport"));
        assertEquals(machine.getPkValue().toString(), SelfConfService.getMCSelfConf("patchwarehousemachine"));
        // The redis address still shows the mask, and no selfconf row is written for it.
        assertNull(SelfConfService.getMCSelfConf("redisurl"));
        // The attachment ip and url go to ZooKeeper variables, and the disk cache path goes to a
        // property.
        assertEquals("127.0.0.1", sender.getData(sender.getCommonVarPath() + "attachmentServer.ip"));
        assertEquals("127.0.0.1:8100", sender.getData(sender.getCommonVarPath() + "attachment.fileserver.ip_port"));
        assertEquals("/data/cache", sender.getData(sender.getCommonPropPath() + "diskcache.path"));
        // Save writes an operation log named 保存.
        assertEquals("保存", BusinessDataServiceHelper.load("mc_log_operation_list", "", null)[0].getString("opname"));
    }

    @Test
    void savingWithTheMaskKeepsTheStoredMqPassword() {
        Host host = HostSupport.start();
        String stored = Encrypters.encode("mq#pw");
        save("mc_selfconf_entity", "key", "mqpassword", "value", stored);
        save("mc_selfconf_entity", "key", "mcserviceurl", "value", "http://127.0.0.1:8090/mc");
        host.step("open mc_selfconf");
        // Saving while the MQ password field still shows the mask keeps the stored encoded value
        // unchanged.
        host.step("click save");
        assertTrue(printed(host, "[success] 保存成功！"));
        assertEquals(stored, SelfConfService.getMCSelfConf("mqpassword"));
    }

    @Test
    void openFallsBackAndReportsWhatItCannotRead() throws Exception {
        Host host = HostSupport.start();
        // The property holds a {{...}} placeholder. The page then reads the address from the
        // variable redis.serversForSession.ip_port and the mode from redis.session.mode.
        zkProp("redis.properties", "redis.serversForSession={{redis.session}}\n");
        zkVar("redis.serversForSession.ip_port", "10.0.0.1:6379,10.0.0.2:6379/pw");
        zkVar("redis.session.mode", "cluster");
        zkProp("mc.tenant.mc.data", "[{\"mcdbtype\":\"db2\",\"instancelist\":[{\"dbip\":\"h\",\"dbport\":50000,"
            + "\"isCluster\":true,\"dburl\":\"h1:50000,h2:50000\",\"dbtype\":9}]}]");
        host.step("open mc_selfconf");
        assertEquals("cluster", field(host, "redismodel"));
        assertEquals("10.0.0.1:6379,10.0.0.2:6379/******", field(host, "redisurl"));
        assertEquals("h1:50000,h2:50000", field(host, "dburl"));
        assertTrue(printed(host, "[tip] 不支持的数据库类型(db2, 9)"));
        // With nothing stored, the skip-step field gets ",1,2,3,4,", with commas around each
        // number.
        assertEquals(",1,2,3,4,", field(host, "mcskipstepsettings"));
    }

    @Test
    void saveChecksCommonConfigServiceUrlAndAttachmentServer() throws Exception {
        Host host = HostSupport.start();
        // With no mc.server.url row, save stops with an error before writing mcserviceurl.
        Store.update("DELETE FROM t_mc_common_conf WHERE fnumber = 'mc.server.url'");
        host.step("open mc_selfconf");
        host.step("set mcserviceurl http://127.0.0.1:8090/mc");
        host.step("click save");
        assertTrue(printed(host, "[error] 公共环境配置中缺少mc.server.url"));
        assertNull(SelfConfService.getMCSelfConf("mcserviceurl"));

        save("common_conf_entity", "number", "mc.server.url", "value", "http://old");
        // Two rows with the same number give a separate error, and the second row is then deleted
        // so later saves can pass.
        save("common_conf_entity", "number", "mc.server.url", "value", "http://old2");
        host.step("click save");
        assertTrue(printed(host, "[error] 检测到公共环境配置中有多个mc.server.url配置"));
        Store.update("DELETE FROM t_mc_common_conf WHERE fvalue = 'http://old2'");

        host.step("set mcserviceurl");
        host.step("click save");
        assertTrue(printed(host, "[error] 请填写管理中心地址。"));
        assertEquals("http://old", serverUrl());

        host.step("set mcserviceurl http://127.0.0.1:8090/mc");
        host.step("set redisurl 127.0.0.1:6379/new/pw");
        host.step("set attachmentip 127.0.0.1");
        host.step("click save");
        assertTrue(printed(host, "[success] 保存成功！"));
        // The new address is split at its first slash. host:port is kept, and the rest "new/pw" is
        // stored in the changed form asserted here rather than as typed.
        assertEquals("127.0.0.1:6379/{stub}bmV3L3B3", SelfConfService.getMCSelfConf("redisurl"));
        assertEquals("", sender.getData(sender.getCommonVarPath() + "attachmentServer.ip"));
    }

    /**
     * Reads the first common_conf_entity with number mc.server.url; callers keep exactly one such
     * row before calling it.
     */
    private static String serverUrl() {
        return BusinessDataServiceHelper.load("common_conf_entity", "value",
            new QFilter("number", "=", "mc.server.url").toArray())[0].getString("value");
    }
}
