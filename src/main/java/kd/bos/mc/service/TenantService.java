package kd.bos.mc.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TenantService {

    /**
     * The number of a tenant, empty when there is none.
     */
    public static String getNumber(long tenantId) {
        DynamicObject tenant = QueryServiceHelper.queryOne("mc_tenants", "number",
            new QFilter[] {new QFilter("id", "=", tenantId)});
        return tenant == null ? "" : tenant.getString("number");
    }
}
