package kd.bos.mc.upgrade;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.DbKeyService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.DynamicObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Blue-green clusters. A blue cluster that deploys blue-green (bgcluster) names its green cluster (greencluster, a
 * cluster flagged isgreencluster); an upgrade runs on the green one, then a toggle makes the green cluster the one
 * the tenants use. The data centres of such a cluster keep a metadata database for each side: A (entryentitya) for
 * the blue, B (entryentityb) for the green. Checks give "" when fine, else the message to show.
 */
public class BGUtils {
    private static final String ENTITY = "mc_environment_entity";
    private static final QFilter ENABLED = new QFilter("enable", "!=", "0");
    private static final String META_A = "entryentitya";
    private static final String META_B = "entryentityb";
    private static final String META_KEY = "sys.meta";

    public static boolean isBGDeploy(long clusterId) {
        return QueryServiceHelper.exists(ENTITY, new QFilter[] {new QFilter("id", "=", clusterId),
            new QFilter("bgcluster", "=", true)});
    }

    /**
     * The id of the tenant's cluster, 0 when it has none.
     */
    public static long getClusterId(long tenantId) {
        Long clusterId = TenantService.getClusterId(tenantId);
        return clusterId == null ? 0L : clusterId;
    }

    /**
     * The databases of the data centre by the grid of the dialog that shows them: the main databases under the main
     * entry's key, the A side metadata database under entryentitya, the B side one under entryentityb; archive
     * databases are not among them.
     */
    public static Map<String, List<DataBase>> getDataBaseList(DataCenter dc, String mainEntryKey) {
        Map<String, List<DataBase>> lists = new HashMap<>();
        for (String entry : new String[] {mainEntryKey, META_A, META_B}) {
            lists.put(entry, new ArrayList<>());
        }
        dc.getDataBaseList().stream().filter(db -> !db.isArchiveDb())
            .forEach(db -> lists.get(META_A.equals(db.getCurrentEntry()) || META_B.equals(db.getCurrentEntry())
                ? db.getCurrentEntry() : mainEntryKey).add(db));
        return lists;
    }

    /**
     * A new metadata database (shard key sys.meta) of the A side ("a") or the B side ("b").
     */
    public static DataBase getMetaDataBase(String suffix) {
        DataBase db = new DataBase();
        db.setDbName(ResManager.loadKDString("元数据库", "BGUtils_4", "bos-mc-formplugin"));
        db.setIds(List.of(META_KEY));
        Long keyId = DbKeyService.getNumberIdMap(List.of(META_KEY)).get(META_KEY);
        db.setSplitList(keyId == null ? List.of() : List.of(keyId));
        db.setLoadfactor("100");
        db.setBlueGreen("b".equals(suffix));
        return db;
    }

    /**
     * The id of the cluster's green cluster where it names one that exists, else 0.
     */
    public static long isExistGreenCluster(long clusterId) {
        DynamicObject env = QueryServiceHelper.queryOne(ENTITY, "greencluster", new QFilter("id", "=", clusterId).toArray());
        long greenId = env == null ? 0L : env.getLong("greencluster");
        return greenId != 0L && QueryServiceHelper.exists(ENTITY, new QFilter[] {new QFilter("id", "=", greenId), ENABLED})
            ? greenId : 0L;
    }

    /**
     * The id of the cluster that names the green cluster, 0 when none does.
     */
    public static long getBlueClusterId(long greenClusterId) {
        DynamicObject blue = QueryServiceHelper.queryOne(ENTITY, "id",
            new QFilter[] {new QFilter("greencluster", "=", greenClusterId), ENABLED});
        return blue == null ? 0L : blue.getLong("id");
    }

    /**
     * The green clusters some cluster names already.
     */
    public static Collection<Long> getChosenGreenClusterId() {
        return QueryServiceHelper.query(ENTITY, "greencluster", new QFilter[] {ENABLED}).stream()
            .map(env -> env.getLong("greencluster")).filter(id -> id != 0L).collect(Collectors.toSet());
    }

