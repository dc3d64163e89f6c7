package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.upgrade.entity.UpgradeDcInfo;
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

    /**
     * The enabled data centres of the tenants of a cluster.
     */
    public static List<Long> getEnableDCIDByClusterID(Long clusterId) {
        List<Long> tenantIds = TenantService.getTenantIds(new Long[] {clusterId});
        QFilter filter = new QFilter("tenantid", "in", tenantIds).and(new QFilter("enable", "=", "1"));
        return QueryServiceHelper.query(ENTITY, "id", filter.toArray()).stream().map(dc -> dc.getLong("id"))
            .collect(Collectors.toList());
    }

    /**
     * The id of the data centre of a name, 0 when there is none.
     */
    public static long getDCId(String dcName) {
        DynamicObject dc = QueryServiceHelper.queryOne(ENTITY, "id", new QFilter[] {new QFilter("name", "=", dcName)});
        return dc == null ? 0L : dc.getLong("id");
    }

    /**
     * The number of the tenant of a data centre, empty when there is none.
     */
    public static String getTenantNumByDCId(long dcId) {
        DynamicObject dc = getBaseInfo(dcId);
        return dc == null ? "" : TenantService.getNumber(dc.getLong("tenantid"));
    }

    /**
     * The data centre of an id, or null (also for no id).
     */
    public static DataCenter getDataCenterById(Long id) {
        return id == null || getBaseInfo(id) == null ? null : new DataCenter(id);
    }

    /**
     * The data centres (ids joined by ',') of a cluster's upgrade as its progress card shows them, in that order: id,
     * name, tenant number and the cluster's web address; ids of no data centre are left out.
     */
    public static List<UpgradeDcInfo> getUpgradeDcInfo(String dcIds, long envId) {
        String url = EnvironmentService.getDomainUrl(envId);
        List<UpgradeDcInfo> infos = new ArrayList<>();
        for (Long dcId : CommonUtils.getIds(dcIds)) {
            DynamicObject dc = getBaseInfo(dcId);
            if (dc != null) {
                UpgradeDcInfo info = new UpgradeDcInfo();
                info.setId(String.valueOf(dcId));
                info.setName(dc.getString("name"));
                info.setTenant(TenantService.getNumber(dc.getLong("tenantid")));
                info.setServiceUrl(url);
                infos.add(info);
            }
        }
        return infos;
    }
}
