package kd.bos.mc.upgrade;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.Constants;
import kd.bos.mc.core.selfupgrade.SelfUpgradeController;
import kd.bos.mc.upgrade.enums.UpgradeStatusEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The version of the management centre.
 */
public class MCVersionUtils {
    /** The version this build of the management centre is delivered in. */
    private static final String DELIVERED_VERSION = "1.0.0";

    /**
     * The version the management centre runs: the one its last successful self-upgrade brought, else the one it was
     * delivered in.
     */
    public static String getMcVersion() {
        QFilter filter = new QFilter("envid", "=", Constants.MC_SELF_ENV_ID)
            .and("result", "=", UpgradeStatusEnum.SUCCESS.name());
        for (DynamicObject run : QueryServiceHelper.query("mc_upgrade_record", "products", filter.toArray(),
            "starttime desc")) {
            for (Object product : JSON.parseArray(run.getString("products"))) {
                if (SelfUpgradeController.MC_PRODUCT.equals(((JSONObject) product).getString("number"))) {
                    return ((JSONObject) product).getString("version");
                }
            }
        }
        return DELIVERED_VERSION;
    }
}
