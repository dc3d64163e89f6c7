package kd.bos.mc.service;

import java.io.IOException;
import java.util.Date;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.upgrade.UpgradeVersionService;
import kd.bos.mc.upgrade.enums.SegmentStatusEnum;
import kd.bos.mc.upgrade.enums.UpgradeStatusEnum;
import kd.bos.mc.utils.MserviceApiUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * The upgrade runs of clusters. Each run is kept as an upgrade record (mc_upgrade_record, its id the run's updateId):
 * the cluster (envid), the kind of upgrade (type, UpgradeType's code), its result (an UpgradeStatusEnum name), start
 * and end time, the data centres it upgraded (ids joined by ','), the products it installed (a JSON array of
 * {number, version, oldversions, isv, formatver, type, region}, oldversions each data centre's before the run: {data
 * centre id: version}) and its status log.
 */
public class UpdateService {
    private static final String RECORD = "mc_upgrade_record";
    private static final int TIMEOUT = 5000;

    /**
     * The id of the cluster's running upgrade (updateId of its upgrade data), null when none runs.
     */
    public static String getCurrUpdateId(Long envId) {
        String data = UpgradeUtil.getUpgradeData(envId);
        if (StringUtils.isEmpty(data)) {
            return null;
        }
        JSONObject json = JSON.parseObject(data);
        return json.getString("updateId");
    }

    /**
     * The status log of a run: {process: percent, stat: UpgradeStatusEnum name, info: [{description, status
     * (SegmentStatusEnum name), processCode, processStartTime, consumingTime}], updateId}; null when there is no
     * such run or it has none.
     */
    public static JSONObject getStatusLog(Long updateId) {
        DynamicObject run = BusinessDataServiceHelper.loadSingle(updateId, RECORD);
        return run == null || StringUtils.isEmpty(run.getString("statuslog")) ? null
            : JSON.parseObject(run.getString("statuslog"));
    }

    /**
     * Where a data centre stands in a segment of a run: {status (a segment state's name), elapsedTime (ms, from its
     * start to its finish or, still running, to now)}, as the segment's "dc_info" ({dcId: {status, startTime,
     * finishTime}}) gives it; null when the run, the segment or the data centre's part of it is not there (yet).
     */
    public static JSONObject getDataCenterStatus(long updateId, long dcId, String processCode) {
        JSONObject statusLog = getStatusLog(updateId);
        JSONArray segments = statusLog == null ? null : statusLog.getJSONArray("info");
        if (segments == null) {
            return null;
        }
        for (Object item : segments) {
            JSONObject segment = (JSONObject) item;
            JSONObject dcInfo = segment.getJSONObject("dc_info");
            if (!segment.getString("processCode").equals(processCode) || dcInfo == null
                || dcInfo.getJSONObject(String.valueOf(dcId)) == null) {
                continue;
            }
            JSONObject dc = dcInfo.getJSONObject(String.valueOf(dcId));
            JSONObject status = new JSONObject();
            status.put("status", dc.getString("status"));
            long start = dc.getLongValue("startTime");
            long end = dc.containsKey("finishTime") ? dc.getLongValue("finishTime") : System.currentTimeMillis();
            status.put("elapsedTime", start == 0 ? 0L : end - start);
            return status;
        }
        return null;
    }

    /**
     * Runs a run again: its products are installed again on its data centres through the cluster's services, its
     * data-centre segment and status log written as the run writes them. Throws KDException when the services refuse,
     * IOException when they cannot be reached.
     */
    public static void restart(long updateId) throws IOException {
        install(updateId, false);
    }

    /**
     * Rolls a run back: each of its data centres gets the versions it had before it (a product it brought is taken
     * away), its data-centre segment and status log written as the run writes them.
     */
    public static void rollback(long updateId) throws IOException {
        install(updateId, true);
    }

    private static void install(long updateId, boolean rollback) throws IOException {
        DynamicObject run = BusinessDataServiceHelper.loadSingle(updateId, RECORD);
        String url = EnvironmentService.getMserviceUrl(run.getLong("envid"));
        long begin = System.currentTimeMillis();
        JSONArray runProducts = JSON.parseArray(run.getString("products"));
        JSONObject dcInfo = new JSONObject();
        for (Long dcId : CommonUtils.getIds(run.getString("datacenters"))) {
            JSONArray products = new JSONArray();
            for (Object item : runProducts) {
                JSONObject product = ((JSONObject) item).clone();
                product.put("version", rollback ? product.getJSONObject("oldversions").getString(String.valueOf(dcId))
                    : product.getString("version"));
                products.add(product);
            }
            JSONObject body = new JSONObject();
            body.put("updateId", updateId);
            body.put("products", products);
            JSONObject status = new JSONObject();
            status.put("startTime", System.currentTimeMillis());
            MserviceApiUtil.post(url, "/mc/upgrade", MserviceApiUtil.getAccessToken(url, dcId, TIMEOUT), body, TIMEOUT);
            UpgradeVersionService.saveCurrentVersions(dcId, products);
            status.put("status", SegmentStatusEnum.SUCCESS.name());
            status.put("finishTime", System.currentTimeMillis());
            dcInfo.put(String.valueOf(dcId), status);
        }
        String result = (rollback ? UpgradeStatusEnum.ROLLBACK : UpgradeStatusEnum.SUCCESS).name();
        JSONObject statusLog = JSON.parseObject(run.getString("statuslog"));
        long end = System.currentTimeMillis();
        if (statusLog != null) {
            for (Object item : statusLog.getJSONArray("info")) {
                JSONObject segment = (JSONObject) item;
                if (UpgradeUtil.isDatacenterUpgradeSegment(segment.getString("processCode"))) {
                    segment.put("status", SegmentStatusEnum.SUCCESS.name());
                    segment.put("processStartTime", begin);
                    segment.put("startTime", begin);
                    segment.put("finishTime", end);
                    segment.put("consumingTime", end - begin);
                    segment.put("dc_info", dcInfo);
                }
            }
            statusLog.put("process", 100);
            statusLog.put("stat", result);
            run.set("statuslog", statusLog.toJSONString());
        }
        run.set("result", result);
        run.set("endtime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {run});
    }
}
