package kd.bos.mc.upgrade.gray;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Gray upgrades: a cluster that has them on upgrades part of its applications first.
 */
public class GrayAppUtils {

    public static boolean enableGrayUpgrade(Long clusterId) {
        return QueryServiceHelper.exists("mc_environment_entity",
            new QFilter[] {new QFilter("id", "=", clusterId), new QFilter("grayupgrade", "=", true)});
    }
}
