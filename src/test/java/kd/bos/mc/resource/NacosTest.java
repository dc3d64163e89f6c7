/*
 * Drives the Nacos resource form through a scripted Host against a local NacosServer that accepts
 * user nacos with PASSWORD. startNacos runs once before the tests and stopNacos once after them,
 * so both tests share one server and its address. newNacos fills in a new record, and each test
 * then clicks test, save, edit or delete and checks the printed messages, the stored rows and the
 * audit log.
 */
package kd.bos.mc.resource;

import static kd.bos.mc.HostSupport.printed;
import static kd.bos.mc.resource.DbConnectionTest.lastLog;
import static kd.bos.mc.resource.DbConnectionTest.load;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.encrypt.Encrypters;
import kd.bos.mc.HostSupport;
import kd.bos.runner.Host;
import standin.NacosServer;

class NacosTest {
    private static final String PASSWORD = "Nc#pw1";
    private static NacosServer nacos;
    private static String address;

    @BeforeAll
    static void startNacos() throws IOException {
        nacos = new NacosServer(0, "nacos", PASSWORD);
        address = "127.0.0.1:" + nacos.getPort();
    }

    @AfterAll
    static void stopNacos() {
        nacos.close();
    }

    private static Host newNacos(String url, String password) {
        Host host = HostSupport.start();
        host.step("list mc_nacos_entity");
        host.step("click tblnew");
        host.step("set url " + url);
        host.step("set namespace dev");
        host.step("set username nacos");
        host.step("set displaypassword " + password);
        return host;
    }

    @Test
    void testSaveEditAndDelete() {
        Host host = newNacos(address, PASSWORD);
        assertEquals(address + "/dev", host.current().getModel().getValue("name").toString());
        host.step("click bar_test");
        assertTrue(printed(host, "[success] 连接成功。"));
        host.step("click bar_save");
        String stored = load("mc_nacos_entity")[0].getString("password");
        assertEquals(PASSWORD, Encrypters.decode(stored));
        assertEquals("ADD", load("mc_audit_log")[0].getString("opname"));

        host.step("close");
        host.step("click tblrefresh");
        host.step("edit 1");
        // On edit the password shows only as a mask, and saving with the mask untouched must keep
        // the stored ciphertext unchanged, as the next assertion checks.
        assertEquals("******", host.current().getModel().getValue("displaypassword"));
        host.step("click bar_save");
        assertEquals(stored, load("mc_nacos_entity")[0].getString("password"));
        // Audit rows are read by position, so the test expects ADD, then MODIFY, then DEL in that
        // order.
        assertEquals("MODIFY", load("mc_audit_log")[1].getString("opname"));

        host.step("close");
        host.step("select 1");
        host.step("click tbldel");
        assertEquals(0, load("mc_nacos_entity").length);
        assertEquals("DEL", load("mc_audit_log")[2].getString("opname"));
    }

    @Test
    void portNameAndPasswordRules() {
        Host host = newNacos("127.0.0.1", PASSWORD);
        host.step("click bar_test");
        assertTrue(printed(host, "[tip] 未输入端口，请检查。"));
        // 65536 is one past the largest TCP port, 65535, so the port format check rejects it.
        host.step("set url 127.0.0.1:65536");
        host.step("click bar_test");
        assertTrue(printed(host, "[tip] 端口格式不正确，请检查。"));

        host.step("set url " + address);
        host.step("set displaypassword wrong");
        host.step("click bar_save");
        assertTrue(printed(host, "[error] 连接失败，详情请查看操作日志。"));
        // The wrong password fails at the connection step of save, and the detail goes to the
        // operation log: the server's HTTP 403 from its login endpoint.
        assertEquals("Nacos /nacos/v1/auth/login: HTTP 403 unknown user!", lastLog());
        host.step("set displaypassword " + PASSWORD);
        host.step("set name");
        host.step("click bar_save");
        assertTrue(printed(host, "[tip] 名称不能为空，请检查。"));
        // None of the failed saves stored a record.
        assertEquals(0, load("mc_nacos_entity").length);
    }
}
