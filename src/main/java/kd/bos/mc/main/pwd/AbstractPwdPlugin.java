/*
 * Shared base for password-entry forms. It watches the new-password and confirm-password fields,
 * shows live rule feedback in two HTML panels, and saves through UserService. When the new
 * password changes, propertyChanged clears both fields if the input has illegal characters, then
 * renders a checklist from createTipContent. When the confirmation changes, it shows or hides a
 * mismatch message. Subclasses call doValidate on submit, showAllTips when it fails and doSave
 * when it passes; doSave runs the afterUpdatePwd and addLog hooks only after a successful update,
 * and it closes the form in every case.
 */
package kd.bos.mc.main.pwd;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Html;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.service.UserService;
import kd.bos.util.StringUtils;

/**
 * 密码相关的基类
 */
class AbstractPwdPlugin extends AbstractFormPlugin {

    /**
     * HTML row templates for the tip panels: %s takes the rule text, with a check mark in SUCCESS
     * for a passed rule and a cross in ERROR for a failed one.
     */
    protected static final String SUCCESS = "<div><font color=#1BA854>\u2714</font> %s</div>";
    protected static final String ERROR = "<div><font color=#FB2323>\u2716</font> %s</div>";
    /**
     * Model keys of the new password and its confirmation; subclasses also read other fields, such
     * as "textfield", alongside these.
     */
    protected static final String FIELD_PSD = "textfield1";
    protected static final String FIELD_CONFIRM_PSD = "textfield2";

