/*
 * Fills the operation log through Tools.addLog and checks the list that shows it. Each entry is
 * joined with user, app and object names, shown newest first, and served in pages. The second half
 * calls the list plugin's beforeCreateListDataProvider directly. This gets its data provider,
 * reads one page and the total count, which is also cached on the page.
 */
package kd.bos.mc.main;

import static kd.bos.mc.HostSupport.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mc.HostSupport;
import kd.bos.mc.utils.Tools;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.runner.Host;
import kd.bos.runner.Store;

class MCLogOperationListPluginTest {

    @Test
    void listShowsLoggedEntriesWithNamesNewestFirstInPages() {
        Host host = HostSupport.start();
        for (int i = 1; i <= 25; i++) {
            // Entry 25 is logged against mc_selfconf and the others against mc_new_user, so the
            // top row's object name differs from the second row's.
            Tools.addLog(i == 25 ? "mc_selfconf" : "mc_new_user", "op" + i, "desc" + i);
        }
        host.step("list mc_log_operation_list");
        assertTrue(printed(host, "row 1: v_user_name=administrator, v_bizapp_name=管理中心, v_bizobj_name=管理中心配置, "
            + "opname=op25, opdescription=desc25"));
        assertTrue(printed(host, "row 2: v_user_name=administrator, v_bizapp_name=管理中心, v_bizobj_name=用户管理, "
            + "opname=op24"));

        ListView list = (ListView) host.current();
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(list);
        ((AbstractListPlugin) list.getPlugins().get(0)).beforeCreateListDataProvider(args);
        ListDataProvider provider = args.getListDataProvider();
        provider.setEntity("mc_log_operation_list", new ArrayList<>());
        // Start 20, size 10 over 25 entries leaves 5 rows. Newest first, position 21 is op5 (25 −
        // 20).
        DynamicObjectCollection page = provider.getData(20, 10);
        assertEquals(5, page.size());
        assertEquals("op5", page.get(0).getString("opname"));
        assertEquals(25, provider.getQueryResult().getDataCount());
        // The total is also put in the page cache under realCount, as a string.
        assertEquals("25", list.getPageCache().get("realCount"));
    }

    @Test
    void unknownUserAndObjectAndEmptyLog() {
        Host host = HostSupport.start();
        host.step("list mc_log_operation_list");
        assertTrue(printed(host, "(no rows)"));

        Tools.addLog("no_such_entity", "删除", "删除用户[u1]成功。");
        // With the user set to 42 and an object type that matches no number, names fall back to
        // 未知用户 and 未知对象, while the app name still shows.
        Store.update("UPDATE t_mc_log_operation SET fuser = 42");
        host.step("list mc_log_operation_list");
        assertTrue(printed(host, "row 1: v_user_name=未知用户, v_bizapp_name=管理中心, v_bizobj_name=未知对象, opname=删除"));
    }
}
