package kd.bos.mc.upgrade;

import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.common.utils.ObjectUtil;
import kd.bos.mc.marker.Marker;
import kd.bos.mc.marker.Markers;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.enums.SegmentStatusEnum;
import kd.bos.mc.upgrade.enums.UpgradeStatusEnum;
import kd.bos.mc.utils.MserviceApiUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.slf4j.Logger;

/**
 * An upgrade run in the background, segment by segment, its status log (statuslog of its upgrade record) written at
 * each change: a segment's state and start, finish and consuming time (ms), its steps ({seq: {seq, name, costTime,
 * state}}) and, for the data centres' segment, each data centre's state and times (dc_info); the run's percent
 * (process) and state (stat). The app store and static resources get the patch's products through the cluster's
 * services (POST /mc/upgrade/appstore, /mc/upgrade/static), and so does each data centre (POST /mc/upgrade, within
 * the dm_timeout option's minutes), its script log (mc_upgrade_dm_log) getting a row per product. The restart
 * segment holds the cluster's restart mark and waits until it is taken away (the user confirms the restart). The
 * versions installed are recorded; a segment that fails ends the run, and so does a stop asked for (unlock). In the
 * end the record has its result and end time, the upgrade data is dropped and the upgrade lock released.
 */
class UpgradeRun implements Runnable {
    private static final Logger LOG = LoggerBuilder.getLogger(UpgradeRun.class);
    private static final int TIMEOUT = 5000;
    private static final long WAIT_MILLIS = 200;

    private final DLock lock;
    private final long envId;
    private final long updateId;
    private final JSONArray products;
    private final UpgradeModel model;
    private final Map<String, Object> options;
    private JSONObject statusLog;

    UpgradeRun(DLock lock, long envId, long updateId, JSONArray products, UpgradeModel model,
        Map<String, Object> options) {
        this.lock = lock;
        this.envId = envId;
        this.updateId = updateId;
        this.products = products;
        this.model = model;
        this.options = options;
    }

    @Override
    public void run() {
        UpgradeStatusEnum result = UpgradeStatusEnum.FAILURE;
        try {
            statusLog = JSON.parseObject(record().getString("statuslog"));
            JSONArray info = statusLog.getJSONArray("info");
            boolean ok = true;
            for (int i = 0; i < info.size() && ok && !stopped(); i++) {
                JSONObject segment = info.getJSONObject(i);
                long start = System.currentTimeMillis();
                segment.put("status", SegmentStatusEnum.RUNNING.name());
                segment.put("processStartTime", start);
                segment.put("startTime", start);
                save(null);
                ok = execute(segment);
                segment.put("status", (ok ? SegmentStatusEnum.SUCCESS : SegmentStatusEnum.FAILURE).name());
                segment.put("finishTime", System.currentTimeMillis());
                segment.put("consumingTime", System.currentTimeMillis() - start);
                statusLog.put("process", ok ? (i + 1) * 100 / info.size() : statusLog.getIntValue("process"));
                save(null);
            }
            result = ok && !stopped() ? UpgradeStatusEnum.SUCCESS : UpgradeStatusEnum.FAILURE;
        } catch (RuntimeException e) {
            LOG.error("upgrade " + updateId + " failed", e);
        } finally {
            try {
                if (statusLog != null) {
                    statusLog.put("stat", result.name());
                    save(result);
                }
            } finally {
                new UpgradeStateSender(envId).endUpdate();
                lock.unlock();
            }
        }
    }

    private boolean execute(JSONObject segment) {
        String code = segment.getString("processCode");
        if (ProcessCode.APPSTORE_UPDATE.getProcessCode().equals(code)) {
            return cluster(segment, "/mc/upgrade/appstore", UpgradeVersionService.APPSTORE);
        } else if (ProcessCode.STATIC_RESOURCE_UPDATE.getProcessCode().equals(code)) {
            return cluster(segment, "/mc/upgrade/static", UpgradeVersionService.STATIC_RESOURCE);
        } else if (ProcessCode.TIPS_RESTART.getProcessCode().equals(code)) {
            return restart();
        }
        return dataCentres(segment);
    }

