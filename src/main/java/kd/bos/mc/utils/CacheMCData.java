package kd.bos.mc.utils;

import kd.bos.cache.CacheFactory;

/**
 * Texts the management centre's pages share across requests, by region and key, in the host's distributed cache.
 */
public class CacheMCData {

    public static void setAttribute(String type, String key, String value) {
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(type).put(key, value);
    }

    public static String getAttribute(String type, String key) {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(type).get(key);
    }
}
