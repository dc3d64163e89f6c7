package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.core.env.version.TenantInfo;
import kd.bos.mc.mode.Tenant;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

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

    public static List<Long> getTenantIds(long clusterId) {
        return getTenantIds(new Long[] {clusterId});
    }

    /**
     * The company of each tenant of a cluster: its number, name, instance number (signature), company name and
     * credit code.
     */
    public static List<TenantInfo> getTenantEnterpriseInfo(Long clusterId) {
        List<TenantInfo> infos = new ArrayList<>();
        for (DynamicObject tenant : QueryServiceHelper.query(ENTITY, "billno,name,signature,companyname,creditcode",
            new QFilter("cluster", "=", clusterId).toArray())) {
            TenantInfo info = new TenantInfo();
            info.setTenantNumber(tenant.getString("billno"));
            info.setTenantName(tenant.getString("name"));
            info.setInstanceNumber(tenant.getString("signature"));
            info.setCustomerName(tenant.getString("companyname"));
            info.setIdentificationNumber(tenant.getString("creditcode"));
            infos.add(info);
        }
        return infos;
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

    /**
     * The id of the tenant with the number, 0 when there is none.
     */
    public static long getTenantId(String number) {
        DynamicObject tenant = QueryServiceHelper.queryOne(ENTITY, "id", new QFilter("billno", "=", number).toArray());
        return tenant == null ? 0L : tenant.getLong("id");
    }

    /**
     * The tenant with the id, or null.
     */
    public static Tenant getTenantByTenantID(Long tenantId) {
        DynamicObject tenant = tenantId == null ? null : BusinessDataServiceHelper.loadSingle(tenantId, ENTITY);
        return tenant == null ? null : new Tenant(tenant);
    }

    /**
     * Whether another tenant than the one with the id has the number.
     */
    public static boolean isExistNumber(String number, Long excludeId) {
        return QueryServiceHelper.exists(ENTITY,
            new QFilter[] {new QFilter("billno", "=", number), new QFilter("id", "!=", excludeId)});
    }

    /**
     * The id of the tenant's cluster, or null when it has none.
     */
    public static Long getClusterId(Long tenantId) {
        DynamicObject tenant = QueryServiceHelper.queryOne(ENTITY, "cluster", new QFilter("id", "=", tenantId).toArray());
        return tenant == null || tenant.getLong("cluster") == 0L ? null : tenant.getLong("cluster");
    }

    /**
     * Deletes the tenant with its languages and configuration rows.
     */
    public static void deleteTenantById(Long tenantId) {
        DeleteServiceHelper.delete(ENTITY, new QFilter("id", "=", tenantId).toArray());
    }
}
