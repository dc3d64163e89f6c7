/*
 * Drives the key storage scheme page one step at a time through the runner host. It asserts the
 * tips the page prints, the status each row gets and the schemes that are saved. The first test
 * builds a scheme on one saved PostgreSQL connection and meets each save check in turn, until a
 * save succeeds. It then reopens the page and adds a second scheme, after which only the newer
 * scheme is enabled. The second test shows a user who is not an administrator being refused at
 * save.
 */
package kd.bos.mc.kms;

import static kd.bos.mc.HostSupport.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.mc.HostSupport;
import kd.bos.runner.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class KmsSaveConfigTest {

    /** A new storage row on the PostgreSQL connection, its instance checked as it is typed. */
    private static void row(Host host, String instance) {
        host.step("click entrynew");
        host.step("click dbsource");
        host.step("select 1");
        host.step("click btnok");
        // Setting the instance is the step after which the row's status has been checked, so
        // callers read dbstatus right after this helper returns.
        host.step("set dbinstance " + instance);
    }

    /**
     * Row is zero-based here, while the "entry dbsources" steps count from 1. The test sees "1"
     * for an instance that connects and "0" for one that does not.
     */
    private static Object status(Host host, int row) {
        return host.current().getModel().getValue("dbstatus", row);
    }

    /**
     * Loads every saved mc_kms_save row, with no field list and no filter. Later assertions index
     * the result, so they depend on the order this load returns.
     */
    private static List<DynamicObject> schemes() {
        return Arrays.asList(BusinessDataServiceHelper.load("mc_kms_save", "", null));
    }

    @Test
    void rowsAreCheckedLiveThenTheSchemeIsTheOneEnabled() {
        Host host = HostSupport.start();
        // This is the only connection saved in the test, so every row added through row() points
        // at it.
        HostSupport.save("mc_dbconnection_entity", "name", "pg", "dbtype", "PostgreSQL", "ip", "127.0.0.1",
            "port", 5432, "username", "postgres", "password", Encrypters.encode("pw"));
        host.step("open mc_main_console");
        host.step("menu mc_kms_save");
        // With no row selected, delete only prints a tip and the table stays empty.
        host.step("click entrydelete");
        assertTrue(printed(host, "[tip] 请先选择数据。"));
        row(host, "postgres");
        assertEquals("1", status(host, 0));
        // Deleting the only row is refused, so at least one storage row always remains.
        host.step("entry dbsources 1");
        host.step("click entrydelete");
        assertTrue(printed(host, "[tip] 需要保留至少一条存储介质配置，请检查。"));
        row(host, "nodb");
        assertEquals("0", status(host, 1));
        // The first save has the threshold unset, so the range check fires before any instance
        // check.
        host.step("click bar_save");
        assertTrue(printed(host, "[tip] 门限值可填范围[1, 5]，请检查。"));
        host.step("set door 2");
        host.step("click bar_save");
        // The message counts rows from 1: status index 1 ("nodb", which got "0") is reported as
        // row 2.
        assertTrue(printed(host, "[tip] 数据库第[2]行，实例连接异常。"));
        // Retyping the instance runs the connection check again, and the status flips to "1".
        host.step("set dbinstance template1");
        assertEquals("1", status(host, 1));
        host.step("set door 3");
        host.step("click bar_save");
        // With two rows the upper bound drops from 5 to the row count: a threshold of 3 gets the
        // range [1, 2].
        assertTrue(printed(host, "[tip] 门限值不可大于存储介质数量。当前门限值可填范围[1, 2]。"));
        host.step("set door 2");
        host.step("click bar_save");
        assertTrue(printed(host, "[success] 存储方案保存成功。"));
        host.step("close");

        // Reopening after a successful save locks the threshold and restores the rows in their
        // saved order.
        host.step("menu mc_kms_save");
        assertFalse(host.current().isEnabled("door"));
        assertEquals(List.of("postgres", "template1"), host.current().getModel().getEntryEntity("dbsources").stream()
            .map(r -> r.getString("dbinstance")).collect(Collectors.toList()));
        // Even though the field is disabled, a changed threshold is put back to the saved 2 when
        // saving.
        host.step("set door 1");
        host.step("click bar_save");
        assertTrue(printed(host, "[tip] 门限值不可修改，已重置为原设定值。"));
        assertEquals(2, host.current().getModel().getValue("door"));
        // Deleting row 2 leaves one row, so the kept threshold of 2 is too large and the range
        // becomes [1, 1].
        host.step("entry dbsources 2");
        host.step("click entrydelete");
        host.step("click bar_save");
        assertTrue(printed(host, "[tip] 门限值不可大于存储介质数量。当前门限值可填范围[1, 1]。"));
        row(host, "template1");
        row(host, "postgres");
        host.step("click bar_save");
        // The rows are now postgres, template1, postgres, so row 3 repeats row 1's instance.
        assertTrue(printed(host, "[tip] 数据库第[3]行，存在重复配置的实例名。"));
        host.step("entry dbsources 3");
        host.step("click entrydelete");
        // After this delete the rows match the saved scheme again (postgres, template1), and the
        // scheme count stays at 1.
        host.step("click bar_save");
        assertEquals(1, schemes().size());
        // Dropping row 1 and appending postgres gives template1, postgres. This save adds a second
        // scheme that is enabled, while the first is disabled, and its dbinfo keeps the row order.
        host.step("entry dbsources 1");
        host.step("click entrydelete");
        row(host, "postgres");
        host.step("click bar_save");

        assertEquals(2, schemes().size());
        assertEquals(List.of(false, true), schemes().stream().map(s -> s.getBoolean("enable")).collect(Collectors.toList()));
        assertTrue(schemes().get(1).getString("dbinfo").matches(".*\"ins\":\"template1\".*\"ins\":\"postgres\".*"));
    }

    @Test
    void onlyTheAdministratorSaves() {
        HostSupport.start();
        HostSupport.addUser("u1", "1", null, false);
        // u1 is added and logged in instead of the administrator. Save is refused with an error
        // before any row is checked.
        Host host = HostSupport.relogin("u1");
        host.step("open mc_kms_save");
        host.step("click bar_save");
        assertTrue(printed(host, "[error] 仅管理员拥有【数据密钥存储方案】配置权限。"));
    }
}
