package kd.bos.mc.upgrade.framework;

import kd.bos.cache.CacheFactory;

/**
 * Stops upgrade runs.
 */
public class UpgradeShutdownFactory {
    private static final ShutdownHelper HELPER = new ShutdownHelper();

    public static ShutdownHelper getHelper() {
        return HELPER;
    }

    /**
     * Asks a running upgrade to stop: the run reads the mark "shutdown-&lt;updateId&gt;" of the upgrade cache between its
     * steps.
     */
    public static class ShutdownHelper {
        public void execute(long updateId) {
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mc_upgrade")
                .put("shutdown-" + updateId, Boolean.TRUE);
        }
    }
}
