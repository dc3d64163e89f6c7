package kd.bos.mc.permit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.mc.utils.UserUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Answers whether the current user holds any MC permission (a cluster or tenant in scope).
 */
public class PermissionServiceHelper {
    private static final Map<Long, Boolean> HAS_PERM = new ConcurrentHashMap<>();

    public static boolean hasPerm() {
        return HAS_PERM.computeIfAbsent(UserUtils.getUserId(),
            userId -> QueryServiceHelper.exists("mc_permit", new QFilter[] {new QFilter("userid", "=", userId)}));
    }

    public static void clearCache(long userId) {
        HAS_PERM.remove(userId);
    }

    public static void clearAllCache() {
        HAS_PERM.clear();
    }
}
