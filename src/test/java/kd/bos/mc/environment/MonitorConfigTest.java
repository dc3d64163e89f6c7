/*
 * Tests the monitor_config dialog, opened as a child of the cluster list. Its settings are passed
 * in as a JSON string, and its result is read from ChildForm.returned. A tested config returns
 * with the password encoded and the default retry count. A bad URL or a failed connection keeps
 * the dialog open and returns nothing.
 */
package kd.bos.mc.environment;

import static kd.bos.mc.HostSupport.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.encrypt.Encrypters;
import kd.bos.mc.HostSupport;
import kd.bos.mc.main.ChildForm;
import kd.bos.runner.Host;
import standin.MonitorServer;

class MonitorConfigTest {

    /**
     * Opens the dialog over the cluster list with the given url and pass and the username mon,
     * serialized into the monitorConfig parameter.
     */
    private static ChildForm open(Host host, String url, String pass) {
        host.step("list mc_environment_entity");
        JSONObject config = new JSONObject();
        config.put("url", url);
        config.put("username", "mon");
        config.put("pass", pass);
        return ChildForm.open(host, "monitor_config", Map.of("monitorConfig", config.toJSONString()));
    }

    @Test
    void testedConfigGoesBackWithItsPasswordEncrypted() throws Exception {
        try (MonitorServer monitor = new MonitorServer(0, "mon", "Mon#2026", true)) {
            Host host = HostSupport.start();
            String url = "http://127.0.0.1:" + monitor.getPort();
            // The dialog receives the password already encoded, and test_connect succeeds with it.
            ChildForm parent = open(host, url, Encrypters.encode("Mon#2026"));
            assertEquals(20, host.current().getModel().getValue("interval"));
            host.step("click test_connect");
            assertTrue(printed(host, "[success] 测试连接成功。"));

            // The plain password typed before OK comes back as the same text that
            // Encrypters.encode gives.
            host.step("set pass Mon#2026");
            host.step("click btnok");
            JSONObject returned = JSON.parseObject((String) parent.returned);
            assertEquals(Encrypters.encode("Mon#2026"), returned.getString("pass"));
            assertEquals(url, returned.getString("url"));
            // retrytimes was never passed in, so 30 is the dialog's default; interval defaults to
            // 20.
            assertEquals(30, returned.getIntValue("retrytimes"));
        }
    }

    @Test
    void aNewClusterOpensTheDialogWithTheDefaults() {
        Host host = HostSupport.start();
        host.step("list mc_environment_entity");
        host.step("click tblnew");
        host.step("click monitorconfig");
        assertEquals("monitor_config", host.current().getEntityId());
        assertEquals(20, host.current().getModel().getValue("interval"));
        assertEquals(30, host.current().getModel().getValue("retrytimes"));
    }

    @Test
    void untestableConfigIsNotReturned() throws Exception {
        try (MonitorServer monitor = new MonitorServer(0, "mon", "Mon#2026", false)) {
            Host host = HostSupport.start();
            // The ftp URL fails the http address check before any connection is tried.
            ChildForm parent = open(host, "ftp://127.0.0.1:" + monitor.getPort(), "Mon#2026");
            host.step("click btnok");
            assertTrue(printed(host, "[error] 请输入正确的http地址。"));
            host.step("set url http://127.0.0.1:" + monitor.getPort());
            host.step("set pass wrong");
            host.step("click btnok");
            assertTrue(printed(host, "[error] 测试连接失败，wrong user or password。"));
            host.step("set pass Mon#2026");
            host.step("click btnok");
            // Even with the right credentials, the connection test fails, and its reason is
            // included in the error.
            assertTrue(printed(host, "[error] 测试连接失败，当前苍穹环境未运行在容器下，不可使用此功能。"));
            assertEquals("monitor_config", host.current().getEntityId());
            // Each failed OK leaves the dialog open and returned null.
            assertNull(parent.returned);
        }
    }
}
