/*
 * Drives the user list: non-admins are filtered to their own row and see no toolbar actions, and
 * phone numbers are masked before each page is rendered. Sync and delete go through itemClick,
 * which opens a Yes/No box whose callback id is the button key; confirmCallBack dispatches on that
 * key, then clears the user metadata cache and refreshes the list. Authorize and clear-cache are
 * checked in beforeDoOperation, and afterDoOperation writes the clear-cache log. Deletion runs in
 * one new transaction that removes superuser links, archives and deletes security-user rows,
 * archives and deletes permit and user rows, and then logs each user off.
 */
package kd.bos.mc.main;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.permit.cache.PermCacheMrg;
import kd.bos.mc.service.UserService;
import kd.bos.mc.utils.DynamicObjectUtils;
import kd.bos.mc.utils.SessionHelper;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UserUtils;
import kd.bos.metadata.dao.MetaCacheUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 用户
 */
public class UserListNewPlugin extends AbstractListPlugin {

    /** 新增 */
    private static final String BUTTON_NEW = "new";
    /** 授权 */
    private static final String BUTTON_AUTH = "authorize";
    /** 清缓存 */
    private static final String BUTTON_CLEAR = "clearpermcache";
    /** 同步数据 */
    private static final String BUTTON_SYNC = "sync";
    /** 删除 */
    private static final String BUTTON_DELETE = "delete";

    /**
     * Used only when the reflective sync call throws.
     */
    private static final Logger LOGGER = LoggerBuilder.getLogger(UserListNewPlugin.class);

    @Override
    public void initialize() {
        // Admins keep the list's existing filter; every other user gets a filter on their own id,
        // so the list shows only their row.
        ListShowParameter fsp = (ListShowParameter) this.getView().getFormShowParameter();
        ListFilterParameter lfp = fsp.getListFilterParameter();
        if (!UserUtils.isAdmin()) {
            lfp.setFilter(new QFilter("id", "=", UserUtils.getUserId()));
        }
    }

    /*
     * 管理员：增删改查
     * 普管：查询
     */

    public void beforePackageData(BeforePackageDataEvent e) {
        // Runs on each page of rows before display; rows with an empty phone are skipped, and the
        // others get the value returned by UserUtils.getSensitivePhone in place of the stored
        // number.
        for (DynamicObject data : e.getPageData()) {
            String phone = data.getString("phone");
            if (StringUtils.isEmpty(phone)) {
                continue;
            }
            data.set("phone", UserUtils.getSensitivePhone(phone));
        }
    }

