/*
 * Backs a user edit form by masking, checking and saving a user record. afterBindData moves the
 * stored password into the page cache, shows a mask in its place and sets which fields are
 * editable based on the viewer's role. Clicking the password field opens a modal set-password or
 * change-password form, and closedCallBack writes the returned password back. beforeDoOperation
 * validates the record and fills in derived fields before a save. Only after a successful save
 * does afterDoOperation copy the record into mc_user, add a perm_superuser row if none exists, and
 * write a log entry.
 */
package kd.bos.mc.main;

import java.util.Date;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.entity.UserEntity;
import kd.bos.mc.service.UserService;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UserUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.PasswordEncryptUtil;
import kd.bos.util.StringUtils;

public class UserEditPlugin extends AbstractFormPlugin {

    private final static String FIELD_NUMBER = "number";
    private final static String FIELD_USERNAME = "username";
    private final static String FIELD_NAME = "name";
    private final static String FIELD_DISPLAY_PHONE = "displayphone";
    private final static String FIELD_PHONE = "phone";
    private final static String FIELD_PSD = "password";
    private final static String FIELD_GUEST = "isguest";
    private final static String FIELD_TYPE = "usertype";
    private final static String FIELD_EXPIRE_TIME = "expiretime";
    private final static String FIELD_CREATE_TIME = "createtime";
    private final static String FIELD_MODIFY_TIME = "modifytime";
    private final static String FIELD_FULL_PINYIN = "fullpinyin";
    private final static String FIELD_SIMPLE_PINYIN = "simplepinyin";
    private final static String FIELD_INITIAL_PSD = "initialpwd";
    private final static String BUTTON_SAVE = "btnsave";
    private final static String OP_SAVE = "save";

    /**
     * These fields are locked for non-admins and unlocked again for a normal user viewing their
     * own record; the guest field then stays locked.
     */
    private final static String[] EDIT_FIELDS = {FIELD_USERNAME, FIELD_NAME, FIELD_PHONE, FIELD_PSD, FIELD_GUEST};

    @Override
    public void registerListener(EventObject e) {
        // Only the password field gets a click listener, so click ignores every other control and
        // the password is changed through a dialog.
        this.addClickListeners(new String[] {FIELD_PSD});
    }

    @Override
    public void afterBindData(EventObject e) {
        // A non-admin starts with a read-only form, and the edited-record branch below may reopen
        // it.
        if(!UserUtils.isAdmin()) {
            this.getView().setVisible(Boolean.FALSE, new String[] {BUTTON_SAVE});
            this.getView().setEnable(Boolean.FALSE, EDIT_FIELDS);
        }
        if (this.isEdited()) {
            Long id = (Long) this.getModel().getValue("id");
            // The real stored value is kept in the page cache before the mask replaces it. When
            // isCipherText accepts the field value at save time, beforeDoOperation writes this
            // cached value back.
            this.getPageCache().put(FIELD_PSD, (String) this.getModel().getValue(FIELD_PSD));
            this.getModel().setValue(FIELD_PSD, "******");
            this.getModel().setValue(FIELD_INITIAL_PSD, UserService.isInitialPwd(id));

            if(UserUtils.isNormalUser() && id == UserUtils.getUserId()) {
                this.getView().setVisible(Boolean.TRUE, new String[] {BUTTON_SAVE});
                this.getView().setEnable(Boolean.TRUE, EDIT_FIELDS);
                this.getView().setEnable(Boolean.FALSE, new String[] {FIELD_GUEST});
            }

            // For a record that UserUtils.isAdmin(id) reports as admin, the guest checkbox is both
            // hidden and disabled, whoever is viewing it.
            if(UserUtils.isAdmin(id)) {
                this.getView().setVisible(Boolean.FALSE, new String[] {FIELD_GUEST});
                this.getView().setEnable(Boolean.FALSE, new String[] {FIELD_GUEST});
            }
        }

        String phone = (String)this.getModel().getValue(FIELD_PHONE);
        // The display field holds the masked phone, and validate compares it with a fresh mask of
        // the stored phone to tell whether the user typed a new number.
        this.getModel().setValue(FIELD_DISPLAY_PHONE, UserUtils.getSensitivePhone(phone));

        String userType = (String)this.getModel().getValue(FIELD_TYPE);
        // The guest checkbox is ticked only when usertype is the text "2", which matches the type
        // beforeDoOperation writes for a guest.
        this.getModel().setValue(FIELD_GUEST, String.valueOf(2).equals(userType));

        // The setValue calls above would otherwise leave the form marked as changed even though
        // the user edited nothing.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (!FIELD_PSD.equals(key)) {
            return;
        }

        // 修改密码之前须判断所有必填项是否已录入
        if (!validateRequiredParams(false)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先填写必录信息再设置密码。", "UserEditPlugin_0", "bos-mc-formplugin"));
            return;
        }

