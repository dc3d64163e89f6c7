/*
 * Asks a user to re-enter their password as a second check before a parent form goes on. On
 * opening it shows the user name, and if the UserLock has no tries left it disables the password
 * field and the OK button and shows the remaining lock time. OK verifies the password under
 * tryLock. A match releases the lock and returns the formId and openType parameters joined by
 * "__CHECKER_SPIT__". The last failed try starts the lock period, logs off the user's sessions and
 * disables input, and a refused tryLock also logs the sessions off.
 */
package kd.bos.mc.main.pwd;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.mode.User;
import kd.bos.mc.utils.SessionHelper;
import kd.bos.mc.utils.UserUtils;

public class UserSecondCheckerPlugin extends AbstractFormPlugin {
    /**
     * Here textfield1 holds the user name and textfield the password, unlike the password forms,
     * where textfield1 is the new password.
     */
    private static final String FIELD_USER_NAME = "textfield1";
    private static final String FIELD_PWD = "textfield";
    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btncancel", "btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        User user = UserUtils.getUser(getUserId());
        getModel().setValue(FIELD_USER_NAME, user.getName());
        UserLock userLock = new UserLock(user.getId());
        // A count of zero or below means the user is already locked, so the form opens disabled.
        if (userLock.getLeaseTryCount() <= 0) {
            forbiddenOperation(userLock);
        }
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button btn = (Button) evt.getSource();
            String key = btn.getKey();

            if (BTN_OK.equals(key)) {
                long userId = getUserId();
                UserLock userLock = new UserLock(userId);
                if (doCheck(userId, userLock)) {
                    getView().returnDataToParent(returnData());
                    getView().close();
                }
            }
        }
    }

    private void forbiddenOperation(UserLock userLock) {
        long leaseLockTime = userLock.getLeaseLockTime();
        // The lock time is in milliseconds and is shown as whole minutes, rounded up. For
        // example, 600,000 ms gives 10 min.
        long min = (leaseLockTime + 59999) / 60000;
        getView().showErrorNotification(String.format(
                ResManager.loadKDString("校验操作已被锁定，请%s分钟后重试。", "UserSecondCheckerPlugin_0", "bos-mc-formplugin", new Object[0]), min));
        // With the field and button disabled, no further tries can be made in this form instance.
        getView().setEnable(Boolean.FALSE, FIELD_PWD, BTN_OK);
    }

    private String getPwd() {
        return (String) getModel().getValue(FIELD_PWD);
    }

    private boolean doCheck(long userId, UserLock userLock) {
        if (userLock.tryLock()) {
            // A correct password releases the lock before returning true, so the form then returns
            // data and closes.
            if (PwdValidator.isRightOldPwd(getPwd(), userId)) {
                userLock.releaseLock();
                return true;
            }

            // Read after a failed check: zero means the last try is used, so the lock time is
            // marked before the sessions are logged off and input is disabled.
            int leaseTryCount = userLock.getLeaseTryCount();
            if (leaseTryCount == 0) {
                userLock.markLockTime();
                getView().showTipNotification(
                        String.format(ResManager.loadKDString("密码输入错误，请%s分钟后重试。", "UserSecondCheckerPlugin_1", "bos-mc-formplugin", new Object[0]),
                                UserLock.getDefaultTimeoutMin()));
                // 注销用户会话
                new SessionHelper(userId).logoff();
                forbiddenOperation(userLock);
            } else {
                getView().showTipNotification(
                        String.format(ResManager.loadKDString("密码输入错误，剩余尝试次数%s次。", "UserSecondCheckerPlugin_2", "bos-mc-formplugin", new Object[0]),
                                leaseTryCount));
            }
        } else {
            // When tryLock refuses, the sessions are logged off without showing a message.
            new SessionHelper(userId).logoff();
        }
        // Every path except a correct password returns false, so the form stays open.
        return false;
    }

    private long getUserId() {
        // Parsed as in AbstractPwdPlugin: a missing or non-numeric "userId" throws
        // NumberFormatException.
        return Long.parseLong((String) getView().getFormShowParameter().getCustomParam("userId"));
    }

    private String returnData() {
        // The parent receives formId, the separator and openType joined as one string; a missing
        // parameter appears as the text "null" through string concatenation.
        return getView().getFormShowParameter().getCustomParam("formId") + "__CHECKER_SPIT__"
                + getView().getFormShowParameter().getCustomParam("openType");
    }
}
