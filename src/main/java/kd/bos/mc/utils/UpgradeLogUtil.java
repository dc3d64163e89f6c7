package kd.bos.mc.utils;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * The pages of upgrade runs.
 */
public class UpgradeLogUtil {

    /**
     * Opens the detail and progress of an upgrade run (mc_upgrade_detail) in a new tab; history is true for a run
     * that has ended.
     */
    public static void showLogDetail(IFormView view, Long updateId, boolean history) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("mc_upgrade_detail");
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setCustomParam("updateId", updateId);
        fsp.setCustomParam("history", history);
        view.showForm(fsp);
    }
}
