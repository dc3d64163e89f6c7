/*
 * Exercises user management end to end by driving a Host with textual steps, then checking printed
 * messages and stored records. The static helpers newUser, steps, load and logged are also
 * imported by the password tests, so changing their signatures affects that file too. Each test
 * starts a fresh host through HostSupport.start. Where a second identity is needed, the test
 * switches with relogin. newUser expects the user list to be the current view, because it clicks
 * new there and reopens the list at the end.
 */
package kd.bos.mc.main;

import static kd.bos.mc.HostSupport.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.HostSupport;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Host;
import kd.bos.runner.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.PasswordEncryptUtil;

public class UserTest {
    /**
     * Password the administrator gives every user created through newUser. The password tests
     * reuse it as the old password of such users and check that it is still stored after a
     * locked-out attempt.
     */
    public static final String INIT_PASSWORD = "Init#2026a";

    /** On the user list: a new user with a password set by the administrator. */
    public static void newUser(Host host, String number, String phone) {
        // Username, name and phone are filled before the password dialog is opened, because the
        // admin test shows that clicking password earlier only yields a tip to fill required
        // fields first. Saving, closing and listing mc_new_user again leaves the host on the list,
        // so the next newUser call can click new.
        steps(host, "click new", "set username " + number, "set name " + number, "set displayphone " + phone,
            "click password", "set textfield1 " + INIT_PASSWORD, "set textfield2 " + INIT_PASSWORD, "click btnok",
            "click btnsave", "close", "list mc_new_user");
    }

    public static void steps(Host host, String... steps) {
        // Runs each string through host.step in array order, and an empty array does nothing.
        Arrays.stream(steps).forEach(host::step);
    }

    static DynamicObject load(String entity, String number) {
        // Looks up the single record of the entity whose number field equals the given value,
        // through a QFilter.
        return BusinessDataServiceHelper.loadSingle(entity, "", new QFilter("number", "=", number).toArray());
    }

    static boolean logged(String opName, String description) {
        // Scans every operation log row without a filter. Returns true if any row has exactly this
        // operation name and a description containing the text, so any earlier matching entry also
        // satisfies the check.
        return Arrays.stream(BusinessDataServiceHelper.load("mc_log_operation_list", "", null)).anyMatch(
            l -> opName.equals(l.getString("opname")) && l.getString("opdescription").contains(description));
    }

    @Test
    void listMasksPhonesAndShowsANormalUserOnlyHimself() {
        Host host = HostSupport.start();
        host.step("list mc_new_user");
        newUser(host, "u1", "13812345678");
        newUser(host, "u2", "13900001111");
        // The listed phone keeps only its first three and last four digits: 13900001111 is shown
        // as 139****1111.
        assertTrue(printed(host, "number=u2, name=u2, phone=139****1111"));

        // After relogging as u1, the admin toolbar buttons are hidden. The list holds only u1's
        // own row, and the absence of any "row 2" output shows u2 is filtered out.
        host = HostSupport.relogin("u1");
        host.step("list mc_new_user");
        assertTrue(printed(host, "hidden: new, delete, clearpermcache, authorize, sync"));
        assertTrue(printed(host, "row 1: number=u1, name=u1, phone=138****5678"));
        assertFalse(printed(host, "row 2"));
    }

    @Test
    void adminCreatesAndEditsUserWithChecks() {
        Host host = HostSupport.start();
        steps(host, "list mc_new_user", "click new", "click password");
        // Opening the password dialog before the required fields are filled is refused with a tip.
        assertTrue(printed(host, "[tip] 请先填写必录信息再设置密码。"));
        // Three problems are resolved one save at a time. The seven-digit phone is rejected first.
        // The username administrator then clashes with the existing user. Only after renaming to
        // zs does the save go through.
        steps(host, "set username administrator", "set name Zhang San", "set displayphone 1381234",
            "set password " + INIT_PASSWORD, "click btnsave");
        assertTrue(printed(host, "[tip] 手机号格式有误，请检查。"));
        steps(host, "set displayphone 13812345678", "click btnsave");
        assertTrue(printed(host, "[tip] 该用户名已存在，请检查。"));
        steps(host, "set username zs", "click btnsave", "close", "list mc_new_user");
        // The mc_user record carries the full, unmasked phone and a hash that checkPassword
        // accepts for the initial password.
        DynamicObject mcUser = load("mc_user", "zs");
        assertEquals("13812345678", mcUser.getString("phone"));
        assertTrue(PasswordEncryptUtil.checkPassword(INIT_PASSWORD, mcUser.getString("password")));
        assertTrue(logged("编辑用户", "编辑用户[Zhang San]成功"));

        // A second user takes 13900001111, so giving zs the same number is refused as a duplicate.
        newUser(host, "ls", "13900001111");
        steps(host, "edit zs", "set displayphone 13900001111", "click btnsave");
        assertTrue(printed(host, "[tip] 该手机号已存在，请检查。"));
        // Marking zs a guest stores usertype 2 on mc_new_user and isguest on mc_user, while the
        // password saved earlier survives the edit.
        steps(host, "set displayphone 13600001111", "set isguest true", "click btnsave");
        assertEquals("2", load("mc_new_user", "zs").getString("usertype"));
        assertTrue(load("mc_user", "zs").getBoolean("isguest"));
        assertTrue(PasswordEncryptUtil.checkPassword(INIT_PASSWORD, load("mc_new_user", "zs").getString("password")));
    }