    /**
     * The admin flag is passed as the visibility value, so the same call shows the five buttons
     * for admins and hides them for everyone else.
     */
    @Override
    public void afterBindData(EventObject e) {
        // 非管理员，隐藏工具栏菜单
        this.getView().setVisible(UserUtils.isAdmin(), BUTTON_NEW, BUTTON_DELETE, BUTTON_CLEAR, BUTTON_AUTH, BUTTON_SYNC);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only sync and delete are handled here, and each passes its button key as the confirm
        // callback id, which confirmCallBack uses to choose the action.
        String key = evt.getItemKey();
        if (BUTTON_SYNC.equals(key)) { // 同步
            // The admin check is repeated here, so a non-admin gets a notice instead of the
            // confirm box.
            if (!UserUtils.isAdmin()) {
                this.getView().showTipNotification(ResManager.loadKDString("当前用户无该操作权限。", "UserListNewPlugin_0", "bos-mc-formplugin"));
                return;
            }
            this.getView().showConfirm(
                ResManager.loadKDString("该操作将从原用户表同步数据，请确认。", "UserListNewPlugin_1", "bos-mc-formplugin"),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener(key));
        } else if (BUTTON_DELETE.equals(key)) { // 删除
            BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection rows = billList.getSelectedRows();
            List<Long> userIds = rows.stream().map(r -> (Long) r.getPrimaryKeyValue()).collect(Collectors.toList());
            // With nothing selected, no confirm box opens and nothing is deleted.
            if (userIds.isEmpty()) {
                return;
            }

            String names = String.join(",", UserService.getNames(userIds));
            // One user gets a short prompt with the name; for several, the count goes in the
            // message and the names in the detail text, e.g. three selected rows show the count 3
            // and a comma-joined list of three names.
            if (userIds.size() == 1) {
                this.getView().showConfirm(
                    String.format(ResManager.loadKDString("确认删除用户[%s]？", "UserListNewPlugin_2", "bos-mc-formplugin"),
                        names),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener(key));
            } else {
                this.getView().showConfirm(
                    String.format(
                        ResManager.loadKDString("该操作将删除 %s 个用户，请确认。", "UserListNewPlugin_3", "bos-mc-formplugin"),
                        userIds.size()),
                    String.format(ResManager.loadKDString("待删除的用户：%s。", "UserListNewPlugin_4", "bos-mc-formplugin"),
                        names),
                    MessageBoxOptions.YesNo, null, new ConfirmCallBackListener(key));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // No or any other result returns at once, with no cache removal and no refresh.
        if (e.getResult() != MessageBoxResult.Yes) {
            return;
        }
        String callBackId = e.getCallBackId();
        // 同步原用户表用户
        if (BUTTON_SYNC.equals(callBackId)) {
            sync2SecUser();
        } else if (BUTTON_DELETE.equals(callBackId)) {
            deleteSecUser();
        }
        // 清除用户元数据缓存
        MetaCacheUtils.removeDistributeCache("mc_new_user");
        // The cache removal, the refresh and the clearing of the selection run for every Yes
        // answer, including when deleteSecUser stops early because an admin was selected.
        this.getView().updateView();
        BillList list = (BillList) this.getControl("billlistap");
        list.clearSelection();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The selection is read before the operation key is checked, and both branches below use
        // it.
        BillList list = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection rows = list.getSelectedRows();

        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        if (BUTTON_AUTH.equals(key)) { // 授权
            // Only more than one row is refused here; a single row continues to the checks below.
            if (rows.size() > 1) { // 针对的是单个用户进行权限分配
                this.getView().showTipNotification(
                    ResManager.loadKDString("授权操作不支持选择多个数据。", "UserListNewPlugin_5", "bos-mc-formplugin"));
                args.setCancel(true);
                return;
            }
            // The key is cast to Long, and an admin target is refused before the current user's
            // own role is checked.
            long id = (Long) rows.get(0).getPrimaryKeyValue();
            if (UserUtils.isAdmin(id)) { // 不能对管理员进行授权操作
                this.getView().showTipNotification(
                    ResManager.loadKDString("不能对管理员进行授权操作。", "UserListNewPlugin_6", "bos-mc-formplugin"));
                args.setCancel(true);
                return;
            }
            // A non-admin caller falls through to the return below, with no notice, no cancel and
            // no page opened.
            if (UserUtils.isAdmin()) { // 只有管理员才能进行授权操作
                // 如果选中游客用户，则不支持授权
                String selectedIdStr = String.valueOf(rows.get(0).getPrimaryKeyValue());
                // The guest check uses the key after a round trip through its string form, and
                // that string is also the id passed to the authorize page.
                if (UserUtils.isGuestUser(Long.parseLong(selectedIdStr))) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("不能对游客用户进行授权操作。", "UserListNewPlugin_7", "bos-mc-formplugin"));
                    args.setCancel(true);
                    return;
                }
                // The authorize page opens here, before the operation, and the operation is not
                // cancelled.
                showAuthorizePage(selectedIdStr);
            }
            return;
        } else if (BUTTON_CLEAR.equals(key)) { // 清除缓存
            // A non-admin gets a notice and the method returns without cancelling the operation.
            if (!UserUtils.isAdmin()) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("仅允许管理员执行该操作。", "UserListNewPlugin_8", "bos-mc-formplugin"));
                return;
            }
            // An empty selection clears the permission cache of all users; otherwise only the
            // selected ids are cleared.
            if (rows.isEmpty()) { // 没选择记录，全部清空
                PermCacheMrg.clearAllCache();
            } else { // 清空指定用户缓存
                List<Long> selectedIds = rows.stream().map(r -> (Long) r.getPrimaryKeyValue())
                    .collect(Collectors.toList());
                PermCacheMrg.clearPermCache(selectedIds);
            }

