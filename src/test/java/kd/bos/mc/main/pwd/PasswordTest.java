/*
 * Covers the password change dialog and the second check before user management, reusing the user
 * tests' steps, newUser and INIT_PASSWORD. Most tests go list, edit a user, click password, fill
 * textfield with the old password and textfield1 and textfield2 with the new one, then click
 * btnok. In these tests, a user changing his own password supplies the old one, while the
 * administrator setting u1's password does not. Assertions read printed tips, the live hint HTML
 * and the stored hash. The last test also calls the PwdValidator static checks directly.
 */
package kd.bos.mc.main.pwd;

import static kd.bos.mc.HostSupport.printed;
import static kd.bos.mc.main.UserTest.INIT_PASSWORD;
import static kd.bos.mc.main.UserTest.newUser;
import static kd.bos.mc.main.UserTest.steps;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Html;
import kd.bos.mc.HostSupport;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.PasswordEncryptUtil;

class PasswordTest {

    private static DynamicObject user(String number) {
        // Loads the record from the store on every call, so checks made after a save read what was
        // stored.
        return BusinessDataServiceHelper.loadSingle("mc_new_user", "", new QFilter("number", "=", number).toArray());
    }

    private static String html(Host host, String key) {
        // Reads the HTML content of the named control on the current form. htmlap holds the rule
        // hints and htmlap1 the mismatch message.
        return host.current().<Html>getControl(key).getContent();
    }

    @Test
    void userChangesHisPasswordWithTheOldOne() {
        Host host = HostSupport.start();
        // A phone is filled in before opening the dialog. Then the old password goes into
        // textfield and the new one into both textfield1 and textfield2.
        steps(host, "list mc_new_user", "edit administrator", "set displayphone 13800000000", "click password", "set textfield " + HostSupport.ADMIN_PASSWORD,
            "set textfield1 Mine#2026b", "set textfield2 Mine#2026b", "click btnok");
        assertTrue(printed(host, "[success] 修改密码成功。"));
        assertTrue(PasswordEncryptUtil.checkPassword("Mine#2026b", user("administrator").getString("password")));
        // Only index 0 is read, so the change is expected to be the first entry in the operation
        // log of this fresh host.
        assertTrue(BusinessDataServiceHelper.load("mc_log_operation_list", "", null)[0].getString("opdescription")
            .startsWith("修改用户[administrator(手机号:"));
    }

    @Test
    void ruleHintsFollowTheTyping() {
        Host host = HostSupport.start();
        steps(host, "list mc_new_user", "edit administrator", "set displayphone 13800000000", "click password", "set textfield1 abc");
        // The hint HTML marks each rule with a cross or a tick. "abc" fails both the 8-to-16
        // length rule and the required-characters rule.
        assertTrue(html(host, "htmlap").contains("✖</font> 长度为8-16个字符！"));
        assertTrue(html(host, "htmlap").contains("✖</font> 必须包含"));
        host.step("set textfield1 abc#1234");
        assertTrue(html(host, "htmlap").contains("✔</font> 长度为8-16个字符！"));
        assertTrue(html(host, "htmlap").contains("✔</font> 必须包含"));
        // Setting the model value directly, not through a step, still refreshes the hints. The
        // leading space fails the no-blank-around rule.
        host.current().getModel().setValue("textfield1", " abc#1234");
        assertTrue(html(host, "htmlap").contains("✖</font> 前后不能包括空格！"));
        host.step("set textfield2 abc#12345");
        // A confirmation that differs shows the mismatch text in htmlap1 and makes flexpanelap1
        // visible.
        assertTrue(html(host, "htmlap1").contains("两次输入密码不一致！"));
        assertTrue(host.current().isVisible("flexpanelap1"));
        // A Chinese character is outside the allowed set, so a tip is shown and both new-password
        // fields are cleared to empty.
        host.step("set textfield1 abc中1234");
        assertTrue(printed(host, "[tip] 密码仅支持由数字、字母和指定特殊符号组成，请重新输入密码。"));
        assertEquals("", host.current().getModel().getValue("textfield1"));
        assertEquals("", host.current().getModel().getValue("textfield2"));
    }

    @Test
    void wrongOldPasswordsLockOutUntilTheAdminSetsANewOne() {
        Host host = HostSupport.start();
        host.step("list mc_new_user");
        newUser(host, "u1", "13812345678");
        host = HostSupport.relogin("u1");
        steps(host, "list mc_new_user", "edit u1", "click password", "set textfield Wrong#2026", "set textfield1 Mine#2026b",
            "set textfield2 Mine#2026b");
        // After four failed old-password checks the tip shows one attempt remaining, so the fifth
        // failure is the limit.
        for (int i = 0; i < 4; i++) {
            host.step("click btnok");
        }
        assertTrue(printed(host, "[tip] 输入旧密码不正确，剩余尝试次数1次。"));
        host.step("click btnok");
        // The fifth failure locks the user for 30 minutes. Afterwards even the correct old
        // password is refused with a maximum-retries tip, and no success is printed.
        assertTrue(printed(host, "[tip] 输入旧密码不正确，请30分钟后重试。"));
        steps(host, "set textfield " + INIT_PASSWORD, "click btnok");
        assertTrue(printed(host, "[tip] 超过最大重试次数，请联系管理员修改密码或"));
        assertFalse(printed(host, "修改密码成功"));
        // Saving after the refused change leaves the stored password at the initial value.
        steps(host, "close", "click btnsave");
        assertTrue(PasswordEncryptUtil.checkPassword(INIT_PASSWORD, user("u1").getString("password")));

        // The administrator sets a new password without knowing the old one. u1 can then change it
        // using that value, and this self-change clears initialpwd.
        host = HostSupport.relogin("administrator");
        steps(host, "list mc_new_user", "edit u1", "click password", "set textfield1 Next#2026c", "set textfield2 Next#2026c",
            "click btnok");
        host = HostSupport.relogin("u1");
        steps(host, "list mc_new_user", "edit u1", "click password", "set textfield Next#2026c", "set textfield1 Mine#2026b",
            "set textfield2 Mine#2026b", "click btnok", "click btnsave");
        assertTrue(printed(host, "[success] 修改密码成功。"));
        assertTrue(PasswordEncryptUtil.checkPassword("Mine#2026b", user("u1").getString("password")));
        assertFalse(user("u1").getBoolean("initialpwd"));
    }

