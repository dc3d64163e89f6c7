package kd.bos.mc.upgrade.enums;

/**
 * The state of a cluster's upgrade, kept by its name in the upgrade data (UpgradeUtil.getUpgradeData), in the result
 * of its upgrade record and in the "stat" of its status log; ROLLBACK for a run rolled back afterwards.
 */
public enum UpgradeStatusEnum {
    RUNNING,
    SUCCESS,
    FAILURE,
    ROLLBACK
}
