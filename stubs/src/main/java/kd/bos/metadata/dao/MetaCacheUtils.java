// Stand-in for the host platform's metadata cache; the stand-in reads metadata without a distributed cache.
package kd.bos.metadata.dao;

public class MetaCacheUtils {
    public static void removeDistributeCache(String entityNumber) {
    }
}
