package kd.bos.mc.utils;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * The temporary licences of the tenants (mc_temlicdetail: one row per group granted, with its modules), which the
 * operations staff add.
 */
public class TmpLicenseUtils {
    private static final String ENTITY = "mc_temlicdetail";

    /** Whether the current user may add temporary licences: the administrator where the operations staff run it. */
    public static boolean hasDevOpsRight() {
        return SystemParam.isDevOps() && UserUtils.isAdmin();
    }

    /** A page of the tenant's temporary licences, newest first. */
    public static DynamicObjectCollection get4Display(long tenantId, int start, int limit) {
        return new DynamicObjectCollection(BusinessDataServiceHelper.type(ENTITY), Arrays.asList(
            BusinessDataServiceHelper.load(ENTITY, "", new QFilter("tenantid", "=", tenantId).toArray(),
                "activedate desc", start, limit)));
    }

    public static int getCount4Display(long tenantId) {
        return QueryServiceHelper.query(ENTITY, "id", new QFilter("tenantid", "=", tenantId).toArray()).size();
    }

    /** Takes away the tenant's temporary licences. */
    public static void delete4Display(long tenantId) {
        DeleteServiceHelper.delete(ENTITY, new QFilter("tenantid", "=", tenantId).toArray());
    }
}
