/*
 * Sets a password for a user, with "textfield" prefilled from the "userName" show parameter. On OK
 * it runs the inherited rule checks and rejects a password that isOriginPwd flags. It then saves
 * when the user id is non-zero, returns the new password to the parent and closes, logs the user's
 * sessions off and releases their UserLock. After a successful update by an admin caller, the
 * password is marked as initial and the login lock entry, keyed by account id, "_MC_" and the user
 * name, is removed.
 */
package kd.bos.mc.main.pwd;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.login.CacheLoginData;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.User;
import kd.bos.mc.utils.SessionHelper;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UserUtils;

import org.slf4j.Logger;

/**
 * 用户设置密码
 */
public class SetPwdPlugin extends AbstractPwdPlugin {
	private static final Logger logger = LoggerBuilder.getLogger(SetPwdPlugin.class);

	@Override
	public void afterCreateNewData(EventObject e) {
		String userName = (String) getView().getFormShowParameter().getCustomParam("userName");
		getModel().setValue("textfield", userName);
	}

	@Override
	public void click(EventObject evt) {

		Object source = evt.getSource();
		if (source instanceof Button) {
			Button btn = (Button) evt.getSource();
			String key = btn.getKey();

			if ("btnok".equals(key)) {
				// 保存
				if (!doValidate()) {
					showAllTips();
					getView().showTipNotification(ResManager.loadKDString("请按要求输入密码。", "SetPwdPlugin_0", "bos-mc-formplugin", new Object[0]));
					return;
				}

				String confirmPwd = getConfirmPwd();
				if(PwdValidator.isOriginPwd(confirmPwd)) {
					getView().showTipNotification(
        					ResManager.loadKDString("不可设置为初始密码，请重新设置密码。", "SetPwdPlugin_1", "bos-mc-formplugin", new Object[0]));
					return;
				}
				long userId = getUserId();
				// A zero id skips the save, but the password is still returned to the parent
				// below.
				if (userId != 0) {
				    doSave(userId, confirmPwd);
				}
				
				writeBackPwd();

				// 修改密码后清理用户内存中的缓存信息
				try {
					// Failures here are only logged, because the save and the close have already
					// happened; if logoff throws, the lock release is skipped.
					new SessionHelper(userId).logoff();
					// 重置密码重试次数
					resetRetryCount(userId);
				} catch (Exception e) {
					logger.error("clean user cache error, userId:{}", userId, e);
				}
			}
		}
	}

	private void resetRetryCount(long userId) {
		// A new UserLock for the same id is enough to release, so the retry state is tied to the
		// user id rather than to one instance.
		UserLock userLock = new UserLock(userId);
		userLock.releaseLock();
	}

	@Override
	protected void afterUpdatePwd() {
		// Both steps run only for an admin caller: the password is flagged as initial, and the
		// login lock on the user name is cleared.
		if(UserUtils.isAdmin()) {
			UserUtils.setInitialPwdSign(getUserId());
		}

		if(UserUtils.isAdmin()) {
			unlock();
		}
	}

	@Override
	protected void addLog() {
		long userId = getUserId();
		User user = UserUtils.getUser(userId);

		Tools.addLog("mc_set_pwd", ResManager.loadKDString("设置密码", "SetPwdPlugin_2", "bos-mc-formplugin", new Object[0]),
				String.format(ResManager.loadKDString("设置用户%1$s(手机号:%2$s)密码成功", "SetPwdPlugin_3", "bos-mc-formplugin", new Object[0]),
						user.getName(), UserUtils.getSensitivePhone(user.getPhone())));
	}

	private void writeBackPwd() {
		String confirmPwd = getConfirmPwd();
		getView().returnDataToParent(confirmPwd);
		getView().close();

	}

	private void unlock() {
		// The user name comes from the form's data entity, the same "textfield" value set in
		// afterCreateNewData. The key built below must match the key under which the lock entry
		// was written.
		DynamicObject secUser = getModel().getDataEntity();
		String username = secUser.getString("textfield");
		StringBuilder key = new StringBuilder();
		String mcAccountId = RequestContext.get().getAccountId();
		key.append(mcAccountId).append("_MC_").append(username);
		CacheLoginData.remove("lock_user", key.toString());
	}
}
