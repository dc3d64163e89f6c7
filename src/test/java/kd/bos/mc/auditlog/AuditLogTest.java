/*
 * Drives the audit log through the host. Saving, renaming and deleting resources writes audit
 * rows, and the tests read them back through the audit list, its tree filter, the detail form with
 * its before/after grid and status colours, and the history list. The helpers turn the list view
 * and the detail grid into plain strings so that assertions compare text. record() writes audit
 * rows directly, without any form, when a test needs chosen users, objects and times. Each test
 * starts on its own in-memory database through HostSupport.start.
 */
package kd.bos.mc.auditlog;

import static kd.bos.mc.HostSupport.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;

import org.junit.jupiter.api.Test;


import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.EntryGrid;
import kd.bos.mc.HostSupport;
import kd.bos.mvc.list.ListView;
import kd.bos.runner.Host;

class AuditLogTest {

    /** A database connection on the running PostgreSQL, saved as pg1 and then renamed pg2. */
    private static Host renamedConnection() {
        // Saving twice on the same form, with a rename in between, produces one ADD record and one
        // MODIFY record, and the tests below use both.
        Host host = HostSupport.start();
        host.step("list mc_dbconnection_entity");
        host.step("click tblnew");
        host.step("set name pg1");
        host.step("set dbtype PostgreSQL");
        host.step("set ip 127.0.0.1");
        host.step("set username postgres");
        host.step("set displaypassword pw");
        host.step("click bar_save");
        host.step("set name pg2");
        host.step("click bar_save");
        host.step("close");
        return host;
    }

    /** The rows of the list on view, as "object operation", sorted. */
    private static List<String> rows(Host host) {
        // Each row joins the displayed object name with the operation code, so the connection rows
        // read "数据库管理 ADD"; sorting makes the comparison independent of the list's row order.
        return ((ListView) host.current()).getRows().stream()
            .map(r -> r.getString("bizobjname") + " " + r.getString("opname")).sorted().toList();
    }

    /** Selects the list's row of an operation and opens its detail. */
    private static void openDetail(Host host, String opname) {
        List<DynamicObject> rows = ((ListView) host.current()).getRows();
        // The host's select step counts rows from 1, so the zero-based index is shifted by one;
        // orElseThrow fails the test when no row has that operation.
        int row = rows.indexOf(rows.stream().filter(r -> opname.equals(r.getString("opname"))).findFirst().orElseThrow());
        host.step("select " + (row + 1));
        host.step("click viewdetails");
    }

    /** The detail's grid, as "field: before -> after status". */
    private static List<String> grid(Host host) {
        // A field without a value shows an empty side, so an added record reads like "name:  ->
        // pg1 ● 新增" and a deleted one like "name: vec1 ->  ● 删除".
        return host.current().getModel().getEntryEntity("treeentryentity").stream()
            .map(r -> r.getString("fieldname") + ": " + r.getString("bv") + " -> " + r.getString("av") + " "
                + r.getString("status")).toList();
    }

    private static List<String> statusColours(Host host) {
        // Only the distinct foreground colours of the styled cells are kept, so a grid whose
        // status cells share one colour yields a single entry.
        return ((EntryGrid) host.current().getControl("treeentryentity")).getCellStyles().stream()
            .map(CellStyle::getForeColor).distinct().toList();
    }

    private static DynamicObject record(String entity, String opname, long user, String time) {
        // The operation time is stored as text, and no form is involved, so the test alone decides
        // who acted, on what, and when.
        return HostSupport.save("mc_audit_log", "bizobjnumber", entity, "opname", opname, "userid", user,
            "opdate", time);
    }

