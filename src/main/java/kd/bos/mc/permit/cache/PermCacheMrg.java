package kd.bos.mc.permit.cache;

import java.util.List;

import kd.bos.mc.permit.PermissionServiceHelper;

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
}
