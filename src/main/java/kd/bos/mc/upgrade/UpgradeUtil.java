package kd.bos.mc.upgrade;

import kd.bos.dlock.DLock;

/**
 * The upgrades of clusters. A cluster is being upgraded while its upgrade lock (bos/mc/upgrade-lock-&lt;id&gt;) is held.
 */
public class UpgradeUtil {
    private static final String UPGRADE_LOCK = "bos/mc/upgrade-lock-";

    public static boolean isUpdating(long clusterId) {
        try (DLock lock = DLock.create(UPGRADE_LOCK + clusterId)) {
            return !lock.tryLock();
        }
    }
}