    @Test
    void firstLoginForcesAPasswordChange() {
        Host host = HostSupport.startFirstLogin();
        // On first login the console asks for a password change, and cancelling the dialog logs
        // the session out.
        steps(host, "open mc_main_console", "confirm yes", "click btncancel");
        assertTrue(host.isLoggedOut());

        host = HostSupport.relogin("administrator");
        steps(host, "open mc_main_console", "confirm yes", "set textfield Mc@12345", "set textfield1 Mc@12345",
            "set textfield2 Mc@12345", "click btnok");
        // The new password equals the old one entered in textfield, which is refused.
        assertTrue(printed(host, "[tip] 输入新旧密码不能相同。"));
        steps(host, "set textfield1 Mine#2026b", "set textfield2 Mine#2026b", "click btnok");
        // A successful change closes mc_change_pwd, keeps the session and clears initialpwd. As a
        // result, the next console open shows no confirm dialog.
        assertTrue(printed(host, "[close] mc_change_pwd"));
        assertFalse(host.isLoggedOut());
        assertFalse(user("administrator").getBoolean("initialpwd"));
        host = HostSupport.relogin("administrator");
        host.step("open mc_main_console");
        assertFalse(printed(host, "[confirm]"));
    }

    @Test
    void adminPassesTheSecondCheckBeforeUserManagement() {
        Host host = HostSupport.start();
        // Opening user management from the menu goes through mc_user_second_checker, and
        // cancelling closes it without opening the list.
        steps(host, "open mc_main_console", "menu mc_new_user", "click btncancel");
        assertTrue(printed(host, "[close] mc_user_second_checker"));
        steps(host, "menu mc_new_user", "set textfield Wrong#2026", "click btnok");
        // One wrong password leaves four tries, five in all.
        assertTrue(printed(host, "[tip] 密码输入错误，剩余尝试次数4次。"));
        steps(host, "set textfield " + HostSupport.ADMIN_PASSWORD, "click btnok");
        assertTrue(printed(host, "[open] mc_new_user list"));
    }

    @Test
    void fiveWrongSecondChecksEndTheSession() {
        Host host = HostSupport.start();
        steps(host, "open mc_main_console", "menu mc_new_user");
        // Five wrong entries print the 30-minute tip and log the session out, after which a menu
        // entry opens nothing.
        for (int i = 0; i < 5; i++) {
            steps(host, "set textfield Wrong#2026", "click btnok");
        }
        assertTrue(printed(host, "[tip] 密码输入错误，请30分钟后重试。"));
        assertTrue(host.isLoggedOut());
        host.step("menu mc_machine_entity");
        assertFalse(printed(host, "[open] mc_machine_entity"));
    }

    @Test
    void passwordRules() {
        // isLegalChar accepts null, empty, a space and each listed printable symbol. It rejects a
        // tab and Chinese characters.
        assertTrue(PwdValidator.isLegalChar(null) && PwdValidator.isLegalChar("") && PwdValidator.isLegalChar("a B~!@#$%^&*()-_=+[]{}|\\;:'\",.<>/?`"));
        assertFalse(PwdValidator.isLegalChar("abc\t123") || PwdValidator.isLegalChar("密码Ab#12345"));
        // notAroundWithBlank allows a space inside the password but not one at either end.
        assertFalse(PwdValidator.notAroundWithBlank("Abc#1234 ") || PwdValidator.notAroundWithBlank(" Abc#1234"));
        assertTrue(PwdValidator.notAroundWithBlank("Abc #1234"));
        // composeValidate rejects letters only, letters with digits, and a value with spaces. It
        // accepts letters with a symbol and digits, or upper and lower case with a symbol.
        // isOriginPwd is case-sensitive.
        assertFalse(PwdValidator.composeValidate("abcdefgh") || PwdValidator.composeValidate("abcd1234")
            || PwdValidator.composeValidate("ab 12 cd"));
        assertTrue(PwdValidator.composeValidate("abcd#123") && PwdValidator.composeValidate("ABCD#efg"));
        assertTrue(PwdValidator.isOriginPwd("Mc@12345") && !PwdValidator.isOriginPwd("mc@12345"));

        Host host = HostSupport.start();
        steps(host, "list mc_new_user", "edit administrator", "set displayphone 13800000000", "click password", "set textfield " + HostSupport.ADMIN_PASSWORD,
            "set textfield1 Mc@12345", "set textfield2 Mc@12345", "click btnok");
        // The initial password cannot be chosen as a new one.
        assertTrue(printed(host, "[tip] 不可设置为初始密码，请重新设置密码。"));
        // The 17-character value is over the 16-character limit and gets the general requirements
        // tip.
        steps(host, "set textfield1 Abcdefgh12345678x", "set textfield2 Abcdefgh12345678x", "click btnok");
        assertTrue(printed(host, "[tip] 请按要求输入密码。"));
        // isRightOldPwd checks a plain password against the stored hash of the user with that id.
        // The two refused changes above leave the administrator's password as it was.
        assertTrue(PwdValidator.isRightOldPwd(HostSupport.ADMIN_PASSWORD, user("administrator").getLong("id")));
    }
}