    /**
     * Whether the cluster's enabled data centres each have their A side metadata database, as blue-green needs.
     */
    public static String checkDcASettings(Long clusterId) {
        return checkDcSettings(clusterId, "entryentitya",
            ResManager.loadKDString("数据中心[%s]未配置蓝绿元数据库A。", "BGUtils_0", "bos-mc-formplugin"));
    }

    /**
     * Whether the cluster's enabled data centres each have their B side metadata database, which a blue-green upgrade
     * upgrades.
     */
    public static String checkDcBSettings(long clusterId) {
        return checkDcSettings(clusterId, "entryentityb",
            ResManager.loadKDString("数据中心[%s]未配置蓝绿元数据库B。", "BGUtils_1", "bos-mc-formplugin"));
    }

    private static String checkDcSettings(long clusterId, String entry, String message) {
        List<Long> dcIds = DataCenterService.getEnableDCIDByClusterID(clusterId);
        for (DynamicObject dc : BusinessDataServiceHelper.load("mc_datacenter_entity", "", new QFilter("id", "in", dcIds).toArray())) {
            if (dc.getDynamicObjectCollection(entry).isEmpty()) {
                return String.format(message, dc.getString("name"));
            }
        }
        return "";
    }

    /**
     * Whether the cluster deploys blue-green with a green cluster that exists.
     */
    public static String checkBGSettings(long clusterId) {
        DynamicObject env = BusinessDataServiceHelper.loadSingle(clusterId, ENTITY);
        if (env == null || !env.getBoolean("bgcluster")) {
            return ResManager.loadKDString("集群未配置蓝绿升级信息。", "BGUtils_2", "bos-mc-formplugin");
        }
        if (isExistGreenCluster(clusterId) == 0L) {
            return String.format(ResManager.loadKDString("集群[%s]未配置绿集群或绿集群已删除。", "BGUtils_3", "bos-mc-formplugin"),
                env.getString("number"));
        }
        return "";
    }

    /**
     * Names the green cluster as the blue cluster's own.
     */
    public static void bgClusterBind(DynamicObject greenEnv, Long blueClusterId) {
        DynamicObject blue = BusinessDataServiceHelper.loadSingle(blueClusterId, ENTITY);
        blue.set("greencluster", greenEnv.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {blue});
    }

    /**
     * Gives the green cluster the configuration rows of the blue one.
     */
    public static void syncBlueConfigs(long blueClusterId, Long greenClusterId) {
        DynamicObject blue = BusinessDataServiceHelper.loadSingle(blueClusterId, ENTITY);
        DynamicObject green = BusinessDataServiceHelper.loadSingle(greenClusterId, ENTITY);
        DynamicObjectCollection rows = green.getDynamicObjectCollection("entryentity");
        rows.clear();
        for (DynamicObject source : blue.getDynamicObjectCollection("entryentity")) {
            DynamicObjectUtils.copy(source, rows.addNew(), Set.of("id"), Map.of());
        }
        SaveServiceHelper.save(new DynamicObject[] {green});
    }

    /**
     * Toggles a blue cluster and its green one: the green cluster becomes the blue one, with the tenants, and names
     * the former blue cluster as its green one.
     */
    public static void execBGClusterToggle(long clusterId) throws Exception {
        String message = checkBGSettings(clusterId);
        if (StringUtils.isNotEmpty(message)) {
            throw new Exception(message);
        }
        DynamicObject blue = BusinessDataServiceHelper.loadSingle(clusterId, ENTITY);
        DynamicObject green = BusinessDataServiceHelper.loadSingle(isExistGreenCluster(clusterId), ENTITY);
        blue.set("isgreencluster", true);
        blue.set("bgcluster", false);
        blue.set("greencluster", null);
        green.set("isgreencluster", false);
        green.set("bgcluster", true);
        green.set("greencluster", clusterId);
        DynamicObject[] tenants = BusinessDataServiceHelper.load("mc_tenants", "id,cluster",
            new QFilter("cluster", "=", clusterId).toArray());
        for (DynamicObject tenant : tenants) {
            tenant.set("cluster", green.getPkValue());
        }
        try (TXHandle tx = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(new DynamicObject[] {blue, green});
                SaveServiceHelper.save(tenants);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }
}