        // 管理员修改其它用户密码时直接设置，否则打开修改密码界面
        if (UserUtils.isAdmin() && UserUtils.getAdminId() != (long)this.getModel().getValue("id")) {
            this.showSetPwd();
        } else {
            this.showResetPwd();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate) args.getSource();
        String key = source.getOperateKey();
        if (!OP_SAVE.equals(key)) {
            return;
        }

        try {
            // validate reports every problem by throwing; the message is shown as a tip and the
            // operation is cancelled, so none of the field filling below runs.
            this.validate();
        } catch (Exception e) {
            this.getView().showTipNotification(e.getMessage());
            args.setCancel(true);
            return;
        }
        DynamicObject secUser = this.getModel().getDataEntity();
        // 非管理员按是否游客设置用户类型
        int type = secUser.getInt(FIELD_TYPE);
        // A type of 7, which saveMcUser stores as isadmin, is kept as it is. Any other type
        // becomes 2 when the guest box is ticked and 1 otherwise.
        if(7 != type) {
            this.getModel().setValue(FIELD_TYPE, secUser.getBoolean(FIELD_GUEST) ? 2 : 1);
        }
        // number always mirrors username, so saveMcUser's copy of number is the username.
        this.getModel().setValue(FIELD_NUMBER, secUser.get(FIELD_USERNAME));
        Date now = new Date();
        // Only one timestamp is touched per save: modifytime for an existing id and createtime for
        // a new one.
        if (this.isEdited()) {
            this.getModel().setValue(FIELD_MODIFY_TIME, now);
        } else {
            this.getModel().setValue(FIELD_CREATE_TIME, now);
        }

        // 设置拼音
        OrmLocaleValue name = (OrmLocaleValue) secUser.get(FIELD_NAME);
        this.getModel().setValue(FIELD_FULL_PINYIN, name.getLocaleValue());
        this.getModel().setValue(FIELD_SIMPLE_PINYIN, name.getLocaleValue());

        String password = secUser.getString(FIELD_PSD);
        // A value isCipherText rejects, such as plain text returned by a password dialog, is
        // salted and encrypted here. A value it accepts is replaced by the value cached in
        // afterBindData.
        if (!CommonUtils.isCipherText(password)) {
            this.getModel().setValue(FIELD_PSD, PasswordEncryptUtil.getEncryptePasswordWithSalt(password));
        } else {
            // 用户密码不变
            this.getModel().setValue(FIELD_PSD, getPageCache().get(FIELD_PSD));
        }

