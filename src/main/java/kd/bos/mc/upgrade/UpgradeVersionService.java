package kd.bos.mc.upgrade;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mc.core.env.version.VersionDetail;
import kd.bos.mc.service.DataCenterService;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * The product versions installed in clusters: the current version of each product of each data centre
 * (mc_version_record: datacenterid, productnumber, version, displayname, isv, formatver, type, region and the
 * executetime at which it was installed); the versions of a cluster's app store and static resources are kept with
 * the cluster (envid) and the part (target), without a data centre.
 */
public class UpgradeVersionService {
    /** The parts of a cluster that keep versions of their own. */
    public static final String APPSTORE = "appstore";
    public static final String STATIC_RESOURCE = "static";

    private static final String ENTITY = "mc_version_record";
    private static final String FIELDS = "id,datacenterid,productnumber,version,displayname,isv,formatver,type,region,"
        + "executetime";

    /**
     * The product versions of each tenant of a cluster (those of its data centres), by tenant id.
     */
    public static Map<String, List<VersionDetail>> getCurrentVersions(long clusterId, List<Long> tenantIds) {
        Map<String, List<VersionDetail>> versions = new LinkedHashMap<>();
        for (Long tenantId : tenantIds) {
            List<VersionDetail> details = new ArrayList<>();
            for (DynamicObject dc : DataCenterService.getBaseInfo(new QFilter("tenantid", "=", tenantId).toArray())) {
                QFilter filter = new QFilter("datacenterid", "=", dc.getLong("id"));
                for (DynamicObject row : QueryServiceHelper.query(ENTITY, FIELDS, filter.toArray(), "productnumber")) {
                    details.add(new VersionDetail(dc.getString("name"), row.getString("productnumber"),
                        row.getString("version"), row.getDate("executetime")));
                }
            }
            versions.put(String.valueOf(tenantId), details);
        }
        return versions;
    }

    public static int getDcCurrentVersionsCount(QFilter[] filters) {
        return ORM.create().count("mc_version_count", ENTITY, filters);
    }

    /**
     * A page (from the row start, at most limit rows) of the current versions that match the filters, in the order
     * given ("field [asc|desc], ...").
     */
    public static DynamicObjectCollection getCurrentVersions(QFilter[] filters, String orderBy, int start, int limit) {
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, FIELDS, filters, orderBy);
        return new DynamicObjectCollection(rows.getDynamicObjectType(),
            rows.subList(Math.min(start, rows.size()), Math.min(start + limit, rows.size())));
    }

    /**
     * Records the products installed on a data centre (each {number, version, isv, formatver, type, region}) as its
     * current versions, now; a product of no version is no longer installed.
     */
    public static void saveCurrentVersions(long dcId, List<Object> products) {
        for (Object item : products) {
            JSONObject product = (JSONObject) item;
            QFilter filter = new QFilter("datacenterid", "=", dcId)
                .and("productnumber", "=", product.getString("number"));
            if (StringUtils.isEmpty(product.getString("version"))) {
                DeleteServiceHelper.delete(ENTITY, filter.toArray());
                continue;
            }
            DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, FIELDS, filter.toArray());
            row = row == null ? BusinessDataServiceHelper.newDynamicObject(ENTITY) : row;
            row.set("datacenterid", dcId);
            row.set("productnumber", product.getString("number"));
            for (String field : new String[] {"version", "isv", "formatver", "type", "region"}) {
                row.set(field, product.getString(field));
            }
            row.set("executetime", new Date());
            SaveServiceHelper.save(new DynamicObject[] {row});
        }
    }

    /**
     * Records the products installed in a part of a cluster (APPSTORE or STATIC_RESOURCE), each {number, version,
     * isv, formatver, type, region}, as its current versions, now.
     */
    public static void saveClusterVersions(long envId, String target, List<Object> products) {
        for (Object item : products) {
            JSONObject product = (JSONObject) item;
            QFilter filter = new QFilter("envid", "=", envId).and("target", "=", target)
                .and("productnumber", "=", product.getString("number"));
            DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, FIELDS + ",envid,target", filter.toArray());
            row = row == null ? BusinessDataServiceHelper.newDynamicObject(ENTITY) : row;
            row.set("envid", envId);
            row.set("target", target);
            row.set("productnumber", product.getString("number"));
            for (String field : new String[] {"version", "isv", "formatver", "type", "region"}) {
                row.set(field, product.getString(field));
            }
            row.set("executetime", new Date());
            SaveServiceHelper.save(new DynamicObject[] {row});
        }
    }
}
