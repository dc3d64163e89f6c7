package kd.bos.mc.upgrade.pre.pojo;

/**
 * An execution-time estimate of the pre-upgrade.
 */
public class PreUpgradeEstimateTimeTask extends PreUpgradeTask {
}
