/*
 * Tests uploading patch zips through the upload form. A valid patch is unpacked into the warehouse
 * under sep/<patch>/<product>/ and registered in the release file, which PatchWarehouse.patches
 * reads back. Unconfigured warehouses, non-zip files and zips without product folders are refused
 * with their reason, and nothing is registered. Patches.zip builds each archive from a description
 * plus the named product folders.
 */
package kd.bos.mc.upgrade;

import static kd.bos.mc.HostSupport.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.mc.HostSupport;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.Host;

class PatchUploadTest {
    @TempDir
    Path warehouse;
    /**
     * A second temp directory keeps the zips being uploaded apart from the warehouse they are
     * copied into.
     */
    @TempDir
    Path dir;

    @Test
    void patchIsStoredInTheWarehouseAndListedInItsReleaseFile() throws Exception {
        Host host = HostSupport.start();
        Patches.warehouse(warehouse);
        Path zip = Patches.zip(dir, "eme.zip", Patches.description("eme_fi", "3.1", "cosmic_fi", "6.0.2"), "cosmic_fi");
        host.step("open mc_upload_form env_id=1");
        FormView form = host.current();
        host.step("upload attachmentpanelap " + zip);
        // The upload reports progress at 20% while parsing the description and at 80% while
        // registering it.
        assertTrue(printed(host, "[loading] 开始解析[eme.zip]补丁描述文件... 20%"));
        assertTrue(printed(host, "[loading] 开始注册[eme.zip]补丁信息到补丁仓库描述文件... 80%"));
        assertTrue(printed(host, "[success] 补丁[eme.zip]上传成功。"));
        assertTrue(Files.isRegularFile(warehouse.resolve("sep/eme_fi/cosmic_fi/lib.jar")));
        List<Map<String, String>> patches = PatchWarehouse.patches();
        assertEquals(1, patches.size());
        assertEquals("sep/eme_fi", patches.get(0).get("path"));
        assertEquals("cosmic_fi", patches.get(0).get("products"));
        assertEquals("6.0.2", patches.get(0).get("version"));
        host.step("close");
        // After the form closes, reload is its return data for the caller.
        assertEquals("reload", form.getReturnData());
    }

    @Test
    void fileThatIsNotAPatchOrLacksContentIsRefused() throws Exception {
        Host host = HostSupport.start();
        host.step("open mc_upload_form env_id=1");
        Path zip = Patches.zip(dir, "fi.zip", Patches.description("fi", "3.1", "cosmic_fi", "6.0.2"), "cosmic_fi");
        host.step("upload attachmentpanelap " + zip);
        // No warehouse path is configured yet, so even a valid patch is refused.
        assertTrue(printed(host, "[error] 补丁[fi.zip]上传失败：未配置补丁仓库路径，请在管理中心配置中设置。"));

        Patches.warehouse(warehouse);
        Path text = Files.writeString(dir.resolve("readme.txt"), "not a patch");
        host.step("upload attachmentpanelap " + text);
        assertTrue(printed(host, "[error] 补丁[readme.txt]上传失败：不是补丁包：缺少补丁描述文件kdpkgs.xml。"));
        // The description names cosmic_hr, but the zip has no folder of that name, so the product
        // check fails.
        Path empty = Patches.zip(dir, "hr.zip", Patches.description("hr", "3.1", "cosmic_hr", "6.0.2"));
        host.step("upload attachmentpanelap " + empty);
        assertTrue(printed(host, "[error] 补丁[hr.zip]上传失败：产品[cosmic_hr]须有编码、版本及其在补丁包中的同名文件夹。"));
        assertTrue(PatchWarehouse.patches().isEmpty());
        // Feeds the client's own upload-failure event straight to the form, which reports the file
        // name and the reason it was given.
        host.step("event uploadResultOfCommon {\"status\":\"error\",\"name\":\"big.zip\",\"description\":\"超过大小限制\"}");
        assertTrue(printed(host, "[error] 文件[big.zip]上传失败: 超过大小限制。"));
    }
}