    /** The app store or static resources of the cluster, through the services of its first data centre. */
    private boolean cluster(JSONObject segment, String path, String target) {
        List<Long> dcIds = CommonUtils.getIds(record().getString("datacenters"));
        String url = EnvironmentService.getMserviceUrl(envId);
        JSONObject steps = segment.getJSONObject("steps");
        long start = System.currentTimeMillis();
        try {
            MserviceApiUtil.post(url, path, MserviceApiUtil.getAccessToken(url, dcIds.get(0), TIMEOUT), body(),
                TIMEOUT);
            UpgradeVersionService.saveClusterVersions(envId, target, products);
            steps(steps, start, SegmentStatusEnum.SUCCESS);
            return true;
        } catch (Exception e) {
            LOG.error("upgrade " + updateId + ": " + path + " failed", e);
            steps(steps, start, SegmentStatusEnum.FAILURE);
            return false;
        }
    }

    /** The steps (a product each) have ended so. */
    private static void steps(JSONObject steps, long start, SegmentStatusEnum state) {
        for (Object step : steps.values()) {
            ((JSONObject) step).put("costTime", System.currentTimeMillis() - start);
            ((JSONObject) step).put("state", state.name());
        }
    }

    /** Holds the restart mark and waits until the user's confirmation takes it away, or a stop is asked for. */
    private boolean restart() {
        Marker marker = Markers.restartMarker(envId);
        marker.acquire();
        while (marker.isHeld()) {
            if (stopped()) {
                marker.forceRelease();
                return false;
            }
            try {
                Thread.sleep(WAIT_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** Each data centre in turn; the segment fails when one does. */
    private boolean dataCentres(JSONObject segment) {
        String url = EnvironmentService.getMserviceUrl(envId);
        JSONObject dcInfo = segment.getJSONObject("dc_info");
        int timeout = ObjectUtil.parseInt(options.getOrDefault("mc.upgrade.dmtimeout", 1)) * 60000;
        boolean ok = true;
        for (String dc : dcInfo.keySet()) {
            long dcId = Long.parseLong(dc);
            JSONObject status = dcInfo.getJSONObject(dc);
            long start = System.currentTimeMillis();
            status.put("status", SegmentStatusEnum.RUNNING.name());
            status.put("startTime", start);
            save(null);
            String failure = null;
            try {
                MserviceApiUtil.post(url, "/mc/upgrade", MserviceApiUtil.getAccessToken(url, dcId, TIMEOUT), body(),
                    timeout);
                UpgradeVersionService.saveCurrentVersions(dcId, products);
            } catch (Exception e) {
                LOG.error("upgrade " + updateId + " of data centre " + dcId + " failed", e);
                failure = String.valueOf(e.getMessage());
                ok = false;
            }
            for (Object product : products) {
                scriptLog(dcId, (JSONObject) product, start, failure);
            }
            status.put("status", (failure == null ? SegmentStatusEnum.SUCCESS : SegmentStatusEnum.FAILURE).name());
            status.put("finishTime", System.currentTimeMillis());
            save(null);
        }
        return ok;
    }

    /** A row of the data centre's script log: the product applied, when, and whether it was (its failure). */
    private void scriptLog(long dcId, JSONObject product, long start, String failure) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("mc_upgrade_dm_log");
        row.set("excutenumber", updateId);
        row.set("datacenterid", dcId);
        row.set("processcode", ProcessCode.DATACNETER_UPDATE.getProcessCode());
        row.set("scriptname", product.getString("number") + " V" + product.getString("version"));
        row.set("starttime", new Date(start));
        row.set("finishtime", new Date());
        row.set("state", failure == null ? SegmentStatusEnum.SUCCESS.name() : SegmentStatusEnum.FAILURE.name());
        row.set("message", failure);
        SaveServiceHelper.save(new DynamicObject[] {row});
    }

    /** What the cluster's services are sent: the run, its model, the upgrade options and the products. */
    private JSONObject body() {
        JSONObject body = new JSONObject();
        body.put("updateId", updateId);
        body.put("model", model.name());
        body.put("options", options);
        body.put("products", products);
        return body;
    }

    /** Whether a stop of the run was asked for (UpgradeShutdownFactory). */
    private boolean stopped() {
        return UpgradeUtil.cache().get("shutdown-" + updateId) != null;
    }

    private DynamicObject record() {
        return BusinessDataServiceHelper.loadSingle(updateId, "mc_upgrade_record");
    }

    /** Writes the status log, with the run's result and end time when it has ended. */
    private synchronized void save(UpgradeStatusEnum result) {
        DynamicObject run = record();
        run.set("statuslog", statusLog.toJSONString());
        if (result != null) {
            run.set("result", result.name());
            run.set("endtime", new Date());
        }
        SaveServiceHelper.save(new DynamicObject[] {run});
    }
}
