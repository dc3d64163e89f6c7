/*
 * Each test starts its own host and asserts only on the lines the forms print.
 */
package kd.bos.mc.license;

import static kd.bos.mc.HostSupport.printed;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.mc.HostSupport;
import kd.bos.runner.Host;

/**
 * The licence dialogs and lists: the serial number's format, the comparison refused by the licence library, and the
 * lists of a new database.
 */
class LicenseFormsTest {

    @Test
    void updateDialogChecksTheSerialNumber() {
        Host host = HostSupport.start();
        host.step("open mc_license_update");
        host.step("click btnok");
        // An empty serial number is reported before its format is looked at.
        assertTrue(printed(host, "[tip] 请填写产品序列号。"));
        // "12a4" mixes a letter into the digits, so the digits-only rule is the check that fails.
        host.step("set sn 12a4");
        host.step("click btnok");
        assertTrue(printed(host, "[tip] 产品序列号只能以数字组合，请检查。"));
    }

    @Test
    void comparisonRefusesTheNewLicences() {
        Host host = HostSupport.start();
        // Contents is a JSON array whose content field is itself a JSON string holding sn, data
        // and sign, so the escapes nest one JSON level inside another inside the Java literal. The
        // licence library refuses the signature, and its message is shown inside the error.
        host.step("open mc_license_compare signature=SIG1 contents=[{\"sn\":\"1\",\"content\":"
            + "\"{\\\"sn\\\":\\\"1\\\",\\\"data\\\":\\\"A\\\",\\\"sign\\\":\\\"B\\\"}\"}]");
        assertTrue(printed(host, "[error] 获取更新后许可信息失败：signature of licence file 1 not verified。"));
    }

    @Test
    void listsShowNoLicences() {
        Host host = HostSupport.start();
        host.step("open mc_main_console");
        host.step("menu mc_license");
        assertTrue(printed(host, "[open] mc_license list"));
        assertTrue(printed(host, "  (no rows)"));
        // With nothing saved, the licence list has no rows, while the module form still prints its
        // entry's column captions.
        host.step("open mc_license_module");
        assertTrue(printed(host, "entryentity1[1] {appactivedate=租赁开始日期, appexpdate=租赁截止日期, appname=模块名称"));
    }
}