            // The same success message is shown whether all caches or only selected ones were
            // cleared.
            this.getView().showSuccessNotification(
                ResManager.loadKDString("清除指定用户权限缓存成功！", "UserListNewPlugin_9", "bos-mc-formplugin"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        // Only the clear-cache operation is logged here.
        if (!BUTTON_CLEAR.equals(key)) {
            return;
        }
        // The names come from the operation's own selected data, so with an empty selection the
        // log text has empty brackets.
        ListSelectedRowCollection rows = operate.getListSelectedData();
        List<Long> userIds = rows.stream().map(r -> (Long) r.getPrimaryKeyValue()).collect(Collectors.toList());
        String names = String.join(", ", UserService.getNames(userIds));
        Tools.addLog(
                "mc_user",
                ResManager.loadKDString("清除缓存", "UserListNewPlugin_10", "bos-mc-formplugin"),
                String.format(
                        ResManager.loadKDString("用户[%s]清除权限缓存成功", "UserListNewPlugin_11",
                                "bos-mc-formplugin"), names));
    }

    /**
     * 从原始用户表同步用户信息
     */
    private void sync2SecUser() {
        try {
            // The loading indicator is shown inside the try, so the finally below hides it on
            // success and on failure alike.
            this.getView().showLoading(
                new LocaleString(ResManager.loadKDString("同步中...", "UserListNewPlugin_12", "bos-mc-formplugin")));
            // The sync plugin is looked up by name and called through reflection. A missing class
            // or method lands in the catch below, which logs it and notifies the user, and finally
            // still hides the loading indicator.
            Class<?> plugin = Class.forName("kd.bos.mc.upgrade.UpdateUserPlugin");
            // A public method with no parameters is looked up and invoked on a new instance made
            // with the no-arg constructor, and its return value is cast to UpgradeResult.
            Method method = plugin.getMethod("afterExecuteSqlWithResult");
            UpgradeResult ur = (UpgradeResult) method.invoke(plugin.newInstance());
            // On failure the result's log text is shown to the user as is.
            if (ur.isSuccess()) {
                this.getView().showSuccessNotification(
                    ResManager.loadKDString("同步数据完成！", "UserListNewPlugin_13", "bos-mc-formplugin"));
            } else {
                this.getView().showErrorNotification(ur.getLog());
            }

            // The audit entry is written on both outcomes, with a fixed success text or the
            // result's log.
            Tools.addLog(
                "mc_user",
                ResManager.loadKDString("同步数据", "UserListNewPlugin_14", "bos-mc-formplugin"),
                ur.isSuccess() ? ResManager.loadKDString("同步数据成功", "UserListNewPlugin_15", "bos-mc-formplugin")
                    : ur.getLog());
        } catch (Exception e) {
            // A failure is written to the log and shown to the user.
            String failMsg = ResManager.loadKDString("同步用户数据执行失败：", "UserListNewPlugin_23", "bos-mc-formplugin") + e.getMessage();
            LOGGER.error(failMsg, e);
            this.getView().showErrorNotification(failMsg);
        } finally {
            this.getView().hideLoading();
        }
    }

    /**
     * 删除账号信息
     */
    private void deleteSecUser() {
        // The selection is read again at confirm time rather than kept from itemClick.
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();

        // 管理员禁止删除
        List<Long> userIds = rows.stream().map(r -> (Long) r.getPrimaryKeyValue()).collect(Collectors.toList());
        // If any selected id is an admin, nothing is deleted, not even the other users.
        if (UserUtils.containsAdmin(userIds)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("不能对管理员进行删除操作。", "UserListNewPlugin_16", "bos-mc-formplugin"));
            return;
        }

        // The names are read before any row is deleted, so the success and failure messages can
        // still name the users.
        String names = String.join(",", UserService.getNames(userIds));

        try {
            // A new transaction is opened and closed by try-with-resources; marking it for
            // rollback in the catch makes the close undo all three deletion steps together.
            try (TXHandle tx = TX.requiresNew()) {
                this.getView()
                    .showLoading(new LocaleString(ResManager.loadKDString("操作中...", "UserListNewPlugin_17", "bos-mc-formplugin")));
                // Steps run in order: superuser links, security-user rows, permit and user rows,
                // then session logoff, which happens only after every delete has succeeded.
                try {
                    // 移除引用关系
                    deleteRef4Users(userIds);
                    // 删除安全信息账号
                    deleteSecUsers(userIds);
                    // 删除权限账号
                    deleteMcUsers(userIds);
                    // 注销会话
                    userIds.forEach(userId -> new SessionHelper(userId).logoff());

                    String msg = String.format(
                        ResManager.loadKDString("删除用户[%s]成功！", "UserListNewPlugin_18", "bos-mc-formplugin"), names);
                    Tools.addLog("mc_user", ResManager.loadKDString("删除用户", "UserListNewPlugin_19", "bos-mc-formplugin"),
                        msg);
                    this.getView().showSuccessNotification(msg);
                } catch (Exception e) {
                    // The exception is not rethrown: it is logged and shown, the transaction is
                    // rolled back, and the outer finally still hides the loading indicator.
                    tx.markRollback();
                    Tools.addLog(
                        "mc_user",
                        ResManager.loadKDString("删除用户", "UserListNewPlugin_19", "bos-mc-formplugin"),
                        String.format(
                            ResManager.loadKDString("删除用户[%1$s]失败：%2$s", "UserListNewPlugin_20",
                                "bos-mc-formplugin"), names, e.getMessage()));
                    this.getView().showErrorNotification(
                        String.format(
                            ResManager.loadKDString("删除用户失败：%s。", "UserListNewPlugin_21", "bos-mc-formplugin"),
                            e.getMessage()));
                }
            }
        } finally {
            // The outer finally hides the loading indicator after the transaction handle has
            // closed.
            this.getView().hideLoading();
        }
    }

