package kd.bos.mc.upgrade;

/**
 * Tells of the state of a cluster's upgrade.
 */
public class UpgradeStateSender {
    private final long clusterId;

    public UpgradeStateSender(long clusterId) {
        this.clusterId = clusterId;
    }

    /**
     * The upgrade has ended: its data is dropped.
     */
    public void endUpdate() {
        UpgradeUtil.cache().remove(UpgradeUtil.dataKey(clusterId));
    }
}
