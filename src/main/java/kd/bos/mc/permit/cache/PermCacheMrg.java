package kd.bos.mc.permit.cache;

import java.util.List;

import kd.bos.mc.permit.PermissionServiceHelper;
import kd.bos.metadata.dao.MetaCacheUtils;

/**
 * Clears the cached MC permissions of users.
 */
public class PermCacheMrg {

    public static void clearAllCache() {
        PermissionServiceHelper.clearAllCache();
    }

    public static void clearPermCache(List<Long> userIds) {
        userIds.forEach(PermissionServiceHelper::clearCache);
    }

    /**
     * Drops the data of an entity kept in the distributed cache, so that it is read again.
     */
    public static void clearDataEntityCache(String entityNumber) {
        MetaCacheUtils.removeDistributeCache(entityNumber);
    }
}
