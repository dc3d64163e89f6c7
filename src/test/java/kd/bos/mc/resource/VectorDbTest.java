/*
 * Covers the vector database resource list: connection testing, saving with a unique number,
 * deleting, and assigning tenants with distribute and undistribute, plus what a guest user may not
 * do. A plain ServerSocket, opened once for the class, gives the address the connection test
 * succeeds against, though nothing ever reads from it. fill drives the new-record form and
 * vectorDb seeds a record with tenant rows directly. tenantsOf reads the tenant numbers back
 * through VectorDbService, so the assertions see stored state rather than the local object.
 */
package kd.bos.mc.resource;

import static kd.bos.mc.HostSupport.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.BillList;
import kd.bos.mc.HostSupport;
import kd.bos.mc.service.VectorDbService;
import kd.bos.mvc.list.ListView;
import kd.bos.runner.Host;
import kd.bos.runner.Store;

class VectorDbTest {
    private static ServerSocket vectorDb;

    @BeforeAll
    static void listen() throws IOException {
        // Port 0 picks a free port, and getLocalPort supplies it to the url.
        vectorDb = new ServerSocket(0);
    }

    @AfterAll
    static void stop() throws IOException {
        vectorDb.close();
    }

    private static void fill(Host host, String number, String name, String url) {
        host.step("click bar_new");
        host.step("set number " + number);
        host.step("set name " + name);
        host.step("set url " + url);
        host.step("set username root");
        host.step("set displaypassword pw");
    }

    private static DynamicObject vectorDb(String number, DynamicObject... tenants) {
        DynamicObject db = HostSupport.save("mc_vector_db_entity", "number", number, "name", number);
        // Each tenant becomes a row of the tenants collection that points at it through
        // fbasedataid. The second Store.save persists these rows after the first save created the
        // record.
        for (DynamicObject tenant : tenants) {
            db.getDynamicObjectCollection("tenants").addNew().set("fbasedataid", tenant.getPkValue());
        }
        Store.save(db);
        return db;
    }

    private static List<Object> tenantsOf(DynamicObject db) {
        // Reloading by primary key returns what was saved, e.g. [t2] after t2 is distributed to
        // v1.
        return VectorDbService.get((Long) db.getPkValue()).getDynamicObjectCollection("tenants").stream()
            .map(r -> r.getDynamicObject("fbasedataid").getString("billno")).collect(Collectors.toList());
    }

    @Test
    void testSaveUniqueNumberAndDelete() throws IOException {
        Host host = HostSupport.start();
        host.step("list mc_vector_db_entity");
        fill(host, "v1", "vec1", "127.0.0.1:" + DbConnectionTest.closedPort());
        host.step("click bar_test");
        assertTrue(printed(host, "[error] 向量数据库服务连接失败：Connection refused"));
        // A url without a port fails the format check, so no connection is attempted.
        host.step("set url 127.0.0.1");
        host.step("click bar_test");
        assertTrue(printed(host, "[tip] 向量数据库服务地址格式不正确，请检查。"));
        // Leading and trailing spaces are accepted and trimmed, as the stored url checked below
        // shows.
        host.step("set url  127.0.0.1:" + vectorDb.getLocalPort() + " ");
        host.step("click bar_test");
        assertTrue(printed(host, "[success] 连接成功！"));
        host.step("click bar_save");
        assertEquals("向量数据库[v1]保存成功。", DbConnectionTest.lastLog());
        assertEquals("127.0.0.1:" + vectorDb.getLocalPort(), DbConnectionTest.load("mc_vector_db_entity")[0].getString("url"));
        host.step("close");

        fill(host, "v1", "vec2", "127.0.0.1:" + vectorDb.getLocalPort());
        host.step("click bar_save");
        // The number v1 is already used by vec1, so the second record is refused even with a
        // different name.
        assertTrue(printed(host, "[error] 该编码已存在，请检查。"));
        host.step("close");
        host.step("click bar_refresh");
        host.step("select v1");
        host.step("click bar_delete");
        assertEquals(0, DbConnectionTest.load("mc_vector_db_entity").length);
        // The delete log names the record by its name, vec1, not by its number.
        assertEquals("删除 [vec1] 成功", DbConnectionTest.lastLog());
    }

    @Test
    void distributeOffersFreeTenantsThenUndistribute() {
        Host host = HostSupport.start();
        DynamicObject t1 = HostSupport.save("mc_tenants", "billno", "t1");
        HostSupport.save("mc_tenants", "billno", "t2");
        DynamicObject t3 = HostSupport.save("mc_tenants", "billno", "t3");
        DynamicObject v1 = vectorDb("v1", t1);
        vectorDb("v2", t3);
        host.step("list mc_vector_db_entity");
        host.step("select v1 v2");
        host.step("click distribute");
        assertTrue(printed(host, "[tip] 仅允许对单个向量数据库进行操作。"));

        host.step("select v1");
        host.step("click distribute");
        ListView lookup = (ListView) host.current();
        // The lookup lists tenants that are free or already v1's: t1 (v1's) and t2 (free), but not
        // t3, which belongs to v2. v1's current tenant t1 starts selected.
        assertEquals(List.of("t1", "t2"), lookup.getRows().stream().map(r -> r.getString("billno")).collect(Collectors.toList()));
        assertEquals(t1.getPkValue(), lookup.<BillList>getControl("billlistap").getSelectedRows().get(0).getPrimaryKeyValue());
        host.step("select t2");
        host.step("click btnok");
        assertTrue(printed(host, "[success] 租户分配成功。"));
        // Confirming with only t2 selected leaves v1 with t2 alone, so the selection replaces the
        // earlier assignment rather than adding to it.
        assertEquals(List.of("t2"), tenantsOf(v1));

        host.step("select v1");
        host.step("click undistribute");
        host.step("confirm no");
        assertEquals(List.of("t2"), tenantsOf(v1));
        host.step("click undistribute");
        host.step("confirm yes");
        // Only the yes answer removes the assignment, leaving v1 with no tenants.
        assertEquals(List.of(), tenantsOf(v1));
        assertEquals("取消分配成功。", DbConnectionTest.lastLog());
    }

    @Test
    void guestIsRefused() {
        HostSupport.start();
        HostSupport.addUser("guest", "2", null, false);
        vectorDb("v1");
        Host host = HostSupport.relogin("guest");
        host.step("list mc_vector_db_entity");
        assertFalse(host.current().isVisible("bar_new"));
        assertFalse(host.current().isVisible("bar_delete"));
        assertFalse(host.current().isVisible("distribute"));
        host.step("select v1");
        host.step("click undistribute");
        assertTrue(printed(host, "[tip] 当前用户无该操作权限。"));
        // The refusal comes before any confirmation dialog is shown.
        assertFalse(printed(host, "[confirm]"));
        host.step("edit v1");
        assertFalse(host.current().isVisible("bar_save"));
        host.step("op save");
        // Running save directly as an operation is refused too, which gives a second copy of the
        // permission tip beside the one from undistribute.
        assertEquals(2, host.getOutput().stream().filter("[tip] 当前用户无该操作权限。"::equals).count());
    }
}
