package kd.bos.mc.upgrade;

import kd.bos.mc.upgrade.enums.DMStatusEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * What the logs of an upgrade run tell.
 */
public class UpgradeApiUtils {

    /**
     * Whether a script that the run ran on a data centre failed (a failed row of the data centres' script log,
     * mc_upgrade_dm_log, of the run).
     */
    public static boolean hasSqlErrorInDCUpgreadeLog(long updateId) {
        return QueryServiceHelper.exists("mc_upgrade_dm_log", new QFilter[] {new QFilter("excutenumber", "=", updateId),
            new QFilter("state", "=", DMStatusEnum.FAILURE.name())});
    }
}
