package kd.bos.mc.core.selfupgrade;

import kd.bos.dlock.DLock;

/**
 * The upgrade of the management centre itself. It is upgrading while its upgrade lock (bos/mc/selfupgrade-lock) is
 * held.
 */
public class SelfUpgradeController {
    private static final String UPGRADE_LOCK = "bos/mc/selfupgrade-lock";

    public static boolean isUpdating() {
        try (DLock lock = DLock.create(UPGRADE_LOCK)) {
            return !lock.tryLock();
        }
    }
}