    @Test
    void savesAndDeletesAreListedFromTheMenuByTreeNode() {
        Host host = renamedConnection();
        // The Redis row is saved directly, so only its deletion through the list is audited; the
        // expected rows hold a Redis DEL but no Redis ADD.
        HostSupport.save("mc_redis_entity", "name", "r1", "mode", "redis", "ip", "127.0.0.1", "port", 6379);
        host.step("list mc_redis_entity");
        host.step("select 1");
        host.step("click tbldel");

        host.step("open mc_main_console");
        host.step("menu mc_audit_log");
        assertFalse(host.current().isVisible("btnnew"));
        assertEquals(List.of("Redis DEL", "数据库管理 ADD", "数据库管理 MODIFY"), rows(host));
        // Tree nodes filter the list by object: the Redis node keeps only its record, the resource
        // menu node keeps all three, and the environment menu node keeps none.
        host.step("tree treeview mc_redis_entity");
        assertEquals(List.of("Redis DEL"), rows(host));
        host.step("tree treeview mc_menu_resource");
        assertEquals(3, rows(host).size());
        host.step("tree treeview mc_menu_env");
        assertEquals(List.of(), rows(host));
    }

    @Test
    void detailOfAChangeShowsEveryMonitoredFieldBeforeAndAfterOrOnlyTheChangedOnes() {
        Host host = renamedConnection();
        host.step("list mc_audit_log");
        openDetail(host, "MODIFY");
        List<String> fields = grid(host);
        // The MODIFY detail lists all eight monitored fields of the connection, including
        // unchanged ones; the ip row reads the same on both sides but still carries the modify
        // status.
        assertEquals(8, fields.size());
        assertTrue(fields.containsAll(List.of("name: pg1 -> pg2 ● 修改", "ip: 127.0.0.1 -> 127.0.0.1 ● 修改")));
        assertEquals(List.of("#55A0F5"), statusColours(host));
        // The next button stays hidden here, unlike in the cluster detail, where a changed entry
        // collection leads further down.
        assertFalse(host.current().isVisible("next"));

        // issame true narrows the grid to the fields whose values differ, here only name; setting
        // it back restores the same eight rows in the same order.
        host.step("set issame true");
        assertEquals(List.of("name: pg1 -> pg2 ● 修改"), grid(host));
        host.step("set issame false");
        assertEquals(fields, grid(host));
        host.step("close");

        // The ADD record has no before values, so its rows show an empty before side and the add
        // status with its own colour.
        openDetail(host, "ADD");
        assertTrue(grid(host).contains("name:  -> pg1 ● 新增"));
        assertEquals(List.of("#26B175"), statusColours(host));
    }

    @Test
    void detailOfAClusterLeadsToItsChangedConfigurationRows() throws Exception {
        Host host = HostSupport.start();
        // A leaf configuration item saved directly, so that the cluster form can attach it as an
        // entry row by its id.
        Object item = HostSupport.save("common_conf_entity", "number", "mc.timeout", "name", "mc.timeout", "parent", "3",
            "isleaf", true, "inheritnature", "0", "value", "30", "path", "/root/config/common/prop").getPkValue();
        host.step("list mc_environment_entity");
        host.step("click tblnew");
        host.step("set number env1");
        host.step("set name env1");
        // Points the cluster at the tests' shared ZooKeeper, which HostSupport.zooKeeper starts on
        // first use.
        host.step("set zkurl " + HostSupport.zooKeeper());
        host.step("set zkrootpath /audit");
        host.step("click buttonapnew");
        host.step("set confproperty " + item);
        host.step("click bar_save");
        // Changing the entry row's value from 30 to 60 and saving again gives the MODIFY record
        // that the detail walks through.
        host.step("entry entryentity 1");
        host.step("set value 60");
        host.step("click bar_save");
        host.step("close");

        host.step("list mc_audit_log");
        openDetail(host, "MODIFY");
        List<String> bill = grid(host);
        // The changed entry collection is the last grid row and has no values of its own. Its
        // presence makes next visible, and selecting that row (rows counted from 1) drills down to
        // the changed configuration row, then to that row's fields.
        assertEquals("entryentity:  ->  ● 修改", bill.get(bill.size() - 1));
        assertTrue(host.current().isVisible("next"));
        host.step("entry treeentryentity " + bill.size());
        assertEquals(List.of("entryentity.mc.timeout:  ->  ● 修改"), grid(host));
        host.step("entry treeentryentity 1");
        assertTrue(grid(host).contains("value_tag: 30 -> 60 ● 修改"));
        // issame also narrows the deepest level, leaving only the value that changed from 30 to
        // 60.
        host.step("set issame true");
        assertEquals(List.of("value_tag: 30 -> 60 ● 修改"), grid(host));
        // bill returns to the top level, still narrowed by issame, so only the entry collection
        // row remains.
        host.step("click bill");
        assertEquals(List.of("entryentity:  ->  ● 修改"), grid(host));
    }

