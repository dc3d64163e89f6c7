package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Queries over the tenants.
 */
public class TenantService {
    private static final String ENTITY = "mc_tenants";

    /**
     * The ids of the tenants of the given clusters, in a list the caller may change.
     */
    public static List<Long> getTenantIds(Long[] clusterIds) {
        return QueryServiceHelper.query(ENTITY, "id", new QFilter("cluster", "in", clusterIds).toArray()).stream()
            .map(o -> o.getLong("id")).collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * The tenants by id, with their number (billno), name and cluster.
     */
    public static Map<Object, DynamicObject> getTenantName(List<Long> tenantIds) {
        Map<Object, DynamicObject> tenants = new LinkedHashMap<>();
        for (DynamicObject tenant : BusinessDataServiceHelper.load(ENTITY, "id,billno,name,cluster",
            new QFilter("id", "in", tenantIds).toArray())) {
            tenants.put(tenant.getPkValue(), tenant);
        }
        return tenants;
    }

    /**
     * The number of a tenant, empty when there is none.
     */
    public static String getNumber(long tenantId) {
        DynamicObject tenant = QueryServiceHelper.queryOne(ENTITY, "billno",
            new QFilter[] {new QFilter("id", "=", tenantId)});
        return tenant == null ? "" : tenant.getString("billno");
    }
}