    @Test
    void editingAUserKeepsItsCreationTime() {
        Host host = HostSupport.start();
        host.step("list mc_new_user");
        newUser(host, "u1", "13812345678");
        DynamicObject user = load("mc_new_user", "u1");
        // Backdating createtime directly in the store and then editing the name through the form
        // shows that saving keeps the stored creation time instead of resetting it.
        user.set("createtime", new Date(1_700_000_000_000L));
        Store.save(user);
        steps(host, "edit u1", "set name Li Si", "click btnsave");
        assertEquals("Li Si", load("mc_new_user", "u1").getString("name"));
        assertEquals(1_700_000_000_000L, load("mc_new_user", "u1").getDate("createtime").getTime());
    }

    @Test
    void adminSetsAUsersPasswordFromTheEditForm() {
        Host host = HostSupport.start();
        host.step("list mc_new_user");
        newUser(host, "u1", "13812345678");
        steps(host, "edit u1", "click password");
        // The dialog opened from the edit form shows the user's number in its textfield.
        assertTrue(printed(host, "textfield = u1"));
        steps(host, "set textfield1 Next#2026b", "set textfield2 Next#2026b", "click btnok");
        assertTrue(printed(host, "[success] 修改密码成功。"));
        host.step("click btnsave");
        DynamicObject user = load("mc_new_user", "u1");
        assertTrue(PasswordEncryptUtil.checkPassword("Next#2026b", user.getString("password")));
        // A password set by the administrator leaves initialpwd true, and the log entry shows the
        // phone masked.
        assertTrue(user.getBoolean("initialpwd"));
        assertTrue(logged("设置密码", "设置用户u1(手机号:138****5678)密码成功"));
    }

    @Test
    void deleteAsksThenArchivesButNeverTheAdmin() {
        Host host = HostSupport.start();
        host.step("list mc_new_user");
        newUser(host, "u1", "13812345678");
        newUser(host, "u2", "13900001111");
        // The administrator row is refused even after the deletion is confirmed.
        steps(host, "select administrator", "click delete", "confirm yes");
        assertTrue(printed(host, "[tip] 不能对管理员进行删除操作。"));
        // Answering no deletes nothing, so three users remain: the administrator plus u1 and u2.
        steps(host, "select u1 u2", "click delete", "confirm no");
        assertTrue(printed(host, "[confirm] 该操作将删除 2 个用户，请确认。"));
        assertEquals(3, BusinessDataServiceHelper.load("mc_new_user", "", null).length);
        steps(host, "select u1 u2", "click delete", "confirm yes");
        assertTrue(printed(host, "[success] 删除用户[u1,u2]成功！"));
        // Confirming leaves only the administrator in mc_new_user and no perm_superuser rows. Both
        // deleted users are copied into bos_user_history, and mc_user_history keeps u1's unmasked
        // phone.
        assertEquals(1, BusinessDataServiceHelper.load("mc_new_user", "", null).length);
        assertEquals(0, BusinessDataServiceHelper.load("perm_superuser", "", null).length);
        assertEquals(2, BusinessDataServiceHelper.load("bos_user_history", "", null).length);
        assertEquals("13812345678", load("mc_user_history", "u1").getString("phone"));
        assertTrue(logged("删除用户", "删除用户[u1,u2]成功"));
    }

    @Test
    void syncBringsPlatformUsersIntoMcUsers() {
        Host host = HostSupport.start();
        steps(host, "list mc_new_user", "click sync", "confirm yes");
        assertTrue(printed(host, "[success] 同步数据完成！"));
        // Sync copies platform users into mc_user, and administrator arrives with isadmin set.
        assertTrue(load("mc_user", "administrator").getBoolean("isadmin"));
        assertTrue(logged("同步数据", "同步数据成功"));
    }

    @Test
    void authorizeWithoutASelectedUserIsRefusedByTheHost() {
        Host host = HostSupport.start();
        steps(host, "list mc_new_user", "click authorize");
        // With no row selected, authorize stops at the host's own selection tip and no exception
        // is printed.
        assertTrue(printed(host, "[tip] 请选择要执行的数据。"));
        assertFalse(printed(host, "[exception]"));
    }

    @Test
    void clearPermissionCacheIsLogged() {
        Host host = HostSupport.start();
        // Clearing the permission cache needs a selected user, here administrator, whose number
        // appears in the log text.
        steps(host, "list mc_new_user", "select administrator", "click clearpermcache");
        assertTrue(printed(host, "[success] 清除指定用户权限缓存成功！"));
        assertTrue(logged("清除缓存", "用户[administrator]清除权限缓存成功"));
    }
}
