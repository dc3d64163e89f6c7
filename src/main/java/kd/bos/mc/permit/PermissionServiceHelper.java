package kd.bos.mc.permit;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.mc.permit.type.PermType;

import kd.bos.mc.utils.UserUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The MC permissions of the current user: whether he holds any (a cluster or tenant in scope), the clusters and
 * tenants in his scope and the operations granted to him. The administrator may do every operation.
 */
public class PermissionServiceHelper {
    private static final Map<Long, Boolean> HAS_PERM = new ConcurrentHashMap<>();

    public static boolean hasPerm() {
        return HAS_PERM.computeIfAbsent(UserUtils.getUserId(),
            userId -> QueryServiceHelper.exists("mc_permit", new QFilter[] {new QFilter("userid", "=", userId)}));
    }

    public static List<Long> getClusterPerm() {
        return PermissionService.loadCusterPerm(UserUtils.getUserId());
    }

    public static List<Long> getTenantPerm() {
        return PermissionService.loadTenantPerm(UserUtils.getUserId());
    }

    /** The codes of the cluster operations granted to the current user. */
    public static List<String> getClusterPermDetail() {
        return permDetail("cluster");
    }

    /** The codes of the tenant operations granted to the current user. */
    public static List<String> getTenantPermDetail() {
        return permDetail("tenant");
    }

    private static List<String> permDetail(String prefix) {
        return PermissionService.loadPermDetail(UserUtils.getUserId()).stream().filter(c -> c.startsWith(prefix))
            .collect(Collectors.toList());
    }

    public static boolean clusterView() {
        return granted(PermType.CLUSTER_VIEW);
    }

    public static boolean clusterModify() {
        return granted(PermType.CLUSTER_MODIFY);
    }

    public static boolean clusterDelete() {
        return granted(PermType.CLUSTER_DELETE);
    }

    public static boolean clusterDeploy() {
        return granted(PermType.CLUSTER_DEPLOY);
    }

    public static boolean clusterUpdate() {
        return granted(PermType.CLUSTER_UPDATE);
    }

    public static boolean clusterBroadcast() {
        return granted(PermType.CLUSTER_BROADCAST);
    }

    public static boolean tenantView() {
        return granted(PermType.TENANT_VIEW);
    }

    public static boolean tenantModify() {
        return granted(PermType.TENANT_MODIFY);
    }

    public static boolean tenantDelete() {
        return granted(PermType.TENANT_DELETE);
    }

    private static boolean granted(PermType type) {
        return UserUtils.isAdmin()
            || UserUtils.isNormalUser() && PermissionService.loadPermDetail(UserUtils.getUserId()).contains(type.getCode());
    }

    public static void clearCache(long userId) {
        HAS_PERM.remove(userId);
    }

    public static void clearAllCache() {
        HAS_PERM.clear();
    }
}