        // 设置有效期
        this.getModel().setValue(FIELD_EXPIRE_TIME, DateUtils.getExpireTime());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate source = (FormOperate) args.getSource();
        String key = source.getOperateKey();
        if (!OP_SAVE.equals(key)) {
            return;
        }
        // A null or failed result skips the mirror save, the superuser grant and the log.
        if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
            return;
        }

        // 保存新用户
        this.saveMcUser();
        // 保存超管权限
        this.saveSuperUser();

        OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue(FIELD_NAME);
        Tools.addLog("mc_user", ResManager.loadKDString("编辑用户", "UserEditPlugin_1", "bos-mc-formplugin"),
                String.format(ResManager.loadKDString("编辑用户[%s]成功", "UserEditPlugin_2", "bos-mc-formplugin"), name.getLocaleValue()));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        // Any other callback id is ignored.
        if (actionId.equals("cb_set_pwd") || actionId.equals("cb_change_pwd")) {
            String pwd = (String) event.getReturnData();
            if (StringUtils.isNotEmpty(pwd)) {
                this.getModel().setValue(FIELD_PSD, pwd);
                // An empty return leaves the password untouched. A password set through the set form
                // is initial; one the user changed is not.
                this.getModel().setValue(FIELD_INITIAL_PSD, actionId.equals("cb_set_pwd") ? "1" : "0");
            }
        }
    }

    private void validate() throws Exception {
        if (!validateRequiredParams(true)) {
            throw new Exception(ResManager.loadKDString("必填项不能为空，请检查。", "UserEditPlugin_3", "bos-mc-formplugin"));
        }

        // Example: stored phone P shows as mask M. If the display field still equals M, the phone
        // is left alone; if the user typed a new number, it must pass the format check and then
        // replaces P.
        String currentPhone = (String)this.getModel().getValue(FIELD_DISPLAY_PHONE);
        String phone = (String)this.getModel().getValue(FIELD_PHONE);
        if(!currentPhone.equals(UserUtils.getSensitivePhone(phone))) {
            if(!kd.bos.dataentity.utils.StringUtils.isPhoneNumberValid(currentPhone)) {
                throw new Exception(ResManager.loadKDString("手机号格式有误，请检查。", "UserEditPlugin_4", "bos-mc-formplugin"));
            }
            this.getModel().setValue(FIELD_PHONE, currentPhone);
        }

        String username = (String) this.getModel().getValue(FIELD_USERNAME);
        // The query excludes this record's own id, so re-saving an unchanged username does not
        // count as a duplicate.
        if (existsUser(FIELD_USERNAME, username)) {
            throw new Exception(ResManager.loadKDString("该用户名已存在，请检查。", "UserEditPlugin_5", "bos-mc-formplugin"));
        }

        // The phone is read again because the step above may just have replaced it with the typed
        // number.
        phone = (String) this.getModel().getValue(FIELD_PHONE);
        if (existsUser(FIELD_PHONE, phone)) {
            throw new Exception(ResManager.loadKDString("该手机号已存在，请检查。", "UserEditPlugin_6", "bos-mc-formplugin"));
        }
    }

    private boolean isEdited() {
        Long id = (Long) this.getModel().getValue("id");
        // 编辑模式
        return id != null && id != 0;
    }

    /**
     * The display phone is checked rather than phone because it is the field the user edits. The
     * password is checked only when checkPsd is true.
     */
    private boolean validateRequiredParams(boolean checkPsd) {
        String number = (String) this.getModel().getValue(FIELD_USERNAME);
        if (StringUtils.isEmpty(number)) {
            return false;
        }

        OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue(FIELD_NAME);
        if (StringUtils.isEmpty(name.getLocaleValue())) {
            return false;
        }

        String phone = (String) this.getModel().getValue(FIELD_DISPLAY_PHONE);
        if (StringUtils.isEmpty(phone)) {
            return false;
        }

        if (!checkPsd) {
            return true;
        }

        String psd = (String) this.getModel().getValue(FIELD_PSD);
        return StringUtils.isNotEmpty(psd);
    }

    private void showSetPwd() {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("mc_set_pwd");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "cb_set_pwd"));
        // The set form gets both the username and the id, while the change form gets only the id.
        // String.valueOf turns a null id into the text "null".
        fsp.setCustomParam("userName", this.getModel().getValue(FIELD_USERNAME));
        fsp.setCustomParam("userId", String.valueOf(this.getModel().getValue("id")));
        this.getView().showForm(fsp);
    }

    private void showResetPwd() {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("mc_change_pwd");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "cb_change_pwd"));
        fsp.setCustomParam("userId", String.valueOf(this.getModel().getValue("id")));
        this.getView().showForm(fsp);
    }

    private boolean existsUser(String field, String value) {
        Long id = (Long) this.getModel().getValue("id");
        // Only mc_new_user rows with status "A" and a different id count as a clash.
        return QueryServiceHelper.exists("mc_new_user", new QFilter[]{
                new QFilter("status", "=", "A"),
                new QFilter(field, "=", value),
                new QFilter("id", "!=", id)
        });
    }

    private void saveMcUser() {
        DynamicObject secUser = this.getModel().getDataEntity();
        long userId = secUser.getLong("id");
        // The mc_user row shares its id with the edited record. When no row exists, a new one is
        // created under that same id, so later saves update it instead of adding another row.
        DynamicObject mcUser = BusinessDataServiceHelper.loadSingle("mc_user", EntityUtils.getAllFieldStr(UserEntity.class),
                new QFilter[] {new QFilter("id", "=", userId)});
        if (Objects.isNull(mcUser)) {
            mcUser = BusinessDataServiceHelper.newDynamicObject("mc_user");
            mcUser.set("id", userId);
        }
        mcUser.set("number", secUser.get("number"));
        mcUser.set("name", secUser.getLocaleString("name"));
        mcUser.set("phone", secUser.get("phone"));
        mcUser.set("password", secUser.get("password"));
        mcUser.set("expiretime", secUser.get("expiretime"));
        mcUser.set("initialpwd", secUser.get("initialpwd"));

        int type = secUser.getInt("usertype");
        // The flags are derived from the saved type: 2 sets isguest and 7 sets isadmin; any other
        // type clears both.
        mcUser.set("isguest", 2 == type);
        mcUser.set("isadmin", 7 == type);
        SaveServiceHelper.save(new DynamicObject[]{mcUser});
    }

    private void saveSuperUser() {
        // 用户尚无超管权限时加入超管权限
        DynamicObject secUser = this.getModel().getDataEntity();
        long userId = secUser.getLong("id");
        // The existence check means repeated saves of the same user add at most one perm_superuser
        // row for that user id.
        boolean exists = QueryServiceHelper.exists("perm_superuser", new QFilter[] {
                new QFilter("user", "=", userId)
        });
        if(exists) {
            return;
        }

        DynamicObject superUser = BusinessDataServiceHelper.newDynamicObject("perm_superuser");
        superUser.set("user", userId);
        SaveServiceHelper.save(new DynamicObject[]{superUser});
    }
}
