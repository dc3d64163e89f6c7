package kd.bos.mc.upgrade;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.common.utils.ObjectUtil;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.enums.SegmentStatusEnum;
import kd.bos.mc.upgrade.enums.UpgradeStatusEnum;
import kd.bos.mc.version.VersionRecordService;
import kd.bos.mc.xml.pkg.Kdpkgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * Starts the upgrade runs of clusters. A run holds the cluster's upgrade lock, is kept as an upgrade record
 * (mc_upgrade_record, see UpdateService) and goes through its segments in the background (UpgradeRun): the app store
 * and the static resources when the options upgrade them, the restart of the cluster's services when it is
 * restarted, and the data centres when they are upgraded.
 */
public class FlowControl {
    private static final FlowControl FLOW_CONTROL = new FlowControl();

    public static FlowControl getFlowControl() {
        return FLOW_CONTROL;
    }

    /**
     * Starts a run; its status log: {updateId, stat, process, envNum, envName, dcIds, info: [segment]}, each segment
     * {processCode, description, status (SegmentStatusEnum name), steps: {seq: {seq, name, costTime, state}}, dc_info:
     * {data centre id: {status}}}, all of them there from the start, as the run's detail reads them.
     * Throws UpdateException when the cluster is being upgraded.
     */
    public JSONObject defaultUpgrade(UpgradeParam param) {
        long envId = param.getEnvId();
        DLock lock = UpgradeUtil.upgradeLock(envId);
        if (!lock.tryLock()) {
            throw new UpdateException(ResManager.loadKDString("集群正在升级中，请稍后再试。", "FlowControl_0",
                "bos-mc-formplugin"));
        }
        try {
            List<Long> dcIds = CommonUtils.getIds(param.getDcIds());
            List<String> paths = param.getPatchInfo() != null ? param.getPatchInfo().getPaths()
                : List.of(param.getPath());
            JSONArray products = products(paths, dcIds);
            Map<String, Object> options = param.getExecuteSteps();
            JSONArray info = new JSONArray();
            if (ObjectUtil.parseBoolean(options.get("mc.upgrade.appstore"))) {
                info.add(segment(ProcessCode.APPSTORE_UPDATE, null, products));
            }
            if (ObjectUtil.parseBoolean(options.get("mc.upgrade.staticresource"))) {
                info.add(segment(ProcessCode.STATIC_RESOURCE_UPDATE, null, products));
            }
            if (param.isRestartEnv()) {
                info.add(segment(ProcessCode.TIPS_RESTART, null, new JSONArray()));
            }
            if (ObjectUtil.parseBoolean(options.get("mc.upgrade.datacenter"))) {
                info.add(segment(ProcessCode.DATACNETER_UPDATE, dcIds, new JSONArray()));
            }
            DynamicObject run = BusinessDataServiceHelper.newDynamicObject("mc_upgrade_record");
            run.set("envid", envId);
            run.set("type", param.getUpgradeType());
            run.set("result", UpgradeStatusEnum.RUNNING.name());
            run.set("starttime", new Date());
            run.set("datacenters", param.getDcIds());
            run.set("products", products.toJSONString());
            SaveServiceHelper.save(new DynamicObject[] {run});
            JSONObject statusLog = new JSONObject();
            statusLog.put("updateId", run.getLong("id"));
            statusLog.put("stat", UpgradeStatusEnum.RUNNING.name());
            statusLog.put("process", 0);
            statusLog.put("envNum", EnvironmentService.getEnvNumber(envId));
            statusLog.put("envName", EnvironmentService.getEnvName(envId));
            statusLog.put("dcIds", dcIds.stream().map(String::valueOf).toArray());
            statusLog.put("info", info);
            run.set("statuslog", statusLog.toJSONString());
            SaveServiceHelper.save(new DynamicObject[] {run});
            JSONObject data = new JSONObject();
            data.put("stat", UpgradeStatusEnum.RUNNING.name());
            data.put("updateId", run.getLong("id"));
            UpgradeUtil.cache().put(UpgradeUtil.dataKey(envId), data.toJSONString());
            ThreadPools.executeOnceIncludeRequestContext("upgrade_" + envId,
                new UpgradeRun(lock, envId, run.getLong("id"), products, param.getUpgradeModel(), options));
            return statusLog;
        } catch (RuntimeException e) {
            lock.unlock();
            throw e;
        }
    }

    /** A segment not run yet: a step per product it installs, a state per data centre it upgrades. */
    private static JSONObject segment(ProcessCode code, List<Long> dcIds, JSONArray products) {
        JSONObject segment = new JSONObject();
        segment.put("processCode", code.getProcessCode());
        segment.put("description", code.getDescription());
        segment.put("status", SegmentStatusEnum.NON_EXECUTION.name());
        JSONObject steps = new JSONObject();
        for (int i = 0; i < products.size(); i++) {
            JSONObject step = new JSONObject();
            step.put("seq", i + 1);
            step.put("name", products.getJSONObject(i).getString("number") + " V"
                + products.getJSONObject(i).getString("version"));
            step.put("costTime", 0L);
            step.put("state", SegmentStatusEnum.NON_EXECUTION.name());
            steps.put(String.valueOf(i + 1), step);
        }
        segment.put("steps", steps);
        JSONObject dcInfo = new JSONObject();
        if (dcIds != null) {
            for (Long dc : dcIds) {
                JSONObject status = new JSONObject();
                status.put("status", SegmentStatusEnum.NON_EXECUTION.name());
                dcInfo.put(String.valueOf(dc), status);
            }
        }
        segment.put("dc_info", dcInfo);
        return segment;
    }

    /**
     * The products the patches bring: {number, version, oldversions ({data centre id: its version}, none for a data
     * centre without the product), isv, formatver, type, region, files (the names of the product's files in the
     * patch)}.
     */
    private static JSONArray products(List<String> paths, List<Long> dcIds) {
        JSONArray products = new JSONArray();
        for (String path : paths) {
            Kdpkgs kdpkgs = PatchXmlUtil.getKdpkgs(path);
            Set<String> numbers = new LinkedHashSet<>();
            kdpkgs.getProducts().forEach(p -> numbers.add(p.getNumber()));
            Map<String, Map<String, String>> old = VersionRecordService.loadCurrentVersions(dcIds, numbers);
            for (Kdpkgs.Product p : kdpkgs.getProducts()) {
                JSONObject product = new JSONObject();
                product.put("number", p.getNumber());
                product.put("version", p.getVersion());
                JSONObject oldVersions = new JSONObject();
                old.forEach((dc, versions) -> oldVersions.put(dc, versions.get(p.getNumber())));
                product.put("oldversions", oldVersions);
                product.put("isv", kdpkgs.getIsv());
                product.put("formatver", kdpkgs.getFormatver());
                product.put("type", kdpkgs.getType());
                String[] files = new File(new File(PatchWarehouse.folder(), path), p.getNumber()).list();
                product.put("files", files == null ? new ArrayList<>() : List.of(files));
                products.add(product);
            }
        }
        return products;
    }
}
