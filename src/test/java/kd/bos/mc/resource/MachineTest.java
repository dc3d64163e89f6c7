package kd.bos.mc.resource;

import static kd.bos.mc.HostSupport.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.HostSupport;
import kd.bos.mvc.list.ListView;
import kd.bos.runner.Host;
import kd.bos.runner.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class MachineTest {
    private static final String PASSWORD = "Secret#123";
    private static SshServer sshd;
    private static KeyPair userKey;

    @TempDir
    static Path tmp;

    @BeforeAll
    static void startSsh() throws Exception {
        userKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(tmp.resolve("hostkey.ser")));
        sshd.setPasswordAuthenticator((user, password, session) -> "root".equals(user) && PASSWORD.equals(password));
        sshd.setPublickeyAuthenticator((user, key, session) -> key.equals(userKey.getPublic()));
        sshd.start();
    }

    @AfterAll
    static void stopSsh() throws Exception {
        sshd.stop();
    }

    private static Host newMachine(String password) {
        Host host = HostSupport.start();
        host.step("list mc_machine_entity");
        host.step("click tblnew");
        host.step("set number m1");
        host.step("set name box1");
        host.step("set ip 127.0.0.1 ");
        host.step("set port " + sshd.getPort());
        host.step("set loginuser root");
        host.step("set displaypassword " + password);
        return host;
    }

    private static DynamicObject[] load(String entity) {
        return BusinessDataServiceHelper.load(entity, "", null);
    }

    @Test
    void createTestSaveAndList() {
        Host host = newMachine(PASSWORD);
        host.step("click bar_more");
        assertTrue(printed(host, "[success] 连接成功！"));
        host.step("click bar_save");
        assertTrue(printed(host, "[success] 保存成功"));

        DynamicObject[] machines = load("mc_machine_entity");
        assertEquals(1, machines.length);
        assertEquals("127.0.0.1", machines[0].getString("ip"));
        assertFalse(machines[0].getString("loginpassword").contains(PASSWORD));
        DynamicObject[] audits = load("mc_audit_log");
        assertEquals("ADD", audits[0].getString("opname"));
        assertEquals("保存机器[box1]成功", load("mc_log_operation_list")[0].getString("opdescription"));

        host.step("close");
        host.step("click tblrefresh");
        assertEquals(1, ((ListView) host.current()).getRows().size());
        host.step("edit m1");
        assertEquals("******", host.current().getModel().getValue("displaypassword"));
        host.step("click bar_save");
        assertEquals(1, load("mc_machine_entity").length);
        assertEquals("MODIFY", load("mc_audit_log")[1].getString("opname"));
    }

    @Test
    void failedConnectionCancelsSave() {
        Host host = newMachine("wrong");
        host.step("click bar_save");
        assertTrue(printed(host, "[error] 连接失败，详情请查看相关日志。"));
        assertEquals(0, load("mc_machine_entity").length);
        assertEquals("测试连接", load("mc_log_operation_list")[0].getString("opname"));
    }

    @Test
    void inputMistakesAreRefused() {
        Host host = newMachine("");
        host.step("click bar_save");
        assertTrue(printed(host, "[tip] 请输入密码。"));
        host.step("set displaypassword " + PASSWORD);
        host.step("set ip 机器");
        host.step("click bar_more");
        assertTrue(printed(host, "[tip] 请输入正确的ip地址。"));
        host.step("set ip 127.0.0.1");
        host.step("set usekeyfile true");
        host.step("click bar_more");
        assertTrue(printed(host, "[tip] 未获取到密钥，请重新上传。"));
        assertEquals(0, load("mc_machine_entity").length);
    }

    @Test
    void privateKeyUploadConnectsAndClears() throws Exception {
        String pem = "-----BEGIN PRIVATE KEY-----\n"
            + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(userKey.getPrivate().getEncoded())
            + "\n-----END PRIVATE KEY-----\n";
        Path keyFile = tmp.resolve("id_rsa");
        Files.writeString(keyFile, pem);
        Host host = newMachine("");
        host.step("set usekeyfile true");
        host.step("upload upload " + keyFile);
        String name = (String) host.current().getModel().getValue("keyfile");
        assertTrue(Files.exists(Path.of("../keyfile", name)));
        host.step("click bar_more");
        assertTrue(printed(host, "[success] 连接成功！"));
        host.step("click clear");
        assertEquals("", host.current().getModel().getValue("privatekey_tag"));
        assertFalse(Files.exists(Path.of("../keyfile", name)));
    }

    @Test
    void deleteRefusedWhileReferenced() {
        Host host = newMachine(PASSWORD);
        host.step("click bar_save");
        host.step("close");
        Object id = load("mc_machine_entity")[0].getPkValue();
        DynamicObject conf = BusinessDataServiceHelper.newDynamicObject("mc_selfconf_entity");
        conf.set("key", "mcappstoremachine");
        conf.set("value", String.valueOf(id));
        Store.save(conf);

        host.step("click tblrefresh");
        host.step("select 1");
        host.step("click tbldel");
        assertTrue(printed(host, "[tip] 机器信息[box1]已被引用，无法删除。"));
        assertEquals(1, load("mc_machine_entity").length);

        Store.update("DELETE FROM t_mc_selfconf");
        host.step("select m1");
        host.step("click tbldel");
        assertEquals(0, load("mc_machine_entity").length);
        assertTrue(printed(host, "[success] 删除成功"));
        DynamicObject[] logs = load("mc_log_operation_list");
        assertEquals("编码m1，删除成功", logs[logs.length - 1].getString("opdescription"));
    }

    @Test
    void deletingTwoMachinesLogsEach() {
        Host host = HostSupport.start();
        HostSupport.save("mc_machine_entity", "number", "m1", "name", "box1", "ip", "127.0.0.1");
        HostSupport.save("mc_machine_entity", "number", "m2", "name", "box2", "ip", "127.0.0.1");
        host.step("list mc_machine_entity");
        host.step("select m1 m2");
        host.step("click tbldel");
        assertEquals(0, load("mc_machine_entity").length);
        assertEquals(List.of("编码m1，删除成功", "编码m2，删除成功"), Arrays.stream(load("mc_log_operation_list"))
            .map(l -> l.getString("opdescription")).sorted().toList());
    }

    @Test
    void guestSeesNoNewDeleteOrSave() {
        HostSupport.start();
        HostSupport.addUser("guest", "2", null, false);
        Host host = HostSupport.relogin("guest");
        host.step("list mc_machine_entity");
        assertFalse(host.current().isVisible("tblnew"));
        assertFalse(host.current().isVisible("tbldel"));
        host.step("click tblnew");
        assertTrue(printed(host, "[error] tblnew cannot be clicked here"));
        ListView list = (ListView) host.current();
        list.showForm(new kd.bos.form.FormShowParameter() {
            {
                setFormId("mc_machine_entity");
            }
        });
        assertFalse(host.current().isVisible("bar_save"));
    }
}
