package kd.bos.mc.upgrade.flow.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;

/**
 * Checks a cluster's upgrade options before they are saved on their own page.
 */
public class UpgradeValidateHelper {

    /**
     * Whether the options can be saved: a data centre's upgrade needs a time limit above 0 (dm_timeout, minutes);
     * otherwise the view shows why not.
     */
    public static boolean validate(IFormView view, DynamicObject option) {
        if (option.getBoolean("upgrade_datacenter") && option.getInt("dm_timeout") <= 0) {
            view.showErrorNotification(ResManager.loadKDString("数据中心升级超时时间须大于0分钟。",
                "UpgradeValidateHelper_0", "bos-mc-formplugin"));
            return false;
        }
        return true;
    }
}