    @Test
    void historyListsTheRecordsOfTheSameUserOnTheSameObject() {
        Host host = HostSupport.start();
        long admin = RequestContext.get().getCurrUserId();
        // A second user, so that one Redis record differs from the others only by user.
        long other = HostSupport.addUser("u1", "1", null, false).getLong("id");
        // The four records are two by the administrator on Redis, one by u1 on Redis and one by
        // the administrator on machines; the history must keep only the first two.
        record("mc_redis_entity", "ADD", admin, "2026-03-01 10:00:00");
        record("mc_redis_entity", "DEL", admin, "2026-03-02 10:00:00");
        record("mc_redis_entity", "MODIFY", other, "2026-03-03 10:00:00");
        record("mc_machine_entity", "ADD", admin, "2026-03-04 10:00:00");
        host.step("list mc_audit_log");
        // openDetail leaves the DEL row selected, and viewhistorylog works from that selection's
        // user and object.
        openDetail(host, "DEL");
        host.step("close");
        host.step("click viewhistorylog");
        assertEquals("mc_history_audit_log_view", host.current().getEntityId());
        assertEquals(List.of("Redis ADD", "Redis DEL"), rows(host));
        host.step("click tblrefresh");
        // After a refresh the later of the two records, DEL, is the first row.
        assertEquals("DEL", ((ListView) host.current()).getRows().get(0).getString("opname"));
    }

    @Test
    void timeRangesOverThreeMonthsAreRefusedOnBothLists() {
        Host host = HostSupport.start();
        record("mc_redis_entity", "ADD", RequestContext.get().getCurrUserId(), "2026-03-01 10:00:00");
        host.step("list mc_audit_log");
        // This range spans just within three months and passes on the audit list. The history list
        // refuses a range one day longer, and the audit list refuses one that starts a day
        // earlier; each refusal prints the same exception, hence the count of two.
        host.step("filter opdate 2026-01-01 2026-04-04");
        assertEquals(List.of("Redis ADD"), rows(host));
        host.step("select 1");
        host.step("click viewhistorylog");
        host.step("filter opdate 2026-01-01 2026-04-05");
        assertTrue(printed(host, "[exception] KDBizException: 操作时间查询范围不能超过3个月。"));
        host.step("close");
        host.step("filter opdate 2025-12-31 2026-04-04");
        assertEquals(2, host.getOutput().stream().filter(l -> l.contains("操作时间查询范围不能超过3个月")).count());
    }

    @Test
    void vectorDatabaseSaveAndDeleteAreAuditedWithTheOperationsMonitoredFields() throws IOException {
        Host host = HostSupport.start();
        host.step("list mc_vector_db_entity");
        host.step("click bar_new");
        host.step("set number v1");
        host.step("set name vec1");
        host.step("set username u");
        host.step("set displaypassword p");
        // A listening socket on a free port gives the vector database URL something to connect to
        // during the save; it is closed as soon as the save returns.
        try (ServerSocket vectorDb = new ServerSocket(0)) {
            host.step("set url http://127.0.0.1:" + vectorDb.getLocalPort());
            host.step("click bar_save");
        }
        host.step("close");
        // The refresh brings the new row into the list so that it can be selected by its number.
        host.step("click bar_refresh");
        host.step("select v1");
        host.step("click bar_delete");
        host.step("list mc_audit_log");
        assertEquals(List.of("向量数据库 ADD", "向量数据库 DEL"), rows(host));
        openDetail(host, "DEL");
        // The delete detail lists, by key and in this order, exactly the five fields monitored for
        // vector databases.
        assertEquals(List.of("number", "name", "url", "username", "password"), host.current().getModel()
            .getEntryEntity("treeentryentity").stream().map(r -> r.getString("key")).toList());
        assertTrue(grid(host).contains("name: vec1 ->  ● 删除"));
        assertEquals(List.of("#E1453E"), statusColours(host));
    }
}