    /**
     * 删除用户的关联记录。
     */
    private static void deleteRef4Users(List<Long> userIds) {
        // 移除组织管理员记录
        DeleteServiceHelper.delete("perm_superuser", new QFilter[] {new QFilter("user", "in", userIds)});
    }

    /**
     * 删除用户列表。
     *
     * @param userIds
     *            用户ID列表
     */
    private static void deleteSecUsers(List<Long> userIds) {
        // 数据备份
        DynamicObjectUtils.archive(userIds, "bos_user", "bos_user_history");
        // 执行删除
        List<Object[]> paramList = new ArrayList<>(userIds.size());
        // One parameter row per id, so each batch DELETE below runs once per user.
        for (Long userId : userIds) {
            paramList.add(new Object[] {userId});
        }
        // The user rows are removed from the main table and from the two tables with _U and _L
        // suffixes, keyed on the same FID values.
        DB.executeBatch(DBRoute.base, "DELETE FROM T_SEC_USER WHERE FID = ?", paramList);
        DB.executeBatch(DBRoute.base, "DELETE FROM T_SEC_USER_U WHERE FID = ?", paramList);
        DB.executeBatch(DBRoute.base, "DELETE FROM T_SEC_USER_L WHERE FID = ?", paramList);
    }

    /**
     * 删除用户列表。
     *
     * @param userIds
     *            用户ID列表
     */
    private static void deleteMcUsers(List<Long> userIds) {
        // 数据备份与归档
        DynamicObjectUtils.archive(userIds, "mc_user", "mc_user_history");

        // 执行删除
        List<Object[]> paramList = new ArrayList<>(userIds.size());
        for (Long userId : userIds) {
            paramList.add(new Object[] {userId});
        }
        // Permit detail and permit rows are matched on FUSERID and removed before the user row
        // itself.
        DB.executeBatch(DBRoute.base, "DELETE FROM T_MC_PERMITDETAIL WHERE FUSERID = ?", paramList);
        DB.executeBatch(DBRoute.base, "DELETE FROM T_MC_PERMIT WHERE FUSERID = ?", paramList);
        DB.executeBatch(DBRoute.base, "DELETE FROM T_MC_USER WHERE FID = ?", paramList);
    }

    /**
     * 显示用户授权页面。
     *
     * @param userId
     *            指定用户ID
     */
    private void showAuthorizePage(String userId) {
        // Opens the permission assignment form in a new main tab and passes the user id as a
        // custom parameter.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("mc_assign_permit");
        fsp.setCustomParam("userId", userId);
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The page id includes the user id, e.g. id 1001 gives mc_assign_permit_1001, so each user
        // gets a distinct page id.
        fsp.setPageId("mc_assign_permit_" + userId);
        this.getView().showForm(fsp);
    }

}
