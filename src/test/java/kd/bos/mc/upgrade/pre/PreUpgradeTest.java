/*
 * Tests the pre-upgrade form: the big-table scan, the time estimate for chosen patch scripts, and
 * the scan records. It runs against a local PostgreSQL database. Each test gets its own schema
 * holding a 150-row table and a 1-row table, and the schema is dropped with CASCADE afterwards.
 * mc.bigtable.rows is set to 100 so that only the 150-row table counts as big. Setup then opens
 * the pre-upgrade form from the cluster list. scan() chooses dc1 and scans it, and it must run
 * before the estimate page, where eme patches are chosen and their scripts estimated.
 */
package kd.bos.mc.upgrade.pre;

import static kd.bos.mc.HostSupport.printed;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.HostSupport;
import kd.bos.mc.upgrade.Patches;
import kd.bos.runner.Host;
import kd.bos.runner.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class PreUpgradeTest {
    /**
     * The nanoTime suffix keeps schemas of separate runs apart; this name is used both for the
     * data centre's dbschema and for the drop.
     */
    private final String schema = "mc_pre_" + System.nanoTime();
    private Host host;
    private Object dc;

    /** A cluster with a data centre whose database is a schema of this test on PostgreSQL, with a table of 150 rows. */
    @BeforeEach
    void clusterWithABigTable() throws Exception {
        // Only the big table is analyzed, so its statistics are filled in; the scan is expected to
        // report it with count 150.
        sql("CREATE SCHEMA " + schema, "CREATE TABLE " + schema + ".t_big_orders AS SELECT g AS id FROM generate_series(1, 150) g",
            "CREATE TABLE " + schema + ".t_small AS SELECT 1 AS id", "ANALYZE " + schema + ".t_big_orders");
        // The threshold is set before the host starts and cleared after each test; 150 rows exceed
        // it, while t_small's single row does not.
        System.setProperty("mc.bigtable.rows", "100");
        host = HostSupport.start();
        Object env = HostSupport.save("mc_environment_entity", "number", "env1", "name", "集群1", "enable", "1").getPkValue();
        Object tenant = HostSupport.save("mc_tenants", "billno", "t1", "cluster", env).getPkValue();
        Object db = HostSupport.save("mc_dbconnection_entity", "name", "pg1", "dbtype", "PostgreSQL", "ip", "127.0.0.1",
            "port", 5432, "username", "postgres").getPkValue();
        // The data centre is built directly because it needs an entryentity row linking the
        // database connection, instance and schema.
        DynamicObject center = BusinessDataServiceHelper.newDynamicObject("mc_datacenter_entity");
        center.set("number", "dc1");
        center.set("name", "数据中心1");
        center.set("tenantid", tenant);
        center.set("enable", "1");
        DynamicObject row = center.getDynamicObjectCollection("entryentity").addNew();
        row.set("dbsource", db);
        row.set("dbinstance", "postgres");
        row.set("dbschema", schema);
        Store.save(center);
        dc = center.getPkValue();
        host.step("list mc_environment_entity");
        host.step("select env1");
        host.step("click pre_upgrade");
    }

    @AfterEach
    void dropSchema() throws Exception {
        System.clearProperty("mc.bigtable.rows");
        sql("DROP SCHEMA " + schema + " CASCADE");
    }

    private static void sql(String... statements) throws Exception {
        // Opens one connection per call and runs the statements in order; the first failing
        // statement throws and skips the rest.
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "pw");
             Statement s = c.createStatement()) {
            for (String statement : statements) {
                s.execute(statement);
            }
        }
    }

    /** Uploads an eme patch of cosmic_fi 6.0.2 and returns the folder of its scripts. */
    private Path patch(Path warehouse, String name) throws Exception {
        Patches.upload(host, warehouse, name, "3.1", "cosmic_fi", "6.0.2");
        // Scripts go under sep/<patch>/cosmic_fi/dm in the warehouse; the folder is returned so
        // tests can write .sql files into it.
        return Files.createDirectories(warehouse.resolve("sep/" + name + "/cosmic_fi/dm"));
    }

    /** Chooses eme patches by their rows and goes on to the estimate. */
    private void choosePatches(String rows) {
        // The eme tab must be active before its rows are chosen; rows is a space-separated list
        // such as "1 2".
        host.step("in pnl_patch click tab_eme_patch");
        host.step("in pnl_patch entry eme_entity " + rows);
        host.step("click btn_next");
    }

    private void scan() {
        host.step("in pnl_scan click datacenters");
        host.step("select dc1");
        host.step("click btnok");
        host.step("click btn_scan");
    }

    @Test
    void scanFindsTheBigTableOfTheChosenDataCentre() {
        scan();
        // The scan job is expected to find exactly one big table, t_big_orders, in dc1's schema.
        assertTrue(printed(host, "[job] 大表扫描 ended {\"count\":1}"));
        assertTrue(printed(host, "[success] 大表任务扫描成功。"));
        assertTrue(printed(host, "  entryentity[1] {count=150.0000000000, db=postgres, dbtype=PostgreSQL, dc=" + dc));
        assertTrue(printed(host, ", tablename=t_big_orders}"));
        host.step("click btn_export");
        assertTrue(printed(host, "[download] "));
    }

    @Test
    void estimateOfTheChosenPatchScriptsOnTheBigTables(@TempDir Path warehouse) throws Exception {
        Patches.warehouse(warehouse);
        Path dm = patch(warehouse, "eme_fi");
        // 1.sql names the big table in upper case and is still matched to t_big_orders; 2.sql
        // touches only t_small, which is not big, so it gets no estimate.
        Files.writeString(dm.resolve("1.sql"), "ALTER TABLE T_BIG_ORDERS ADD fnote VARCHAR(50);");
        Files.writeString(dm.resolve("2.sql"), "UPDATE t_small SET id = 2;");
        scan();
        host.step("click btn_next");
        // Going on to the estimate and pressing next again with no patch chosen gives the error.
        host.step("click btn_next");
        assertTrue(printed(host, "[error] 请选择升级包。"));
        choosePatches("1");
        host.step("click btn_scan");
        assertTrue(printed(host, "[job] 大表执行时间预估 ended {\"count\":1}"));
        assertTrue(printed(host, "[success] 执行时间预估任务执行成功。"));
        assertTrue(printed(host, "  entryentity[1] {count=150.0000000000, db=postgres, dc=" + dc));
        assertTrue(printed(host, ", estimatetime=0秒, id="));
        assertTrue(printed(host, ", script=cosmic_fi/dm/1.sql, tablename=t_big_orders}"));
        assertFalse(printed(host, "2.sql"));
        host.step("click btn_export");
        assertTrue(printed(host, "name=mc_estimate_time.xlsx"));
    }

    @Test
    void theSameScriptPathInTwoChosenPatchesIsEstimatedForEach(@TempDir Path warehouse) throws Exception {
        Patches.warehouse(warehouse);
        for (String patch : new String[] {"eme_fi", "eme_fi2"}) {
            Files.writeString(patch(warehouse, patch).resolve("1.sql"), "UPDATE t_big_orders SET id = 1;");
        }
        scan();
        host.step("click btn_next");
        choosePatches("1 2");
        host.step("click btn_scan");
        assertTrue(printed(host, "[job] 大表执行时间预估 ended {\"count\":2}"));
    }

    @Test
    void anotherClustersPreUpgradeOpenedMeanwhileLeavesThisFormsChoice(@TempDir Path warehouse) throws Exception {
        Patches.warehouse(warehouse);
        Files.writeString(patch(warehouse, "eme_fi").resolve("1.sql"), "UPDATE t_big_orders SET id = 1;");
        // A second cluster with its own data centre is saved so its pre-upgrade form can be opened
        // while this one is in use.
        Object env2 = HostSupport.save("mc_environment_entity", "number", "env2", "name", "集群2", "enable", "1").getPkValue();
        Object tenant2 = HostSupport.save("mc_tenants", "billno", "t2", "cluster", env2).getPkValue();
        HostSupport.save("mc_datacenter_entity", "number", "dc2", "tenantid", tenant2, "enable", "1");
        scan();
        host.step("click btn_next");
        choosePatches("1");
        host.step("list mc_environment_entity");
        host.step("select env2");
        host.step("click pre_upgrade");
        // Closing back to this form, the estimate must still use this form's own patch and data
        // centre, giving count 1.
        for (int i = 0; i < 3; i++) {
            host.step("close");
        }
        host.step("click btn_scan");
        assertTrue(printed(host, "[job] 大表执行时间预估 ended {\"count\":1}"));
    }

    @Test
    void recordsOfTheScansListedAndOpened() {
        scan();
        host.step("list mc_environment_entity");
        host.step("select env1");
        // After a scan, the cluster's pre-upgrade records list it, and opening its billno shows
        // the scan detail read-only.
        host.step("click pre_upgrade_record");
        assertTrue(printed(host, "[open] mc_pre_record list MainNewTabPage"));
        host.step("select 1");
        host.step("click billno");
        assertTrue(printed(host, "[form] mc_scan_big_table \"扫描大表详情\" VIEW"));
    }

    @Test
    void noDataCentreChosen() {
        // Scanning before any data centre is chosen is refused with an error.
        host.step("click btn_scan");
        assertTrue(printed(host, "[error] 请选择需要扫描的数据中心。"));
    }
}