    /**
     * Parses the "userId" custom parameter given when the form was shown; a missing or non-numeric
     * value makes Long.parseLong throw NumberFormatException.
     */
    protected long getUserId() {
        return Long.parseLong((String) getView().getFormShowParameter().getCustomParam("userId"));
    }

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btncancel", "btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Both feedback panels start hidden: flexpanelap is later shown with the checklist in
        // htmlap, and flexpanelap1 with the mismatch text in htmlap1.
        getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap", "flexpanelap1"});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String name = e.getProperty().getName();
        if (FIELD_PSD.equals(name)) {

            getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap"});

            // Only the first change-set entry is read, so the field is treated as a single value.
            String pwd = (String) e.getChangeSet()[0].getNewValue();

            if (StringUtils.isEmpty(pwd)) {
                getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap"});
            }

            // Illegal characters wipe both fields. The writes sit between beginInit and endInit so
            // the clearing is applied as model initialization rather than as a user edit, and
            // updateView then refreshes the client.
            if (!PwdValidator.isLegalChar(pwd)) {
                getView().showTipNotification(ResManager.loadKDString("密码仅支持由数字、字母和指定特殊符号组成，请重新输入密码。", "AbstractPwdPlugin_0", "bos-mc-formplugin", new Object[0]),
                        10000);
                getModel().beginInit();
                getModel().setValue(FIELD_PSD, StringUtils.getEmpty());
                getModel().setValue(FIELD_CONFIRM_PSD, StringUtils.getEmpty());
                getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap", "flexpanelap1"});
                getModel().endInit();
                getView().updateView();
                pwd = StringUtils.getEmpty();
            }

            // The tip is built from the current field value, which is empty when the fields were
            // just cleared above.
            Html htmlap = (Html) getControl("htmlap");
            htmlap.setConent(createTipContent(pwd));

        } else if (FIELD_CONFIRM_PSD.equals(name)) {
            String confirmPwd = (String) e.getChangeSet()[0].getNewValue();
            // The confirmation is compared with the stored new password; while the new password is
            // empty the two never match, so the mismatch message is shown.
            String pwd = getNewPwd();
            if (!isSamePwd(pwd, confirmPwd)) {
                tipsNotTheSamePwd();
            } else {
                getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap1"});
            }
        }
    }

    /**
     * Submit-time check of every rule on the confirmation: it must equal the new password, have no
     * leading or trailing blank, be 8 to 16 characters long and pass composeValidate. The && chain
     * stops at the first failure. Because isSamePwd is false for an empty new password, confirmPwd
     * is non-null by the time its length is read.
     */
    protected boolean doValidate() {
        String confirmPwd = getConfirmPwd();
        String pwd = (String) getModel().getValue(FIELD_PSD);
        return isSamePwd(pwd, confirmPwd)
                && PwdValidator.notAroundWithBlank(confirmPwd)
                && 8 <= confirmPwd.length()
                && confirmPwd.length() <= 16
                && PwdValidator.composeValidate(confirmPwd);
    }

    protected String getConfirmPwd() {
        return (String) getModel().getValue(FIELD_CONFIRM_PSD);
    }

    protected String getNewPwd() {
        return (String) getModel().getValue(FIELD_PSD);
    }

    /**
     * Shows the mismatch panel with a single ERROR row; only propertyChanged hides it again, once
     * the confirmation matches.
     */
    protected void tipsNotTheSamePwd() {
        getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap1"});
        Html htmlap1 = (Html) getControl("htmlap1");

        String content = String.format(ERROR, ResManager.loadKDString("两次输入密码不一致！", "AbstractPwdPlugin_1", "bos-mc-formplugin", new Object[0]));
        htmlap1.setConent(content);
    }

    /**
     * Results are reported on the parent view, because this form closes at the end whether the
     * update succeeded or failed. On success afterUpdatePwd runs before addLog, so a subclass's
     * follow-up work comes before logging.
     */
    protected void doSave(long userId, String pwd) {
        IFormView parentView = getView().getParentView();
        if (UserService.updatePwd(userId, pwd)) {
            afterUpdatePwd();
            //添加操作日志
            addLog();
            parentView.showSuccessNotification(ResManager.loadKDString("修改密码成功。", "AbstractPwdPlugin_2", "bos-mc-formplugin", new Object[0]));
        } else {
            parentView.showErrorNotification(ResManager.loadKDString("修改密码失败，请联系管理员查看后台日志。", "AbstractPwdPlugin_3", "bos-mc-formplugin", new Object[0]));
        }
        getView().close();
    }

    /**
     * 添加日志
     */
    protected void addLog() {

    }

    /**
     * 更新密码成功后的后续操作
     */
    protected void afterUpdatePwd() {

    }

    /**
     * 判断新输入的密码与再次输入的密码是否一致
     */
    protected boolean isSamePwd(String pwd, String confirmPwd) {
        // An empty new password never counts as a match, even when the confirmation is empty too;
        // a null confirmation with a non-empty password gives false from equals.
        if (StringUtils.isEmpty(pwd)) {
            return false;
        }
        return pwd.equals(confirmPwd);
    }

    /**
     * 创建提示内容
     */
    protected String createTipContent(String pwd) {
        // Empty input clears the panel rather than listing every rule as failed.
        if (StringUtils.isEmpty(pwd)) {
            return StringUtils.getEmpty();
        }

        // The checklist always has three rows in this order: surrounding blanks, length,
        // composition. Each row uses the same rule text with either SUCCESS or ERROR.
        StringBuilder sb = new StringBuilder();

        if (PwdValidator.notAroundWithBlank(pwd)) {
            sb.append(String.format(SUCCESS, ResManager.loadKDString("前后不能包括空格！", "AbstractPwdPlugin_4", "bos-mc-formplugin", new Object[0])))
                    .append('\n');
        } else {
            sb.append(String.format(ERROR, ResManager.loadKDString("前后不能包括空格！", "AbstractPwdPlugin_4", "bos-mc-formplugin", new Object[0])))
                    .append('\n');
        }

        // Inclusive bounds: a 7-character input gets an ERROR length row, while 8 or 16 characters
        // get a SUCCESS row and 17 an ERROR row.
        if (8 <= pwd.length()
                && pwd.length() <= 16) {
            sb.append(String.format(SUCCESS, ResManager.loadKDString("长度为8-16个字符！", "AbstractPwdPlugin_5", "bos-mc-formplugin", new Object[0])))
                    .append('\n');
        } else {
            sb.append(String.format(ERROR, ResManager.loadKDString("长度为8-16个字符！", "AbstractPwdPlugin_5", "bos-mc-formplugin", new Object[0])))
                    .append('\n');
        }

        if (PwdValidator.composeValidate(pwd)) {
            sb.append(String.format(SUCCESS, ResManager.loadKDString("必须包含大、小写字母、数字、特殊字符中至少三种！", "AbstractPwdPlugin_6", "bos-mc-formplugin", new Object[0])));
        } else {
            sb.append(String.format(ERROR, ResManager.loadKDString("必须包含大、小写字母、数字、特殊字符中至少三种！", "AbstractPwdPlugin_6", "bos-mc-formplugin", new Object[0])));
        }

        return sb.toString();
    }

    /**
     * 提交校验未通过时，展示所有的规则校验结果
     */
    protected void showAllTips() {
        // Unlike propertyChanged, this renders the checklist from the model value and also
        // re-shows the mismatch message, so a failed submit shows every rule result at once.
        String confirmPwd = getConfirmPwd();
        String pwd = getNewPwd();
        if (!isSamePwd(pwd, confirmPwd)) {
            tipsNotTheSamePwd();
        }

        Html htmlap = (Html) getControl("htmlap");
        htmlap.setConent(createTipContent(pwd));
    }
}
