package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.core.env.version.TenantInfo;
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
}
