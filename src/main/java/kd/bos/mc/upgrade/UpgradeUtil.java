package kd.bos.mc.upgrade;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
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
import kd.bos.form.CloseCallBack;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.common.enums.UpgradeType;
import kd.bos.mc.common.utils.Tools;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.mode.ProductInfo;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.xml.pkg.Kdpkgs;
import kd.bos.mc.xml.seppkg.KdpkgsV2;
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
     * The whole upgrade packages ready for the cluster, each as the wizard lists patches: {number, name, isv, type,
     * modifyTime, ver, path, products, productName, dependOn, depends, increment, needUpgrade} (needUpgrade: an
     * enabled data centre of the cluster lacks one of its products or has it in a lower version).
     */
    public static List<JSONObject> getUpgradeAllVersion(Long envId) {
        JSONObject dcVersions = EnvironmentService.getEnableDcInfo(envId).getJSONObject("dcVersions");
        return patches(p -> !PatchXmlUtil.isSepFormatVersion(p.get("formatver")), dcVersions);
    }

    /** The standard separate patches (type v), with needUpgrade against the data centres' versions given. */
    public static List<JSONObject> getVPatchInfo(JSONObject dcVersions) {
        return sepPatches("v", dcVersions);
    }

    /** The release separate patches (type r). */
    public static List<JSONObject> getRPatchInfo(JSONObject dcVersions) {
        return sepPatches("r", dcVersions);
    }

    /** The emergency separate patches (type eme). */
    public static List<JSONObject> getEmePatchInfo(JSONObject dcVersions) {
        return sepPatches("eme", dcVersions);
    }

    /** The language separate patches (type lang). */
    public static List<JSONObject> getLangPatchInfo(JSONObject dcVersions) {
        return sepPatches("lang", dcVersions);
    }

    /** The customized separate patches (type cp). */
    public static List<JSONObject> getCpPatchInfo(JSONObject dcVersions) {
        return sepPatches("cp", dcVersions);
    }

    /** The exclusive separate patches (type ptc, and ptcm with its ptcList: the JSON of its PtcList). */
    public static List<JSONObject> getPtcPatchInfo(JSONObject dcVersions) {
        List<JSONObject> patches = patches(p -> PatchXmlUtil.isSepFormatVersion(p.get("formatver"))
            && ("ptc".equals(p.get("type")) || "ptcm".equals(p.get("type"))), dcVersions);
        patches.stream().filter(p -> "ptcm".equals(p.getString("type")))
            .forEach(p -> p.put("ptcList", JSONObject.toJSONString(PatchXmlUtil.loadPtcList(p.getString("path")))));
        return patches;
    }

    private static List<JSONObject> sepPatches(String type, JSONObject dcVersions) {
        return patches(p -> PatchXmlUtil.isSepFormatVersion(p.get("formatver")) && type.equals(p.get("type")),
            dcVersions);
    }

    /**
     * The patches of the warehouse that pass the filter; dcVersions: {data centre id: {product number: version}}.
     */
    static List<JSONObject> patches(Predicate<Map<String, String>> filter, JSONObject dcVersions) {
        List<JSONObject> patches = new ArrayList<>();
        for (Map<String, String> attributes : PatchWarehouse.patches()) {
            if (!filter.test(attributes)) {
                continue;
            }
            Kdpkgs kdpkgs = PatchXmlUtil.getKdpkgs(attributes.get("path"));
            JSONObject patch = new JSONObject();
            patch.put("number", attributes.get("number"));
            patch.put("name", attributes.get("name"));
            patch.put("isv", attributes.get("isv"));
            patch.put("type", attributes.get("type"));
            patch.put("modifyTime", time(attributes.get("time")));
            patch.put("ver", attributes.get("version"));
            patch.put("path", attributes.get("path"));
            patch.put("products", attributes.get("products"));
            patch.put("productName", kdpkgs.getProducts().stream().map(p -> p.getName() == null ? p.getNumber()
                : p.getName()).collect(Collectors.joining(",")));
            patch.put("dependOn", attributes.get("dependon"));
            patch.put("depends", attributes.get("depends"));
            patch.put("increment", attributes.get("increment"));
            patch.put("needUpgrade", needUpgrade(kdpkgs, dcVersions == null ? new JSONObject() : dcVersions));
            patches.add(patch);
        }
        return patches;
    }

    private static boolean needUpgrade(Kdpkgs kdpkgs, JSONObject dcVersions) {
        if (dcVersions.isEmpty()) {
            return true;
        }
        return dcVersions.values().stream().anyMatch(versions -> kdpkgs.getProducts().stream().anyMatch(p -> {
            String current = ((JSONObject) versions).getString(p.getNumber());
            return current == null || Tools.compareVersion(current, p.getVersion()) < 0;
        }));
    }

    private static Date time(String text) {
        try {
            return text == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The folder, in the warehouse, of the separate patches of a kind (v, r, eme, lang, cp, ptc): the upload keeps
     * every separate patch in sep, by its number.
     */
    public static String formatRootSign(String rootSign) {
        return "sep";
    }

    /**
     * The separate patches chosen ("&lt;number&gt;#__&lt;version&gt;" each) of a kind: their paths, products and, if
     * withRecords, records, read from their description files. Throws KDException when one is not in the warehouse.
     */
    public static PatchInfo createSepPatchInfo(List<String> selectPatches, Environment env, List<DataCenter> dcs,
        String rootSign, boolean withRecords) {
        PatchInfo info = new PatchInfo();
        for (String patch : selectPatches) {
            String relativePath = formatRootSign(rootSign) + File.separator + patch.replace("#__", File.separator);
            KdpkgsV2 kdpkgs = PatchXmlUtil.getSepKdpkgs(relativePath);
            info.getPaths().add(new File(relativePath).getParent());
            kdpkgs.getProducts().forEach(p -> info.getProductInfo().put(p.getNumber(),
                new ProductInfo(p.getNumber(), p.getVersion())));
            if (withRecords) {
                kdpkgs.getRecords().forEach(r -> info.getRecords().add(r.getProduct() + "#__" + r.getVersion()));
            }
        }
        return info;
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

    /**
     * Opens the progress of an upgrade run that has started (its status log), the plug-in hearing when it closes
     * (upgradeCloseCallback).
     */
    public static void showUpgradeProgress(AbstractFormPlugin plugin, long clusterId, JSONObject status) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("mc_upgrade_progress");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("status", status);
        fsp.setCustomParam("updateId", status.getLong("updateId"));
        fsp.setCustomParam("envId", clusterId);
        fsp.setCloseCallBack(new CloseCallBack(plugin, "upgradeCloseCallback"));
        plugin.getView().showForm(fsp);
    }

    /** The cluster's upgrade lock, which a run holds. */
    static DLock upgradeLock(long clusterId) {
        return DLock.create(UPGRADE_LOCK + clusterId);
    }

    static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(CACHE_REGION);
    }

    static String dataKey(long envId) {
        return "upgrade-data-" + envId;
    }
}
