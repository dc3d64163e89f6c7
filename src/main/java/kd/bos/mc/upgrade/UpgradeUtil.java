package kd.bos.mc.upgrade;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dlock.DLock;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.common.enums.UpgradeType;
import kd.bos.mc.mode.MCFile;

/**
 * The upgrades of clusters. A cluster is being upgraded while its upgrade lock (bos/mc/upgrade-lock-&lt;id&gt;) is held;
 * the running upgrade keeps its data ({"stat": UpgradeStatusEnum name, "updateId": id}) in the distributed cache.
 * The upgrade packages are the folders of the working folder's "patch" folder.
 */
public class UpgradeUtil {
    private static final String UPGRADE_LOCK = "bos/mc/upgrade-lock-";
    private static final String CACHE_REGION = "mc_upgrade";
    private static final String PATCH_DIR = "patch";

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
     * The whole upgrade packages ready for the cluster: number and path of each folder of the patch folder.
     */
    public static List<JSONObject> getUpgradeAllVersion(Long envId) {
        List<JSONObject> versions = new ArrayList<>();
        File[] packages = new MCFile(PATCH_DIR).getFile().listFiles(File::isDirectory);
        for (File dir : packages == null ? new File[0] : packages) {
            JSONObject version = new JSONObject();
            version.put("number", dir.getName());
            version.put("path", PATCH_DIR + File.separator + dir.getName());
            versions.add(version);
        }
        return versions;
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
