package kd.bos.mc.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DataCenterService {
    private static final String ENTITY = "mc_datacenter_entity";

    /**
     * The data centre using a light data warehouse (id, number, name, tenantid), or null.
     */
    public static DynamicObject getByDataWarehouse(Long dataWarehouseId) {
        return QueryServiceHelper.queryOne(ENTITY, "id,number,name,tenantid",
            new QFilter[] {new QFilter("datawarehouse", "=", dataWarehouseId)});
    }

    /**
     * The name and tenant of a data centre, or null.
     */
    public static DynamicObject getBaseInfo(long dcId) {
        return QueryServiceHelper.queryOne(ENTITY, "id,name,tenantid", new QFilter[] {new QFilter("id", "=", dcId)});
    }

    /**
     * The name and tenant of the data centres that match the filters.
     */
    public static DynamicObjectCollection getBaseInfo(QFilter[] filters) {
        return QueryServiceHelper.query(ENTITY, "id,name,tenantid", filters);
    }
}
