/*
 * Checks the weak database password notice that the main page opens when a saved connection has a
 * weak password. Its detail button closes it and opens the connection list limited to the weak
 * ones. Its OK asks first, then stores the current time under weakdbpsdnoticetime, logs and
 * closes, which holds the notice back on the next login. A missing or unknown detail parameter is
 * handled without opening anything.
 */
package kd.bos.mc.main;

import static kd.bos.mc.HostSupport.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.FormShowParameter;
import kd.bos.mc.HostSupport;
import kd.bos.mc.service.SelfConfService;
import kd.bos.mvc.list.ListView;
import kd.bos.runner.Host;
import kd.bos.runner.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class MCMsgNoticePluginTest {

    /**
     * Saves a connection with the given number and its password passed through Encrypters.encode.
     */
    private static void db(String number, String password) {
        DynamicObject db = BusinessDataServiceHelper.newDynamicObject("mc_dbconnection_entity");
        db.set("number", number);
        db.set("password", Encrypters.encode(password));
        Store.save(db);
    }

    private static Host mainPageWithWeakDb() {
        HostSupport.start();
        db("weak", "abc123");
        // One weak and one strong password, so the detail list can show that only the weak
        // connection is picked.
        db("strong", "Str0ng#Passw0rd");
        Host host = HostSupport.relogin("administrator");
        host.step("open mc_main_console");
        // The notice ends up as the current view right after the main page opens.
        assertEquals("mc_msg_notice", host.current().getEntityId());
        return host;
    }

    @Test
    void detailOpensTheWeakDatabaseList() {
        Host host = mainPageWithWeakDb();
        assertTrue(printed(host, "title: 更改密码提醒"));
        host.step("click bar_detail");
        assertTrue(printed(host, "[close] mc_msg_notice"));
        ListView list = (ListView) host.current();
        assertEquals("mc_dbconnection_entity", list.getEntityId());
        assertEquals(1, list.getRows().size());
        assertEquals("weak", list.getRows().get(0).getString("number"));
    }

    @Test
    void okSilencesTheNoticeForThirtyDays() {
        Host host = mainPageWithWeakDb();
        host.step("click bar_ok");
        // Declining stores no time and leaves the notice open.
        host.step("confirm no");
        assertNull(SelfConfService.getMCSelfConf("weakdbpsdnoticetime"));
        assertEquals("mc_msg_notice", host.current().getEntityId());
        host.step("click bar_ok");
        host.step("confirm yes");
        assertTrue(printed(host, "[close] mc_msg_notice"));
        long noticed = Long.parseLong(SelfConfService.getMCSelfConf("weakdbpsdnoticetime"));
        // The stored value is epoch milliseconds taken at confirm time, so it must be within a
        // minute of now.
        assertTrue(System.currentTimeMillis() - noticed < 60_000);
        assertEquals("弱口令更改提醒",
            BusinessDataServiceHelper.load("mc_log_operation_list", "", null)[0].getString("opname"));

        // Logging in again within the thirty days opens no notice.
        host = HostSupport.relogin("administrator");
        host.step("open mc_main_console");
        assertFalse(printed(host, "mc_msg_notice"));
    }

    @Test
    void noticeWithoutDetailOrExtraOrWithUnknownDetail() {
        Host host = HostSupport.start();
        host.step("list mc_dbconnection_entity");
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("mc_msg_notice");
        // Shown with no detail parameter, both buttons do nothing, and nothing is closed or
        // confirmed.
        host.current().showForm(fsp);
        host.step("click bar_detail");
        host.step("click bar_ok");
        assertFalse(printed(host, "[close]"));
        assertFalse(printed(host, "[confirm]"));

        // The parameter is set on the parameter object already shown, and the next detail click
        // acts on it. No connection is saved in this test, so no weak one is found and a tip is
        // printed.
        fsp.setCustomParam("detail", "showWeakDbConnection");
        host.step("click bar_detail");
        assertTrue(printed(host, "[tip] 未获取到存在弱密码的数据库信息"));

        fsp = new FormShowParameter();
        fsp.setFormId("mc_msg_notice");
        fsp.setCustomParam("detail", "showSomethingElse");
        host.current().showForm(fsp);
        // An unknown detail value is reported as an error that names it.
        host.step("click bar_detail");
        assertTrue(printed(host, "[error] 未实现该消息类型：showSomethingElse。"));
    }
}
