/*
 * Exercises the multidimensional database resource form through a scripted Host, against a local
 * OlapServer started once for the class on a free port with user olap. Each test either builds a
 * new record with newOlap or seeds rows through HostSupport.save, then checks the printed
 * messages, stored fields, the operation log and the audit log. Save runs the connection test
 * first, so a failed test leaves nothing stored. Deletion is refused while a data centre lists the
 * cube in its olapids, and a guest user sees neither the new, delete nor save button.
 */
package kd.bos.mc.resource;

import static kd.bos.mc.HostSupport.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.HostSupport;
import kd.bos.mvc.list.ListView;
import kd.bos.runner.Host;
import kd.bos.runner.Store;
import standin.OlapServer;

class OlapTest {
    private static OlapServer olap;

    @BeforeAll
    static void startOlap() throws IOException {
        olap = new OlapServer(0, "olap", "Olap#123");
    }

    @AfterAll
    static void stopOlap() {
        olap.close();
    }

    private static Host newOlap(int port, String password) {
        Host host = HostSupport.start();
        host.step("list mc_olap_entity");
        host.step("click tblnew");
        host.step("set number o1");
        host.step("set name cube1");
        // The trailing space in the ip is kept, and the saved ip is later checked to come back
        // trimmed.
        host.step("set ip 127.0.0.1 ");
        host.step("set port " + port);
        host.step("set username olap");
        host.step("set displaypassword " + password);
        return host;
    }

    @Test
    void createTestSaveAndEdit() {
        Host host = newOlap(olap.getPort(), "Olap#123");
        // Clicking bar_more runs the connection test here, as the printed success message shows.
        host.step("click bar_more");
        assertTrue(printed(host, "[success] 测试连接成功！"));
        host.step("click bar_save");
        assertTrue(printed(host, "[success] 保存成功"));
        DynamicObject saved = DbConnectionTest.load("mc_olap_entity")[0];
        assertEquals("127.0.0.1", saved.getString("ip"));
        // The stored password must not contain the plain text that was typed in.
        assertFalse(saved.getString("password").contains("Olap#123"));
        assertEquals("多维数据库[o1]保存成功。", DbConnectionTest.lastLog());
        assertEquals("ADD", DbConnectionTest.load("mc_audit_log")[0].getString("opname"));

        host.step("close");
        host.step("click tblrefresh");
        host.step("edit o1");
        // Edit shows only the mask, and saving it unchanged still records a MODIFY audit row.
        assertEquals("******", host.current().getModel().getValue("displaypassword"));
        host.step("click bar_save");
        assertEquals("MODIFY", DbConnectionTest.load("mc_audit_log")[1].getString("opname"));
    }

    @Test
    void failedTestCancelsSave() throws IOException {
        Host host = newOlap(olap.getPort(), "wrong");
        // Save runs the connection test first, and the wrong password makes the server answer with
        // an error, so the save stops.
        host.step("click bar_save");
        assertTrue(printed(host, "[error] 测试连接失败：测试连接返回异常。"));
        // A port where nothing listens gives Connection refused instead.
        host.step("set port " + DbConnectionTest.closedPort());
        host.step("set displaypassword Olap#123");
        host.step("click bar_save");
        assertTrue(printed(host, "[error] 测试连接失败：Connection refused"));
        // Neither failed save stored a record.
        assertEquals(0, DbConnectionTest.load("mc_olap_entity").length);
    }

    @Test
    void deleteRefusedWhileADataCentreUsesIt() {
        Host host = HostSupport.start();
        DynamicObject cube = HostSupport.save("mc_olap_entity", "number", "o1", "name", "cube1");
        DynamicObject tenant = HostSupport.save("mc_tenants", "billno", "t1");
        HostSupport.save("mc_datacenter_entity", "name", "dc1", "tenantid", tenant.getPkValue(),
            "olapids", cube.getPkValue());
        host.step("list mc_olap_entity");
        // With nothing selected, delete only asks the user to choose a database.
        host.step("click tbldel");
        assertTrue(printed(host, "[tip] 请先选择多维数据库再进行操作。"));
        host.step("select o1");
        host.step("click tbldel");
        host.step("confirm yes");
        // The refusal names the referencing data centre and gives its tenant by bill number.
        assertTrue(printed(host, "[message] 部分数据库已被引用，无法删除。\n多维数据库[cube1]被引用如下：\n数据中心[dc1]，所属租户[t1]"));
        assertEquals(1, DbConnectionTest.load("mc_olap_entity").length);

        // Removing the data-centre rows directly in the table drops the reference, so the same
        // delete now succeeds.
        Store.update("DELETE FROM t_mc_datacenter");
        host.step("click tbldel");
        host.step("confirm yes");
        assertTrue(printed(host, "[success] 数据库[cube1]删除成功。"));
        assertEquals(0, ((ListView) host.current()).getRows().size());
        assertEquals("DEL", DbConnectionTest.load("mc_audit_log")[0].getString("opname"));
        assertEquals("数据库[cube1]删除成功。", DbConnectionTest.lastLog());
    }

    @Test
    void guestSeesNoNewDeleteOrSave() {
        HostSupport.start();
        HostSupport.addUser("guest", "2", null, false);
        HostSupport.save("mc_olap_entity", "number", "o1", "name", "cube1");
        Host host = HostSupport.relogin("guest");
        host.step("list mc_olap_entity");
        assertFalse(host.current().isVisible("tblnew"));
        assertFalse(host.current().isVisible("tbldel"));
        host.step("edit o1");
        assertFalse(host.current().isVisible("bar_save"));
    }
}
