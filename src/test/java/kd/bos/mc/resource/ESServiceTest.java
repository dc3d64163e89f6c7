package kd.bos.mc.resource;

import static kd.bos.mc.HostSupport.printed;
import static kd.bos.mc.resource.DbConnectionTest.lastLog;
import static kd.bos.mc.resource.DbConnectionTest.load;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mc.HostSupport;
import kd.bos.runner.Host;
import kd.bos.runner.Store;
import standin.ElasticsearchServer;

class ESServiceTest {
    private static final String PASSWORD = "Es#pw1";
    private static ElasticsearchServer es;
    private static String address;

    @BeforeAll
    static void startElasticsearch() throws IOException {
        es = new ElasticsearchServer(0, "elastic", PASSWORD);
        address = "127.0.0.1:" + es.getPort();
    }

    @AfterAll
    static void stopElasticsearch() {
        es.close();
    }

    private static Host newService(String number, String password) {
        Host host = HostSupport.start();
        host.step("list mc_eslog_entity");
        host.step("click tblnew");
        host.step("set number " + number);
        host.step("set urls " + address);
        host.step("set username elastic");
        host.step("set displaypassword " + password);
        return host;
    }

    @Test
    void createTestSaveAndEdit() {
        Host host = newService("es1", PASSWORD);
        host.step("click bar_test");
        assertTrue(printed(host, "[success] 连接成功。当前ES服务版本：" + ElasticsearchServer.VERSION + "。"));
        host.step("click bar_save");
        DynamicObject saved = load("mc_eslog_entity")[0];
        assertEquals("http://" + address, saved.getString("urls"));
        assertEquals(es.getPort(), saved.getInt("port"));
        assertTrue(saved.getString("name").startsWith("es1_"));
        String stored = saved.getString("password");
        assertEquals(PASSWORD, Encrypters.decode(stored));
        assertFalse(stored.contains(PASSWORD));
        assertEquals("ADD", load("mc_audit_log")[0].getString("opname"));
        assertEquals("编号es1,保存成功", lastLog());

        host.step("close");
        host.step("click tblrefresh");
        host.step("edit es1");
        assertEquals("******", host.current().getModel().getValue("displaypassword"));
        assertEquals(address, host.current().getModel().getValue("urls"));
        host.step("click bar_save");
        assertEquals(1, load("mc_eslog_entity").length);
        assertEquals(stored, load("mc_eslog_entity")[0].getString("password"));
    }

    @Test
    void wrongPasswordFailsTestAndSave() {
        Host host = newService("es1", "wrong");
        host.step("click bar_test");
        assertTrue(printed(host, "[error] ES服务访问失败：http://" + address + ": HTTP 401 unable to authenticate user"));
        assertTrue(lastLog().startsWith("连接失败：http://" + address));
        host.step("click bar_save");
        assertTrue(printed(host, "[error] ES服务连接失败："));
        assertEquals(0, load("mc_eslog_entity").length);
    }

    @Test
    void inputRulesAndClusterAddresses() throws IOException {
        Host host = newService("es-1", PASSWORD);
        host.step("click bar_save");
        assertTrue(printed(host, "[tip] 编码仅包含英文+数字组合，请检查。"));
        host.step("set number es1");
        host.step("set createstrategy [1]");
        host.step("click bar_test");
        assertTrue(printed(host, "[tip] 索引创建策略只能为JSON格式，请检查。"));
        host.step("set createstrategy {\"shards\":1}");
        host.step("set urls 127.0.0.1");
        host.step("click bar_test");
        assertTrue(printed(host, "[tip] ES服务地址格式不正确，请检查。"));
        host.step("set urls 127.0.0.1:" + DbConnectionTest.closedPort());
        host.step("click bar_test");
        assertTrue(printed(host, "[error] ES服务访问失败：Connection refused。"));
        assertEquals(0, load("mc_eslog_entity").length);

        host.step("set urls " + address + "," + address);
        host.step("click bar_save");
        DynamicObject saved = load("mc_eslog_entity")[0];
        assertTrue(saved.getBoolean("iscluster"));
        assertEquals("http://" + address + ",http://" + address, saved.getString("urls"));
    }

