/*
 * Drives the licence and gray-licence actions of tenant t1's form. A LicenseServer on a free port
 * serves as the licence service through the mc.license.url property, which is set for the whole
 * class and cleared afterwards. openTenant seeds the tenant and opens its form, licenceFile writes
 * a licence file into the per-test temporary directory, and upload clicks an action and hands the
 * file to its upload button. Each test checks the printed message of one action. Imports,
 * downloads, restores and the gray update end in refusal; clearing licences and temporary licences
 * succeeds, and clearing gray licences reports that there is nothing to clear.
 */
package kd.bos.mc.tenant;

import static kd.bos.mc.HostSupport.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.mc.HostSupport;
import kd.bos.runner.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.LicenseServer;

/**
 * The licence and gray-licence tabs of a tenant: every way in ends at the licence servers' or the licence library's
 * refusal.
 */
class TenantLicenseTest {
    /**
     * The refusal the licence service gives for software code SIG1, which the download and gray
     * update tests expect.
     */
    private static final String NOT_ISSUED = "no licence is issued for software code SIG1";
    private static LicenseServer server;

    @TempDir
    Path dir;

    @BeforeAll
    static void startLicenseServer() throws IOException {
        server = new LicenseServer(0);
        // Set once for all tests, and stopLicenseServer clears it again.
        System.setProperty("mc.license.url", "http://127.0.0.1:" + server.getPort());
    }

    @AfterAll
    static void stopLicenseServer() {
        server.close();
        System.clearProperty("mc.license.url");
    }

    /** The form of tenant t1, of software code SIG1, whose licences come from the source. */
    private static Host openTenant(String source) {
        Host host = HostSupport.start();
        HostSupport.save("mc_tenants", "billno", "t1", "name", "企业一", "signature", "SIG1",
            "licensesource", source, "cluster", Tenants.cluster("http://127.0.0.1:1").getPkValue());
        host.step("list mc_tenants");
        host.step("edit t1");
        return host;
    }

    /** A licence file of the serial number and kind, signed by no one the library knows. */
    private Path licenceFile(String sn, String type) throws IOException {
        // E.g. sn 1234567890 with type formal gives 1234567890.lic, holding that sn and type.
        return Files.writeString(dir.resolve(sn + ".lic"),
            "{\"sn\":\"" + sn + "\",\"type\":\"" + type + "\",\"data\":\"AAAA\",\"sign\":\"BBBB\"}");
    }

    /** Opens the upload dialog by the operation and uploads the file to the button. */
    private static void upload(Host host, String operation, String button, Path file) {
        host.step("click " + operation);
        host.step("upload " + button + " " + file);
    }

    @Test
    void importedFilesAreRefused() throws IOException {
        Host host = openTenant("");
        // A file of type gray is refused by the formal import, which points to the gray-feature
        // tab instead.
        upload(host, "licenceimport", "buttonhidden", licenceFile("9000000001", "gray"));
        assertTrue(printed(host, "[error] 上传许可文件失败：此处不支持灰度许可的导入，请在灰度特性管理页签中导入。"));
        upload(host, "licenceimport", "buttonhidden", licenceFile("1234567890", "formal"));
        // A formal file passes the type check but fails signature verification, so no licence row
        // is stored.
        assertTrue(printed(host, "[error] 导入许可失败：signature of licence file 1234567890 not verified。"));
        assertEquals(0, BusinessDataServiceHelper.load("mc_license", "id", null).length);
    }

    @Test
    void publicSourceRefusesTheDownload() {
        Host host = openTenant("public");
        // With licence source public, the download goes straight to the licence service, which
        // refuses it.
        host.step("click licenceupload");
        assertTrue(printed(host, "[error] 下载许可失败：" + NOT_ISSUED + "。"));
    }

    @Test
    void licenceCloudRefusesTheSerialNumber() {
        Host host = openTenant("");
        host.step("click licenceupload");
        // With an empty source, the download first asks for a serial number and CD key in a
        // dialog.
        assertTrue(printed(host, "[open] mc_license_update"));
        host.step("set sn 1234567890");
        host.step("set cdkey 1234-5678");
        host.step("click btnok");
        assertTrue(printed(host, "[error] 下载许可失败：" + NOT_ISSUED + "。"));
    }

    @Test
    void historicalLicenceIsRefused() throws IOException {
        Host host = openTenant("");
        long tenantId = BusinessDataServiceHelper.load("mc_tenants", "id", null)[0].getLong("id");
        // Two history rows are added for the tenant, and only 1234567890 has file content.
        HostSupport.save("t_mc_license_file_entity", "number", "ISVOEM0001", "tenantid", tenantId,
            "modifytime", "2099-12-31", "importdate", "2026-01-01");
        HostSupport.save("t_mc_license_file_entity", "number", "1234567890", "tenantid", tenantId,
            "content", Files.readString(licenceFile("1234567890", "formal")), "modifytime", "2099-12-31",
            "importdate", "2026-02-01");
        host.step("click hislic");
        // The history list prints each row with its number and a billing type.
        assertTrue(printed(host, "row 1: number=1234567890, softwarename=, createtime="));
        assertTrue(printed(host, ", billingtype=不限"));
        assertTrue(printed(host, ", billingtype=2099-12-31"));
        host.step("select 1234567890");
        host.step("click btnok");
        // Restoring the row that has content still fails the signature check.
        assertTrue(printed(host, "[error] 恢复历史许可失败：signature of licence file 1234567890 not verified。"));
    }

    @Test
    void clearLicences() {
        Host host = openTenant("");
        host.step("click dellic");
        host.step("confirm yes");
        assertTrue(printed(host, "[success] 清空许可成功。"));
    }

    @Test
    void temporaryLicencesNeedTheDevOpsRight() {
        // The temporary licence actions depend on this property, and finally clears it so other
        // tests do not see it.
        System.setProperty("mc.devops", "true");
        try {
            Host host = openTenant("");
            host.step("click addlic");
            assertTrue(printed(host, "[open] mc_temp_login_dialog"));
            host.step("close");
            host.step("click deltmplic");
            host.step("confirm yes");
            assertTrue(printed(host, "[success] 清空临时许可成功。"));
        } finally {
            System.clearProperty("mc.devops");
        }
    }

    @Test
    void grayLicenceSourceRefusesTheUpdate() {
        Host host = openTenant("");
        host.step("click updategraylicense");
        assertTrue(printed(host, "[error] 更新灰度许可失败：" + NOT_ISSUED + "。"));
    }

    @Test
    void grayLicenceFilesAreRefused() throws IOException {
        Host host = openTenant("");
        upload(host, "uploadgraylicense", "buttongraylicense", licenceFile("1234567890", "formal"));
        // The gray upload refuses a formal file by its type, before its signature is looked at.
        assertTrue(printed(host, "[error] 导入的非灰度许可文件，请重新导入。"));
        upload(host, "uploadgraylicense", "buttongraylicense", licenceFile("9000000001", "gray"));
        assertTrue(printed(host, "[error] 导入失败：signature of licence file 9000000001 not verified。"));
    }

    @Test
    void grayFeaturesAreNoneToClear() {
        Host host = openTenant("");
        host.step("click grayfeaturedetail");
        host.step("show");
        // The gray feature list is empty, so the clear action only reports that there is nothing
        // to clear.
        assertTrue(printed(host, "grayfeaturelist: (no rows)"));
        host.step("click cleargraylicense");
        assertTrue(printed(host, "[tip] 未导入灰度许可，无需执行清空操作。"));
    }
}
