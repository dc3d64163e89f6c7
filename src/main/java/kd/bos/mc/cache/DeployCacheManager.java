package kd.bos.mc.cache;

import kd.bos.cache.CacheFactory;

/**
 * The deployment data the management centre shares with its clusters through the distributed cache.
 */
public class DeployCacheManager {
    private static final String REGION = "mc_deploy";
    private static final String DB_KEY = "dbkey";

    /**
     * Drops the cached shard keys, so that the clusters read them again.
     */
    public static void clearDbKeyCache() {
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION).remove(DB_KEY);
    }
}
