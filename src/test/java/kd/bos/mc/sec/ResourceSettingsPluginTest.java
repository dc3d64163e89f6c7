/*
 * Tests the resource settings form of a cluster, which is opened with the cluster id as its envId
 * parameter. The tests cover the form's initial values, saving its switch, and syncing development
 * resources into files under the directory named by the mc.sec.path property. open shows the form
 * from the current view and returns the newly current view.
 */
package kd.bos.mc.sec;

import static kd.bos.mc.HostSupport.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mc.HostSupport;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.Host;
import kd.bos.runner.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ResourceSettingsPluginTest {
    @TempDir
    Path dir;

    private static FormView open(Host host, Object envId) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("mc_sec_resource_settings");
        fsp.setCustomParam("envId", String.valueOf(envId));
        host.current().showForm(fsp);
        return host.current();
    }

    @Test
    void savesTheSwitchAndSynchronisesTheResources() throws Exception {
        // Sync writes under this directory, so the property points it at this test's temporary
        // directory.
        System.setProperty("mc.sec.path", dir.toString());
        Host host = HostSupport.start();
        DynamicObject env = BusinessDataServiceHelper.newDynamicObject("mc_environment_entity");
        env.set("number", "c1");
        Store.save(env);
        host.step("list mc_environment_entity");
        FormView view = open(host, env.getPkValue());
        assertEquals("-", view.getModel().getValue("textfield1"));
        assertEquals("90", view.getModel().getValue("textfield"));
        assertFalse(view.isEnabled("textfield2"));
        // The refresh interval field gets a display format that appends 分钟 (minutes) to the
        // number.
        assertTrue(printed(host, "updateControlMetadata textfield {item={df=##分钟}}"));

        host.step("set checkboxfield true");
        host.step("click baritemap1");
        assertTrue(printed(host, "[success] 保存成功。"));
        host.step("click baritemap");
        Path file = dir.resolve(env.getPkValue() + "/form-resources.json");
        assertTrue(printed(host, "[message] 同步开发资源成功，开发文件地址为" + file.getParent().toUri()));
        assertTrue(Files.readString(file).contains("kd.bos.mc.sec.ResourceSettingsPlugin"));
        // After sync, the last-sync field holds a timestamp that starts with a year-month-day
        // date.
        assertTrue(view.getModel().getValue("textfield1").toString().matches("\\d{4}-\\d\\d-\\d\\d .*"));

        view.close();
        // Reopening shows the saved switch and the sync directory's URI, both read back from
        // storage.
        view = open(host, env.getPkValue());
        assertEquals(true, view.getModel().getValue("checkboxfield"));
        assertEquals(file.getParent().toUri().toString(), view.getModel().getValue("textfield2"));
    }

    @Test
    void syncOfAMissingEnvironmentFails() {
        Host host = HostSupport.start();
        host.step("list mc_environment_entity");
        open(host, 42);
        host.step("click baritemap");
        // No cluster has id 42, so sync fails and the last-sync field stays -.
        assertTrue(printed(host, "[error] 同步开发资源失败，集群[42]不存在。"));
        assertEquals("-", host.current().getModel().getValue("textfield1"));
    }
}
