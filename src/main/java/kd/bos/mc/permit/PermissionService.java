/*
 * Reads and replaces a user's direct permissions, which are kept in two entities. mc_permit rows
 * pair a user with a cluster or tenant id, told apart by permtype. mc_permitdetail rows hold one
 * granted operation code each. Both writing methods clear cached permissions through PermCacheMrg
 * so that later checks read the tables again.
 */
package kd.bos.mc.permit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.mc.permit.cache.PermCacheMrg;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The permissions assigned directly to a user: the clusters and tenants in scope (mc_permit) and the granted
 * operation codes (mc_permitdetail).
 */
public class PermissionService {
    private static final String PERMIT = "mc_permit";
    private static final String PERMIT_DETAIL = "mc_permitdetail";
    private static final String TYPE_CLUSTER = "cluster";
    private static final String TYPE_TENANT = "tenant";

    public static List<Long> loadCusterPerm(long userId) {
        return loadScope(userId, TYPE_CLUSTER);
    }

    public static List<Long> loadTenantPerm(long userId) {
        return loadScope(userId, TYPE_TENANT);
    }

    /**
     * Returns the objid of each mc_permit row that matches both the user and the type, or an empty
     * list when none match.
     */
    private static List<Long> loadScope(long userId, String permType) {
        QFilter filter = new QFilter("userid", "=", userId).and(new QFilter("permtype", "=", permType));
        return QueryServiceHelper.query(PERMIT, "objid", filter.toArray()).stream()
            .map(o -> o.getLong("objid")).collect(Collectors.toList());
    }

    /**
     * Returns cluster and tenant codes together; PermissionServiceHelper splits them by their
     * prefix.
     */
    public static List<String> loadPermDetail(long userId) {
        return QueryServiceHelper.query(PERMIT_DETAIL, "permcode", new QFilter("userid", "=", userId).toArray())
            .stream().map(o -> o.getString("permcode")).collect(Collectors.toList());
    }

    /**
     * Replaces the user's clusters, tenants and operations in one transaction, then drops the user's cached
     * permission.
     */
    public static void save(long userId, List<Long> clusterIds, List<Long> tenantIds, List<String> clusterOps,
        List<String> tenantOps) {
        // All rows are built before the transaction opens, so a failure while building them leaves
        // the stored rows untouched.
        List<DynamicObject> rows = new ArrayList<>();
        clusterIds.forEach(id -> rows.add(newScope(userId, TYPE_CLUSTER, id)));
        tenantIds.forEach(id -> rows.add(newScope(userId, TYPE_TENANT, id)));
        // Cluster and tenant operation codes go to the same entity, and only their code prefix
        // tells them apart.
        List<String> ops = new ArrayList<>(clusterOps);
        ops.addAll(tenantOps);
        for (String op : ops) {
            DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(PERMIT_DETAIL);
            detail.set("userid", userId);
            detail.set("permcode", op);
            rows.add(detail);
        }
        // The deletes and the save share one new transaction. On a runtime failure, rollback is
        // marked and the deletes are undone, so the user keeps the old rows.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                QFilter[] ofUser = new QFilter("userid", "=", userId).toArray();
                DeleteServiceHelper.delete(PERMIT, ofUser);
                DeleteServiceHelper.delete(PERMIT_DETAIL, ofUser);
                SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        // This is reached only when the transaction block ends without an exception. The next
        // hasPerm check then queries the table again.
        PermCacheMrg.clearPermCache(Collections.singletonList(userId));
    }

    /**
     * Takes the clusters out of every user's scope, as when they are deleted; the users' cached permissions are dropped.
     */
    public static void cleanClusterPerm(List<Long> clusterIds) {
        // Removes the cluster rows of every user; tenant rows and operation codes stay. The whole
        // cache is cleared because the affected users are not looked up.
        DeleteServiceHelper.delete(PERMIT, new QFilter[] {new QFilter("permtype", "=", TYPE_CLUSTER),
            new QFilter("objid", "in", clusterIds)});
        PermCacheMrg.clearAllCache();
    }

    private static DynamicObject newScope(long userId, String permType, long objId) {
        DynamicObject scope = BusinessDataServiceHelper.newDynamicObject(PERMIT);
        scope.set("userid", userId);
        scope.set("permtype", permType);
        scope.set("objid", objId);
        return scope;
    }
}