    @Test
    void deleteAsksThenRefusesWhileReferenced() {
        Host host = newService("es1", PASSWORD);
        host.step("click bar_save");
        host.step("close");
        Object id = load("mc_eslog_entity")[0].getPkValue();
        Object tenant = HostSupport.save("mc_tenants", "billno", "t1").getPkValue();
        HostSupport.save("mc_datacenter_entity", "name", "dc1", "tenantid", tenant, "escluster", id);
        HostSupport.save("mc_datacenter_entity", "name", "dc2", "tenantid", tenant,
            "eslogarchiveinfo", "{\"esCluster\":" + id + "}");
        HostSupport.save("mc_datacenter_entity", "name", "dc3", "tenantid", tenant, "eslogids", "x," + id);

        host.step("click tblrefresh");
        host.step("click tbldel");
        assertTrue(printed(host, "[tip] 请先选择ES服务再进行操作。"));
        host.step("select es1");
        host.step("click tbldel");
        host.step("confirm yes");
        assertTrue(printed(host, "[message] 部分ES服务已被引用，无法删除。\nES服务[es1]被引用如下：\n"
            + "数据中心[dc1]ES集群，所属租户[t1]\n数据中心[dc2]操作日志，所属租户[t1]\n数据中心[dc3]操作日志，所属租户[t1]"));
        assertEquals(1, load("mc_eslog_entity").length);

        Store.update("DELETE FROM t_mc_datacenter");
        host.step("select es1");
        host.step("click tbldel");
        host.step("confirm yes");
        assertEquals(0, load("mc_eslog_entity").length);
        assertTrue(lastLog().matches("ES服务\\[es1_\\d+]删除成功。"));
        assertEquals("DEL", load("mc_audit_log")[1].getString("opname"));
    }

    @Test
    void guestCannotCreateOrSave() {
        HostSupport.start();
        HostSupport.addUser("guest", "2", null, false);
        HostSupport.save("mc_eslog_entity", "number", "es1", "host", "127.0.0.1", "port", 9200);
        Host host = HostSupport.relogin("guest");
        host.step("list mc_eslog_entity");
        assertFalse(host.current().isVisible("tblnew"));
        assertFalse(host.current().isVisible("tbldel"));
        host.step("op new");
        assertTrue(printed(host, "[tip] 当前用户无该操作权限。"));
        host.step("edit es1");
        assertFalse(host.current().isVisible("bar_save"));
    }

    @Test
    void guestCannotSaveAClusterRecord() {
        HostSupport.start();
        HostSupport.addUser("guest", "2", null, false);
        HostSupport.save("mc_eslog_entity", "number", "es1", "urls", address + "," + address, "iscluster", true);
        Host host = HostSupport.relogin("guest");
        host.step("list mc_eslog_entity");
        host.step("edit es1");
        assertFalse(host.current().isVisible("bar_save"));
    }

    @Test
    void businessRowsOfADataCentre() {
        Host host = HostSupport.start();
        Object es1 = HostSupport.save("mc_eslog_entity", "number", "es1").getPkValue();
        HostSupport.save("mc_es_biz", "dc", 7L, "number", "log", "es", es1, "params", "[{\"a\":\"1\"}]");
        HostSupport.save("mc_es_biz", "dc", 8L, "number", "other", "es", es1);
        host.step("open mc_es_biz dc=7");
        IDataModel model = host.current().getModel();
        assertEquals("log", model.getValue("esbiznumber", 0));
        host.step("entry entryentity 1");
        host.step("click deleteentry");
        assertTrue(printed(host, "[tip] 无法删除最后一行。"));

        host.step("click esbizparams");
        assertTrue(printed(host, "[form] mc_config_key_value \"编辑ES参数\""));
        host.step("click newentry");
        host.step("set key b");
        host.step("set value 2");
        host.step("click btnok");
        assertEquals("[{\"a\":\"1\"},{\"b\":\"2\"}]", model.getValue("esbizparams", 0));

        host.step("click newentry");
        host.step("click bar_save");
        assertTrue(printed(host, "[tip] 第2行，编码为空，请检查。"));
        host.step("set esbiznumber search");
        host.step("click bar_save");
        assertTrue(printed(host, "[tip] 第2行，未选择ES服务，请检查。"));
        host.step("set esbizentity " + es1);
        host.step("click bar_save");
        assertTrue(printed(host, "[close] mc_es_biz"));
        DynamicObject[] rows = ESBusinessPlugin.get(7L);
        assertEquals(2, rows.length);
        assertEquals("[{\"a\":\"1\"},{\"b\":\"2\"}]", rows[0].getString("params"));
        assertEquals("search", rows[1].getString("number"));
        assertEquals(es1, rows[1].getDynamicObject("es").getPkValue());
        assertEquals(1, ESBusinessPlugin.get(8L).length);
    }
}
