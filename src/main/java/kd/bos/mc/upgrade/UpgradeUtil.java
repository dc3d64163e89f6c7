package kd.bos.mc.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.common.enums.UpgradeType;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.service.DataCenterService;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The upgrades of clusters. A cluster is being upgraded while its upgrade lock (bos/mc/upgrade-lock-&lt;id&gt;) is held;
 * the running upgrade keeps its data ({"stat": UpgradeStatusEnum name, "updateId": id}) in the distributed cache.
 * The upgrade packages are those of the patch warehouse.
 */
public class UpgradeUtil {
    private static final String UPGRADE_LOCK = "bos/mc/upgrade-lock-";
    private static final String CACHE_REGION = "mc_upgrade";
    private static final String UPGRADE_CONF_PREFIX = "mc.upgrade.";

    public static boolean isUpdating(long clusterId) {
        try (DLock lock = DLock.create(UPGRADE_LOCK + clusterId)) {
            return !lock.tryLock();
        }
    }

    /**
     * Whether the data centre is being upgraded: its cluster (none: not), or the data centre alone.
     */
    public static boolean isUpdating(Long clusterId, long dataCenterId) {
        if (clusterId == null) {
            return false;
        }
        try (DLock lock = DLock.create(UPGRADE_LOCK + clusterId + "-" + dataCenterId)) {
            return isUpdating(clusterId) || !lock.tryLock();
        }
    }

    /**
     * Whether a blue-green upgrade runs: the cluster or its green cluster is being upgraded.
     */
    public static boolean isBGUpdating(long clusterId) {
        long greenId = BGUtils.isExistGreenCluster(clusterId);
        return isUpdating(clusterId) || greenId != 0 && isUpdating(greenId);
    }

    /**
     * The data of the cluster's running upgrade as JSON text, empty when none runs.
     */
    public static String getUpgradeData(Long envId) {
        String data = cache().get(dataKey(envId));
        return data == null ? "" : data;
    }

    /**
     * The whole upgrade packages ready for the cluster: number and path (in the warehouse) of each one the patch
     * warehouse registers.
     */
    public static List<JSONObject> getUpgradeAllVersion(Long envId) {
        List<JSONObject> versions = new ArrayList<>();
        for (Map<String, String> patch : PatchWarehouse.patches()) {
            if (!PatchXmlUtil.isSepFormatVersion(patch.get("formatver"))) {
                JSONObject version = new JSONObject();
                version.put("number", patch.get("number"));
                version.put("path", patch.get("path"));
                versions.add(version);
            }
        }
        return versions;
    }

    /**
     * The cluster's upgrade configuration: its advanced configuration rows whose keys begin with "mc.upgrade.", by
     * key.
     */
    public static Map<String, String> getClusterUpgradeConf(Long envId) {
        Map<String, String> conf = new HashMap<>();
        DynamicObject env = BusinessDataServiceHelper.loadSingle(envId, "mc_environment_entity");
        DynamicObjectCollection rows = env == null ? new DynamicObjectCollection()
            : env.getDynamicObjectCollection("advanceconfig");
        for (DynamicObject row : rows) {
            String key = row.getString("advancekey").trim();
            if (key.startsWith(UPGRADE_CONF_PREFIX)) {
                conf.put(key, row.getString("advancevalue"));
            }
        }
        return conf;
    }

    /**
     * The enabled data centres of the cluster; throws KDException when it has none.
     */
    public static List<DataCenter> getDataCenters(Long envId) {
        List<Long> ids = DataCenterService.getEnableDCIDByClusterID(envId);
        if (ids.isEmpty()) {
            throw new KDException(new ErrorCode("mc.upgrade.datacenters",
                ResManager.loadKDString("该集群无启用的数据中心。", "UpgradeUtil_0", "bos-mc-formplugin")));
        }
        return ids.stream().map(DataCenter::new).collect(Collectors.toList());
    }

    /**
     * Whether a segment of an upgrade run is the data centres' upgrade, whose log is a table per data centre.
     */
    public static boolean isDatacenterUpgradeSegment(String processCode) {
        return ProcessCode.DATACNETER_UPDATE.getProcessCode().equals(processCode);
    }

    /**
     * Opens the upgrade page of a cluster that upgrades gray (part of its applications first).
     */
    public static void showGrayUpgrade(AbstractFormPlugin plugin, long clusterId) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("mc_upgrade");
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setCustomParam("envId", clusterId);
        fsp.setCustomParam("upgradeType", UpgradeType.GRAY.getCode());
        plugin.getView().showForm(fsp);
    }

    static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(CACHE_REGION);
    }

    static String dataKey(long envId) {
        return "upgrade-data-" + envId;
    }
}
