/*
 * Lets a user change their own password by giving the old one. On OK it runs the inherited rule
 * checks plus a non-empty old password. It then rejects a new password equal to the old one or one
 * that PwdValidator.isOriginPwd flags, and only after that verifies the old password under a
 * UserLock retry counter. A correct old password saves via doSave; a wrong one reports the tries
 * left or starts the lock period. On close, the page-cache flag "signLogout", seeded from the
 * "logout" show parameter, decides whether the user is logged out.
 */
package kd.bos.mc.main.pwd;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.mc.main.PageMenuManager;
import kd.bos.mc.mode.User;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UserUtils;
import kd.bos.util.StringUtils;

/**
 * 修改密码插件
 */
public class ResetPwdPlugin extends AbstractPwdPlugin {

	@Override
	public void click(EventObject evt) {

		
		Object source = evt.getSource();
		if (source instanceof Button) {
			Button btn = (Button) evt.getSource();
			String key = btn.getKey();

			if ("btnok".equals(key)) {
				// 保存
				UserLock userLock = new UserLock(getUserId());
				
				if (!doValidate()) {
					showAllTips();
					getView().showTipNotification(
							ResManager.loadKDString("请按要求输入密码。", "ResetPwdPlugin_0", "bos-mc-formplugin", new Object[0]));
					return;
				}
				
				String originPwd = getOriginPwd();
				String confirmPwd = getConfirmPwd();
				
				// 新密码与旧密码不可以相同
				if (originPwd.equals(confirmPwd)) {
					getView().showTipNotification(ResManager.loadKDString("输入新旧密码不能相同。", "ResetPwdPlugin_1", "bos-mc-formplugin", new Object[0]));
					return;
				}
	            
				if(PwdValidator.isOriginPwd(confirmPwd)) {
					getView().showTipNotification(
    					ResManager.loadKDString("不可设置为初始密码，请重新设置密码。", "ResetPwdPlugin_2", "bos-mc-formplugin", new Object[0]));
					return;
				}
				
				changePwd(userLock);
			}
		}
	}

	private void changePwd(UserLock userLock) {
		// tryLock gates the old-password check; when it refuses, only the remaining lock time is
		// reported.
		if(userLock.tryLock()) {
			if (PwdValidator.isRightOldPwd(getOriginPwd(), getUserId())) {
				// Setting signLogout to "false" before saving stops beforeClosed from logging the
				// user out, since doSave closes the view and that close reaches beforeClosed.
				getPageCache().put("signLogout", "false");
				doSave(getUserId(), getConfirmPwd());
				// The lock is released after doSave returns, whether or not the update itself
				// succeeded.
				userLock.releaseLock();
			} else {
				// Read after a failed check: zero means the last try is gone, so markLockTime
				// starts the lockout and the message gives the default timeout in minutes; any
				// other value is shown as the tries left.
				int leaseTryCount = userLock.getLeaseTryCount();
				if(leaseTryCount == 0) {
				    userLock.markLockTime();
					getView().showTipNotification(
							String.format(ResManager.loadKDString("输入旧密码不正确，请%s分钟后重试。", "ResetPwdPlugin_3", "bos-mc-formplugin", new Object[0]), UserLock.getDefaultTimeoutMin()));
				}else {
					getView().showTipNotification(
					String.format(ResManager.loadKDString("输入旧密码不正确，剩余尝试次数%s次。", "ResetPwdPlugin_4", "bos-mc-formplugin", new Object[0]), leaseTryCount));
				}
			}
		}else {
			long leaseLockTime = userLock.getLeaseLockTime();
			// The lock time is in milliseconds and is shown as whole minutes, rounded up. For
			// example, 1,500,000 ms gives 25 min.
			long min = (leaseLockTime + 59999) / 60000;
			getView().showTipNotification(
					String.format(ResManager.loadKDString("超过最大重试次数，请联系管理员修改密码或%s分钟后重试。", "ResetPwdPlugin_5", "bos-mc-formplugin", new Object[0]), min));
		}
	}

	@Override
	protected void addLog() {
		long userId = getUserId();
		User user = UserUtils.getUser(userId);

		Tools.addLog("mc_change_pwd", ResManager.loadKDString("修改密码", "ResetPwdPlugin_6", "bos-mc-formplugin", new Object[0]),
				String.format(ResManager.loadKDString("修改用户[%1$s(手机号:%2$s)]密码成功", "ResetPwdPlugin_7", "bos-mc-formplugin", new Object[0]),
						user.getName(), UserUtils.getSensitivePhone(user.getPhone())));
	}

	@Override
	protected void afterUpdatePwd() {
		//清除初始化密码标记
		UserUtils.resetInitialPwdSign(getUserId());
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// A missing flag counts as false, because Boolean.parseBoolean(null) returns false.
		if (Boolean.parseBoolean(getPageCache().get("signLogout"))) {
			// 未完成密码修改时退出登录
			PageMenuManager.logout(getView());
		}

		// Only a saved password is returned to the parent.
		getView().returnDataToParent(PwdValidator.isRightOldPwd(getConfirmPwd(), getUserId()) ? getConfirmPwd() : null);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
	    // 缓存关闭页面时是否需要退出登录
	    getPageCache().put("signLogout", String.valueOf(isLogout()));
	}

	private boolean isLogout() {
		String logout = (String) getView().getFormShowParameter().getCustomParam("logout");
		return Boolean.parseBoolean(logout);
	}

	@Override
	protected boolean doValidate() {
		// Adds the old-password requirement to the inherited rules, which run first.
		return super.doValidate() && StringUtils.isNotEmpty(getOriginPwd());
	}

	private String getOriginPwd() {
		// The old password is held in "textfield", separate from the two inherited fields.
		return (String) getModel().getValue("textfield");
	}
}
