package kd.bos.mc.upgrade;

import static kd.bos.mc.HostSupport.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Year;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.mc.HostSupport;
import kd.bos.mc.service.SelfConfService;
import kd.bos.runner.Host;

class AboutTest {
    /**
     * JUnit creates this directory fresh for each test and removes it afterwards.
     */
    @TempDir
    Path warehouse;

    @Test
    void aboutShowsTheManagementCentreAndOpensItsSelfUpgradeOnlyForANewerImagePatch() throws Exception {
        Host host = HostSupport.start();
        SelfConfService.setMCSelfConf("mcserviceurl", "http://127.0.0.1:8080/mc");
        Patches.warehouse(warehouse);
        host.step("open mc_main_console");
        host.step("menu mc_about");
        assertTrue(printed(host, "  productname = 管理中心"));
        assertTrue(printed(host, "  dmver = 数据中心版本：1.0.0"));
        assertTrue(printed(host, "  labelap: 示例出品方 版权所有©1993-" + Year.now()));
        assertTrue(printed(host, "  imageap: /images/pc/other/logo.png"));
        host.step("click update");
        // An empty warehouse gives an error, and a 0.9.0 patch is older than the current 1.0.0, so
        // there is no upgrade. Only the 2.0.0 patch opens mcserviceurl with selfUpdate=true.
        assertTrue(printed(host, "[error] 补丁仓库中没有管理中心的镜像补丁。"));
        Patches.upload(host, warehouse, "mc_0_9", "3.1", "cosmic_mc", "0.9.0");
        host.step("click update");
        assertTrue(printed(host, "[tip] 当前系统版本高于镜像补丁版本，无需进行自升级。"));
        Patches.upload(host, warehouse, "mc_2_0", "3.1", "cosmic_mc", "2.0.0");
        host.step("click update");
        assertTrue(printed(host, "[url] http://127.0.0.1:8080/mc?selfUpdate=true&lang=zh_CN"));

        // The newly added guest user lacks the self-upgrade right, so the same button only prints
        // a tip.
        HostSupport.addUser("guest", "2", null, false);
        Host guest = HostSupport.relogin("guest");
        guest.step("open mc_about");
        guest.step("click update");
        assertTrue(printed(guest, "[tip] 当前用户无该操作权限。"));
    }

    @Test
    void historyOfTheSelfUpgradesWithTheirLogs() {
        Host host = HostSupport.start();
        SelfConfService.setMCSelfConf("mcserviceurl", "http://127.0.0.1:8080/mc");
        // The record runs from 0 to 90000 ms, shown as 1 minute 30 seconds; its management-centre
        // version 1.1.0 becomes the data centre version the About form shows.
        Object id = HostSupport.save("mc_upgrade_record", "envid", 0L, "result", "SUCCESS", "starttime", new Date(0),
            "endtime", new Date(90_000), "products", "[{\"name\":\"平台\",\"number\":\"cosmic_bos\",\"version\":\"6.1\","
                + "\"oldversion\":\"6.0\"},{\"name\":\"管理中心\",\"number\":\"cosmic_mc\",\"version\":\"1.1.0\","
                + "\"oldversion\":\"1.0.0\"}]").getPkValue();
        host.step("open mc_main_console");
        host.step("menu mc_about");
        assertTrue(printed(host, "  dmver = 数据中心版本：1.1.0"));
        host.step("click history");
        assertTrue(printed(host, "[close] mc_about"));
        assertTrue(printed(host, "consumetime=1分30秒, version_from=金蝶云苍穹平台(cosmic_bos):6.0|租户管理中心(cosmic_mc):1.0.0, "
            + "version_to=平台(cosmic_bos):6.1|管理中心(cosmic_mc):1.1.0, result=成功, detail=详情"));
        host.step("select 1");
        host.step("click detail");
        // The detail link is the last output line and carries the record's id as updateId.
        assertEquals("[url] http://127.0.0.1:8080/mc?selfUpdateLogs=true&updateId=" + id + "&lang=zh_CN",
            host.getOutput().get(host.getOutput().size() - 1));
    }
}
