package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.YzjCompany;
import kd.bos.mc.upgrade.entity.UpgradeDcInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class DataCenterService {
    private static final String ENTITY = "mc_datacenter_entity";
    private static final String[] DB_ENTRIES = {"entryentity", "entryentitya", "entryentityb"};
    private static final String META_KEY = "sys.meta";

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
     * Whether the data centre is enabled (false when there is none).
     */
    public static boolean getDataCenterEnable(long dcId) {
        DynamicObject dc = getBaseInfo(dcId, "enable");
        return dc != null && dc.getBoolean("enable");
    }

    /**
     * The message channel (msg_channel) of the data centre, 0 when none is configured.
     */
    public static long getMsgChannel(long dcId) {
        DynamicObject dc = getBaseInfo(dcId, "msgchannel");
        return dc == null ? 0L : dc.getLong("msgchannel");
    }

    public static void updateMsgChannel(long dcId, Long msgChannelId) {
        update(dcId, "msgchannel", msgChannelId);
    }

    /**
     * The data centres of the tenant (id, name, enable), oldest first.
     */
    public static DynamicObject[] getDataCenters4Tenant(long tenantId) {
        return QueryServiceHelper.query(ENTITY, "id,name,enable", new QFilter("tenantid", "=", tenantId).toArray(), "id")
            .toArray(new DynamicObject[0]);
    }

    /**
     * The data centre with its databases, or null (also for no id).
     */
    public static DataCenter getDataCenterById(Long id) {
        DynamicObject dc = id == null ? null : getDataCenter(id);
        return dc == null ? null : toDataCenter(dc);
    }

    /**
     * The stored data centre, or null.
     */
    public static DynamicObject getDataCenter(long dcId) {
        return BusinessDataServiceHelper.loadSingle(dcId, ENTITY);
    }

    /**
     * Moves the data centre to another tenant.
     */
    public static void updateTenantId(Long dcId, Long tenantId) {
        update(dcId, "tenantid", tenantId);
    }

    /**
     * Deletes the data centre with its archive keys and business ES configuration; empty when done, else why not.
     */
    public static String deleteDBDataCenterById(Long dcId) {
        if (getBaseInfo(dcId) == null) {
            return String.format(ResManager.loadKDString("数据中心[%s]不存在", "DataCenterService_0", "bos-mc-formplugin"), dcId);
        }
        try (TXHandle tx = TX.requiresNew()) {
            try {
                DeleteServiceHelper.delete("mc_archive_key", new QFilter("dcid", "=", dcId).toArray());
                DeleteServiceHelper.delete("mc_es_biz", new QFilter("dc", "=", dcId).toArray());
                DeleteServiceHelper.delete(ENTITY, new QFilter("id", "=", dcId).toArray());
            } catch (RuntimeException e) {
                tx.markRollback();
                return e.getMessage();
            }
        }
        return "";
    }

    /**
     * The ids, as text, of the tenant's enabled data centres.
     */
    public static List<String> getEnableDCIdListByTenantId(long tenantId) {
        return QueryServiceHelper.query(ENTITY, "id", new QFilter[] {new QFilter("tenantid", "=", tenantId),
            new QFilter("enable", "=", "1")}).stream().map(dc -> dc.getString("id")).collect(Collectors.toList());
    }

    /**
     * The ids of all the tenant's data centres.
     */
    public static List<Long> getAllDataCenterIds(Long tenantId) {
        return QueryServiceHelper.query(ENTITY, "id", new QFilter("tenantid", "=", tenantId).toArray()).stream()
            .map(dc -> dc.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Marks whether the data centre has been synchronised with its tenant ("1" or "0").
     */
    public static void updateHasSynchronized(long dcId, String flag) {
        update(dcId, "hasynchronized", flag);
    }

    public static boolean hasSynchronized(Long dcId) {
        DynamicObject dc = getBaseInfo(dcId, "hasynchronized");
        return dc != null && dc.getBoolean("hasynchronized");
    }

    /**
     * Whether another data centre than the one with the id has the number.
     */
    public static boolean isExistNumber(String number, long excludeId) {
        return QueryServiceHelper.exists(ENTITY,
            new QFilter[] {new QFilter("number", "=", number), new QFilter("id", "!=", excludeId)});
    }

    /**
     * The tenant's default data centre (name, number), or null.
     */
    public static DynamicObject getDefaultDataCenter(String tenantId) {
        return QueryServiceHelper.queryOne(ENTITY, "id,name,number", new QFilter[] {
            new QFilter("tenantid", "=", Long.parseLong(tenantId)), new QFilter("isdefault", "=", true)});
    }

    /**
     * The light data warehouses some data centre uses.
     */
    public static List<Long> getUsedDataWareHouseId() {
        return QueryServiceHelper.query(ENTITY, "datawarehouse", null).stream().map(dc -> dc.getLong("datawarehouse"))
            .filter(id -> id != 0L).distinct().collect(Collectors.toList());
    }

    /**
     * The id of the cluster of the data centre's tenant, 0 when it has none.
     */
    public static long getCluster(Long dcId) {
        DynamicObject dc = getBaseInfo(dcId);
        Long clusterId = dc == null ? null : TenantService.getClusterId(dc.getLong("tenantid"));
        return clusterId == null ? 0L : clusterId;
    }

    /**
     * Whether the data centre's version is lower than another's of its tenant's cluster, so that it must be upgraded
     * before it is used. Versions are compared part by part ("7.0.10" is higher than "7.0.9"); one without a version is
     * not compared.
     */
    public static boolean compareDCVersions(String dataCenterId, String tenantId) {
        DynamicObject dc = getBaseInfo(Long.parseLong(dataCenterId), "version");
        Long clusterId = TenantService.getClusterId(Long.parseLong(tenantId));
        if (dc == null || clusterId == null || StringUtils.isEmpty(dc.getString("version"))) {
            return false;
        }
        List<Long> tenantIds = TenantService.getTenantIds(clusterId);
        return QueryServiceHelper.query(ENTITY, "version", new QFilter[] {new QFilter("tenantid", "in", tenantIds),
            new QFilter("id", "!=", Long.parseLong(dataCenterId))}).stream()
            .anyMatch(other -> compareVersion(dc.getString("version"), other.getString("version")) < 0);
    }

    private static int compareVersion(String a, String b) {
        if (StringUtils.isEmpty(b)) {
            return 0;
        }
        String[] x = a.trim().split("\\.");
        String[] y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(i < x.length ? number(x[i]) : 0L, i < y.length ? number(y[i]) : 0L);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static long number(String part) {
        return StringUtils.isNumeric(part) ? Long.parseLong(part) : 0L;
    }

    /**
     * Saves the data centre for the tenant (its id and tenant set on it): a new one is disabled and not yet
     * synchronised; the tenant's other data centres stop being its default when it becomes the default. Each database
     * is kept as one row per shard key it holds (dbno numbering the databases): the B side metadata database in
     * entryentityb, the A side one (the metadata database, shard key sys.meta, of the other side) in entryentitya, the
     * others, archive ones too, in entryentity.
     */
    public static void saveDataCenter(DataCenter dc, long tenantId) {
        DynamicObject data = dc.getCenterId() == null ? null : getDataCenter(dc.getCenterId());
        if (data == null) {
            data = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            data.set("enable", "0");
            data.set("hasynchronized", "0");
        }
        data.set("tenantid", tenantId);
        data.set("number", dc.getCode());
        data.set("name", dc.getDcName());
        data.set("adminphone", dc.getAdminPhone());
        data.set("adminemail", dc.getAdminEmail());
        data.set("userphone", dc.getUserPhone());
        data.set("outsystemflag", dc.getOutSystemFlag());
        data.set("version", dc.getVersion());
        data.set("isdefault", dc.isDefault());
        data.set("dbreadonly", dc.isDbReadOnly());
        data.set("issynchorized", dc.isSynchronize());
        data.set("isdtsenable", dc.isDtsEnable());
        data.set("datacenterdomain", dc.getDcDomain());
        data.set("datawarehouse", dc.getDataWarehouse() == 0L ? null : dc.getDataWarehouse());
        data.set("eslogids", dc.getEsLogIds());
        data.set("iseslogenable", dc.isEsLogEnable());
        data.set("olapids", StringUtils.isEmpty(dc.getOlapIds()) ? null : dc.getOlapIds().split(",")[0]);
        data.set("olapbudget", dc.getOlapBudget() == 0L ? null : dc.getOlapBudget());
        data.set("eslogarchiveinfo", dc.getEsLogArchiveInfo());
        data.set("escluster", dc.getEsCluster() == 0L ? null : dc.getEsCluster());
        data.set("ssoplugin", dc.getSsoPlugin());
        data.set("logintype", dc.getLoginType());
        data.set("useyzj", dc.getUseYzj());
        data.set("yzjcompany", dc.getYzjCompany() == null ? "" : JSON.toJSONString(dc.getYzjCompany()));
        for (String entry : DB_ENTRIES) {
            data.getDynamicObjectCollection(entry).clear();
        }
        int dbNo = 0;
        for (DataBase db : dc.getDataBaseList()) {
            String entry = db.isBlueGreen() ? DB_ENTRIES[2]
                : !db.isArchiveDb() && db.getIds() != null && db.getIds().contains(META_KEY) ? DB_ENTRIES[1] : DB_ENTRIES[0];
            dbNo++;
            for (int i = 0; i < db.getSplitList().size(); i++) {
                DynamicObject row = data.getDynamicObjectCollection(entry).addNew();
                row.set("dbno", dbNo);
                row.set("dbkey", db.getSplitList().get(i));
                row.set("dbsource", db.getDbId());
                row.set("dbinstance", db.getDbinstance());
                row.set("dbschema", db.getDbschema());
                row.set("dbname", db.getDbName());
                row.set("isreadonly", db.isReadOnly());
                row.set("loadfactor", db.getLoadfactor());
                row.set("isarchive", db.isArchiveDb());
                row.set("archivekey", db.isArchiveDb() ? db.getIds().get(0) : "");
            }
        }
        try (TXHandle tx = TX.requiresNew()) {
            SaveServiceHelper.save(new DynamicObject[] {data});
            if (dc.isDefault()) {
                for (DynamicObject other : BusinessDataServiceHelper.load(ENTITY, "id,isdefault", new QFilter[] {
                    new QFilter("tenantid", "=", tenantId), new QFilter("id", "!=", data.getPkValue())})) {
                    update(other.getLong("id"), "isdefault", false);
                }
            }
        }
        dc.setCenterId(data.getLong("id"));
        dc.setTenantId(tenantId);
    }

    private static DataCenter toDataCenter(DynamicObject data) {
        DataCenter dc = new DataCenter();
        dc.setCenterId(data.getLong("id"));
        dc.setTenantId(data.getLong("tenantid"));
        dc.setCode(data.getString("number"));
        dc.setDcName(data.getString("name"));
        dc.setEnable(data.getBoolean("enable"));
        dc.setHasSynchronize(data.getBoolean("hasynchronized"));
        dc.setAdminPhone(data.getString("adminphone"));
        dc.setAdminEmail(data.getString("adminemail"));
        dc.setUserPhone(data.getString("userphone"));
        dc.setOutSystemFlag(data.getString("outsystemflag"));
        dc.setVersion(data.getString("version"));
        dc.setDefault(data.getBoolean("isdefault"));
        dc.setDbReadOnly(data.getBoolean("dbreadonly"));
        dc.setSynchronize(data.getBoolean("issynchorized"));
        dc.setDtsEnable(data.getBoolean("isdtsenable"));
        dc.setDcDomain(data.getString("datacenterdomain"));
        dc.setDataWarehouse(data.getLong("datawarehouse"));
        dc.setEsLogIds(data.getString("eslogids"));
        dc.setEsLogEnable(data.getBoolean("iseslogenable"));
        dc.setOlapIds(data.getLong("olapids") == 0L ? "" : String.valueOf(data.getLong("olapids")));
        dc.setOlapBudget(data.getLong("olapbudget"));
        dc.setEsLogArchiveInfo(data.getString("eslogarchiveinfo"));
        dc.setEsCluster(data.getLong("escluster"));
        dc.setSsoPlugin(data.getString("ssoplugin"));
        dc.setLoginType(data.getString("logintype"));
        dc.setUseYzj(data.getString("useyzj"));
        String company = data.getString("yzjcompany");
        dc.setYzjCompany(StringUtils.isEmpty(company) ? null : JSON.parseObject(company, YzjCompany.class));
        for (String entry : DB_ENTRIES) {
            Map<Integer, DataBase> dbs = new LinkedHashMap<>();
            for (DynamicObject row : data.getDynamicObjectCollection(entry)) {
                DataBase db = dbs.computeIfAbsent(row.getInt("dbno"), no -> newDataBase(row, entry, dc.getCenterId()));
                DynamicObject key = row.getDynamicObject("dbkey");
                if (!db.isArchiveDb() && key != null) {
                    db.getIds().add(key.getString("number"));
                }
                db.getSplitList().add(row.getLong("dbkey"));
            }
            dc.getDataBaseList().addAll(dbs.values());
        }
        return dc;
    }

    private static DataBase newDataBase(DynamicObject row, String entry, long dcId) {
        DataBase db = new DataBase();
        db.setCurrentEntry(entry);
        db.setDcId(dcId);
        db.setDbId(row.getLong("dbsource"));
        db.setDbinstance(row.getString("dbinstance"));
        db.setDbschema(row.getString("dbschema"));
        db.setDbName(row.getString("dbname"));
        db.setReadOnly(row.getBoolean("isreadonly"));
        db.setLoadfactor(row.getString("loadfactor"));
        db.setArchiveDb(row.getBoolean("isarchive"));
        db.setBlueGreen(DB_ENTRIES[2].equals(entry));
        db.setIds(new ArrayList<>(db.isArchiveDb() ? List.of(row.getString("archivekey")) : List.of()));
        db.setSplitList(new ArrayList<>());
        return db;
    }

    private static DynamicObject getBaseInfo(long dcId, String field) {
        return QueryServiceHelper.queryOne(ENTITY, "id," + field, new QFilter[] {new QFilter("id", "=", dcId)});
    }

    private static void update(long dcId, String field, Object value) {
        DynamicObject dc = getDataCenter(dcId);
        if (dc != null) {
            dc.set(field, value);
            SaveServiceHelper.save(new DynamicObject[] {dc});
        }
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

    /**
     * The data centres of the ids joined by ','; only those of the cluster that are enabled when enabledOnly.
     */
    public static List<DataCenter> getDataCenters(long clusterId, String dcIds, boolean enabledOnly) {
        List<Long> enabled = getEnableDCIDByClusterID(clusterId);
        return Arrays.stream(dcIds.split(",")).map(String::trim).filter(id -> !id.isEmpty()).map(Long::valueOf)
            .filter(id -> !enabledOnly || enabled.contains(id)).map(DataCenter::new).collect(Collectors.toList());
    }
}
