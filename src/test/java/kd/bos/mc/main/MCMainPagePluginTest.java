/*
 * Opens the management console main page and checks what it does on open and from its menu. On
 * open it sets the caption and logo and builds the navigation tree. It then checks the user:
 * permission, then an initial, expired or soon-expiring password, and a weak database password
 * notice at most once per thirty days. Menu entries open in a new tab, an open tab is reused, and
 * a protected page first passes a second check. Exit asks for confirmation, writes a log entry and
 * logs out.
 */
package kd.bos.mc.main;

import static kd.bos.mc.HostSupport.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.TreeMenu;
import kd.bos.mc.HostSupport;
import kd.bos.mvc.list.ListView;
import kd.bos.runner.Host;
import kd.bos.runner.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class MCMainPagePluginTest {
    /**
     * One day in milliseconds, used to date password expiry and notice times before or after now.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @Test
    void mainPageShowsMenuAndOpensMachineListInTab() {
        Host host = HostSupport.start();
        host.step("open mc_main_console");
        assertTrue(printed(host, "[client] setCaption [管理中心]"));
        assertTrue(printed(host, "imageap: /images/pc/other/logo.png"));
        TreeMenu menu = host.current().getControl("navigationbar");
        // The menu ids sit one level below the top nodes, so the test flattens the children before
        // looking.
        assertTrue(menu.getNodes().stream().flatMap(n -> n.getChildren().stream()).map(n -> n.getId())
            .toList().containsAll(List.of("mc_machine_entity", "mc_coder")));
        // An administrator on a fresh store gets no confirm prompt on open.
        assertFalse(printed(host, "[confirm]"));

        host.step("menu mc_machine_entity");
        assertInstanceOf(ListView.class, host.current());
        assertEquals("mc_machine_entity", host.current().getEntityId());
        assertTrue(printed(host, "[open] mc_machine_entity list MainNewTabPage"));
        host.step("menu mc_log_operation_list");
        host.step("menu mc_machine_entity");
        // Reopening an entry that is already open switches to its tab instead of printing a new
        // open.
        assertTrue(printed(host, "[tab] mc_machine_entity"));
        assertEquals("mc_machine_entity", host.current().getEntityId());
        host.step("menu mc_coder");
        assertEquals("mc_coder", host.current().getEntityId());
    }

    @Test
    void exitAsksThenLogsAndLogsOut() {
        Host host = HostSupport.start();
        host.step("open mc_main_console");
        host.step("click exitbutton");
        // Answering no keeps the user logged in; only yes logs out.
        host.step("confirm no");
        assertFalse(host.isLoggedOut());
        host.step("click exitbutton");
        host.step("confirm yes");
        assertTrue(host.isLoggedOut());
        // Exit writes exactly one log, named 退出, and its bizobj id resolves to the mc_main_console
        // object type.
        DynamicObject[] logs = BusinessDataServiceHelper.load("mc_log_operation_list", "", null);
        assertEquals(1, logs.length);
        assertEquals("退出", logs[0].getString("opname"));
        assertEquals("mc_main_console", BusinessDataServiceHelper.loadSingle(logs[0].getString("bizobj"), "bos_objecttype")
            .getString("number"));
    }

    @Test
    void normalUserWithoutPermissionIsToldAndLoggedOut() {
        HostSupport.start();
        HostSupport.addUser("u1", "1", null, false);
        // u1 has no menu rights, so the tree stays empty and confirming the prompt logs out.
        Host host = HostSupport.relogin("u1");
        host.step("open mc_main_console");
        assertTrue(printed(host, "[confirm] 当前用户未授权，请联系管理员进行授权。"));
        assertTrue(((TreeMenu) host.current().getControl("navigationbar")).getNodes().isEmpty());
        host.step("confirm yes");
        assertTrue(host.isLoggedOut());
    }

    @Test
    void passwordChecksRunInOrder() {
        HostSupport.start();
        // "initial" has a date a day in the past, yet it gets the initial-password prompt, so that
        // check runs before the expiry check.
        HostSupport.addUser("initial", "7", new Date(System.currentTimeMillis() - DAY), true);
        HostSupport.addUser("expired", "7", new Date(System.currentTimeMillis() - DAY), false);
        // Three days minus one minute ahead is shown as 3 days in the prompt.
        HostSupport.addUser("expiring", "7", new Date(System.currentTimeMillis() + 3 * DAY - 60000), false);

        Host host = HostSupport.relogin("initial");
        host.step("open mc_main_console");
        assertTrue(printed(host, "[confirm] 当前用户密码为初始密码，请修改密码。"));
        host.step("confirm yes");
        // Confirming the initial-password prompt opens the password change form.
        assertTrue(printed(host, "mc_change_pwd"));

        host = HostSupport.relogin("expired");
        host.step("open mc_main_console");
        assertTrue(printed(host, "[confirm] 当前用户密码已过期，请修改密码。"));
        host.step("confirm no");
        // Declining the expired-password prompt logs the user out instead of continuing.
        assertTrue(host.isLoggedOut());

        host = HostSupport.relogin("expiring");
        host.step("open mc_main_console");
        assertTrue(printed(host, "[confirm] 您的密码还有3天过期，请及时修改密码。"));
    }

    @Test
    void weakDatabasePasswordNoticeEveryThirtyDays() {
        HostSupport.start();
        DynamicObject db = BusinessDataServiceHelper.newDynamicObject("mc_dbconnection_entity");
        // A saved connection with the password abc123 is enough to make the main page open the
        // weak password notice.
        db.set("password", "abc123");
        Store.save(db);
        Host host = HostSupport.relogin("administrator");
        host.step("open mc_main_console");
        assertTrue(printed(host, "mc_msg_notice"));

        DynamicObject noticed = BusinessDataServiceHelper.newDynamicObject("mc_selfconf_entity");
        noticed.set("key", "weakdbpsdnoticetime");
        // A notice recorded one day ago is within the thirty days, so no notice opens.
        noticed.set("value", String.valueOf(System.currentTimeMillis() - DAY));
        Store.save(noticed);
        host = HostSupport.relogin("administrator");
        host.step("open mc_main_console");
        assertFalse(printed(host, "mc_msg_notice"));
    }

    @Test
    void adminPassesSecondCheckBeforeProtectedPage() {
        Host host = HostSupport.start();
        host.step("open mc_main_console");
        host.step("menu mc_new_user");
        // The administrator gets the second checker instead of mc_new_user being opened.
        assertTrue(printed(host, "mc_user_second_checker"));
        assertFalse(printed(host, "[open] mc_new_user"));
    }
}
