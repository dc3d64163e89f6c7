package kd.bos.mc.utils;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * Values that one user's pages hand each other, by kind and key (for instance the licence detail a list row expanded
 * shows), kept in the distributed cache.
 */
public class CacheMCData {

    public static String getAttribute(String type, String key) {
        return cache().get(name(type, key));
    }

    public static void setAttribute(String type, String key, String value) {
        cache().put(name(type, key), value);
    }

    private static String name(String type, String key) {
        return type + "/" + UserUtils.getUserId() + "/" + key;
    }

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mc_data");
    }
}
