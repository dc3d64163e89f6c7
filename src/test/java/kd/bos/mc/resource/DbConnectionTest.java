package kd.bos.mc.resource;

import static kd.bos.mc.HostSupport.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.HostSupport;
import kd.bos.mvc.list.ListView;
import kd.bos.runner.Host;
import kd.bos.runner.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DbConnectionTest {

    /** A new record of a connection entity on the running PostgreSQL (or another port), filled in on its form. */
    static Host newConnection(String entity, String name, int port) {
        // Each call starts its own host and leaves the form unsaved on the given entity.
        Host host = HostSupport.start();
        host.step("list " + entity);
        host.step("click tblnew");
        host.step("set name " + name);
        host.step("set dbtype PostgreSQL");
        host.step("set ip 127.0.0.1");
        host.step("set port " + port);
        host.step("set username postgres");
        // displaypassword is the typed value. The copy test shows that the separate password field
        // is cleared on copy and that the form later shows a mask.
        host.step("set displaypassword pw");
        return host;
    }

    public static DynamicObject[] load(String entity) {
        return BusinessDataServiceHelper.load(entity, "", null);
    }

    public static String lastLog() {
        DynamicObject[] logs = load("mc_log_operation_list");
        // Returns the newest operation log description. An empty log makes the index negative and
        // throws.
        return logs[logs.length - 1].getString("opdescription");
    }

    public static int closedPort() throws IOException {
        // Port 0 lets the system choose a free port, and try-with-resources closes the socket
        // before returning. Nothing listens on that port afterwards unless another process takes
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void createTestSaveCopyAndList() {
        Host host = newConnection("mc_dbconnection_entity", "pg1", 5432);
        // For PostgreSQL the form fills instancename with postgres.
        assertEquals("postgres", host.current().getModel().getValue("instancename"));
        host.step("click bar_more");
        assertTrue(printed(host, "[success] 连接成功。"));
        host.step("click bar_save");
        assertTrue(printed(host, "[success] 保存成功"));
        assertEquals("数据库[pg1]保存成功。", lastLog());
        // The first audit row records the creation as ADD.
        assertEquals("ADD", load("mc_audit_log")[0].getString("opname"));
        host.step("close");

        host.step("click tblrefresh");
        host.step("select 1");
        host.step("click tblcopy");
        // A copy clears the stored password, so it is entered again before saving.
        assertEquals("", host.current().getModel().getValue("password"));
        host.step("set name pg2");
        host.step("set displaypassword pw");
        // In cluster mode the addresses come from entry rows. The list joins them with a comma,
        // one with a port and one without.
        host.step("set iscluster true");
        host.step("click newentry");
        host.step("set ips 127.0.0.1:5432");
        host.step("click newentry");
        host.step("set ips localhost");
        host.step("click bar_save");
        host.step("close");

        host.step("click tblrefresh");
        ListView list = (ListView) host.current();
        assertEquals("127.0.0.1:5432,localhost", list.getRows().get(1).getString("ip"));
        host.step("edit 2");
        // Reopening shows six asterisks in place of the password.
        assertEquals("******", host.current().getModel().getValue("displaypassword"));
        assertEquals(2, load("mc_dbconnection_entity").length);
    }

    @Test
    void clusterModeNeedsNoIpOrPort() {
        Host host = newConnection("mc_dbconnection_entity", "pgc", 5432);
        // Clearing ip and switching to cluster mode with one address still saves.
        host.step("set ip");
        host.step("set iscluster true");
        host.step("click newentry");
        host.step("set ips 127.0.0.1:5432");
        host.step("click bar_save");
        assertTrue(printed(host, "[success] 保存成功"));
    }

    @Test
    void refusedConnectionCancelsSave() throws IOException {
        Host host = newConnection("mc_dbconnection_entity", "gone", closedPort());
        host.step("click bar_more");
        assertTrue(printed(host, "[error] 连接失败，详情请查看MC操作日志。"));
        // The failure detail goes to the operation log, here containing "refused". The later save
        // stores nothing and logs a failure.
        assertTrue(lastLog().contains("refused"));
        host.step("click bar_save");
        assertEquals(0, load("mc_dbconnection_entity").length);
        assertEquals("数据库[gone]保存失败。", lastLog());
    }

    @Test
    void deleteChecksReferencesThenLogs() {
        Host host = newConnection("mc_dbconnection_entity", "pg1", 5432);
        host.step("click bar_save");
        host.step("close");
        DynamicObject db = load("mc_dbconnection_entity")[0];
        DynamicObject env = BusinessDataServiceHelper.newDynamicObject("mc_environment_entity");
        env.set("name", "cluster1");
        env.set("monitordb", db.getPkValue());
        Store.save(env);
        DynamicObject tenant = BusinessDataServiceHelper.newDynamicObject("mc_tenants");
        tenant.set("billno", "t1");
        Store.save(tenant);
        DynamicObject dc = BusinessDataServiceHelper.newDynamicObject("mc_datacenter_entity");
        dc.set("name", "dc1");
        dc.set("tenantid", tenant.getPkValue());
        // The connection is referenced twice: as an environment's monitor database and as a data
        // source row of a data centre.
        dc.getDynamicObjectCollection("entryentity").addNew().set("dbsource", db.getPkValue());
        Store.save(dc);

        host.step("click tblrefresh");
        host.step("select 1");
        host.step("click tbldel");
        host.step("confirm yes");
        // Delete is refused with a message listing each reference together with its owning cluster
        // or tenant.
        assertTrue(printed(host, "[message] 部分数据库已被引用，无法删除。"));
        assertTrue(printed(host, "Monitor配置，所属集群[cluster1]"));
        assertTrue(printed(host, "数据中心[dc1]，所属租户[t1]"));
        assertEquals(1, load("mc_dbconnection_entity").length);

        // Removing the referencing rows by SQL frees the connection. After that the delete
        // succeeds and the second audit row is DEL.
        Store.update("DELETE FROM t_mc_environment");
        Store.update("DELETE FROM t_mc_datacenter_entryentity");
        host.step("select 1");
        host.step("click tbldel");
        host.step("confirm yes");
        assertTrue(printed(host, "[success] 数据库[pg1]删除成功。"));
        assertEquals(0, load("mc_dbconnection_entity").length);
        assertEquals("DEL", load("mc_audit_log")[1].getString("opname"));
    }

    @Test
    void guestChangesNothing() {
        HostSupport.start();
        // The guest is added with usertype 2, the value the admin test saw after isguest was set.
        HostSupport.addUser("guest", "2", null, false);
        HostSupport.save("mc_dbconnection_entity", "name", "pg1", "dbtype", "PostgreSQL");
        HostSupport.save("mc_data_warehouse_entity", "name", "dw1", "dbtype", "PostgreSQL");
        Host host = HostSupport.relogin("guest");
        // In each of the three lists, the new and delete buttons are hidden for the guest.
        for (String entity : new String[] {"mc_dbconnection_entity", "mc_dbkey_entity", "mc_data_warehouse_entity"}) {
            host.step("list " + entity);
            assertFalse(host.current().isVisible("tblnew"));
            assertFalse(host.current().isVisible("tbldel"));
        }
        // Running delete and copy as operations anyway prints the no-permission tip once each, two
        // in all. The delete runs on mc_data_warehouse_entity, the last list the loop opened.
        host.step("select 1");
        host.step("op delete");
        host.step("list mc_dbconnection_entity");
        host.step("select 1");
        host.step("op copy");
        assertEquals(2, host.getOutput().stream().filter("[tip] 当前用户无该操作权限。"::equals).count());
        ((ListView) host.current()).showForm(new kd.bos.form.FormShowParameter() {
            {
                setFormId("mc_dbconnection_entity");
            }
        });
        assertFalse(host.current().isVisible("bar_save"));
    }

    @Test
    void connectionRules() throws IOException {
        // With an empty name the connection information counts as incomplete, so the test is
        // refused.
        Host host = newConnection("mc_dbconnection_entity", "", 5432);
        host.step("click bar_more");
        assertTrue(printed(host, "[tip] 连接信息不完整，请检查。"));

        // Switching to Oracle sets port 1521 and instance orcl. Oracle refuses cluster mode, and
        // iscluster is switched back to false.
        host.step("set dbtype Oracle");
        assertEquals(1521, host.current().getModel().getValue("port"));
        assertEquals("orcl", host.current().getModel().getValue("instancename"));
        host.step("set iscluster true");
        assertTrue(printed(host, "[tip] 类型[Oracle]暂不支持集群模式设置。"));
        assertEquals(false, host.current().getModel().getValue("iscluster"));

        // MySQL hides instancename, and an unknown user's access-denied error is written to the
        // log.
        host.step("set dbtype MySQL");
        assertFalse(host.current().isVisible("instancename"));
        host.step("set name maria");
        host.step("set username nobody");
        host.step("click bar_more");
        assertTrue(lastLog().contains("Access denied for user 'nobody'"));

        host.step("set iscluster true");
        host.step("click newentry");
        // An address whose port is not a number is rejected when testing.
        host.step("set ips 127.0.0.1:x");
        host.step("click bar_more");
        assertTrue(printed(host, "[tip] 数据库服务地址格式不正确，请检查。"));
        // One row already exists, so the 29th click reaches 30 rows and the 30th is refused with
        // the limit tip.
        for (int i = 1; i < 31; i++) {
            host.step("click newentry");
        }
        assertTrue(printed(host, "[tip] 集群地址数量已达上限，无法继续新增。"));
        assertEquals(30, host.current().getModel().getEntryRowCount("entryentity"));

        host = newConnection("mc_dbconnection_entity", "unchecked", closedPort());
        // With mc.dbconnection.check set to false, the save skips the connection test, so a record
        // on a closed port is still stored. The property is cleared in finally so other tests do
        // not see it.
        System.setProperty("mc.dbconnection.check", "false");
        try {
            host.step("click bar_save");
        } finally {
            System.clearProperty("mc.dbconnection.check");
        }
        assertEquals(1, load("mc_dbconnection_entity").length);
    }
}
