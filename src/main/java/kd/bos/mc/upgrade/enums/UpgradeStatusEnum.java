package kd.bos.mc.upgrade.enums;

/**
 * The state of a cluster's upgrade, kept by its name in the upgrade data (UpgradeUtil.getUpgradeData).
 */
public enum UpgradeStatusEnum {
    RUNNING
}
