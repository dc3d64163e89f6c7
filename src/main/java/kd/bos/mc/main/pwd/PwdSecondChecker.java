/*
 * showUserSecondCheck opens the checker form as a modal dialog, passing the user id, target form
 * and open type as custom params, and routes its closing to the given plugin under the action
 * pwd_second_checker_callback. getFormId and getFormOpenType read the dialog's return data, which
 * they split at SPLIT.
 */
package kd.bos.mc.main.pwd;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;

/**
 * The second password check an administrator passes before the protected pages open.
 */
public class PwdSecondChecker {
    public static final String[] CHECK_FORMS = {"mc_new_user", "mc_selfconf", "mc_kms_config"};

    private static final String CHECKER_FORM = "mc_user_second_checker";
    private static final String SPLIT = "__CHECKER_SPIT__";

    public static void showUserSecondCheck(IFormView view, IFormPlugin plugin, String formId, String openType,
        long userId) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(CHECKER_FORM);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("userId", String.valueOf(userId));
        fsp.setCustomParam("formId", formId);
        fsp.setCustomParam("openType", openType);
        fsp.setCloseCallBack(new CloseCallBack(plugin, "pwd_second_checker_callback"));
        view.showForm(fsp);
    }

    public static String getFormId(String returnData) {
        return returnData.split(SPLIT)[0];
    }

    public static String getFormOpenType(String returnData) {
        String[] parts = returnData.split(SPLIT);
        // For example, "mc_selfconf__CHECKER_SPIT__null" and "mc_selfconf" both give null, and so
        // does a trailing separator, because split drops trailing empty parts.
        return parts.length < 2 || "null".equals(parts[1]) ? null : parts[1];
    }
}
