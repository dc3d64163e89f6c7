package kd.bos.mc.upgrade.pre.pojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.entity.PatchType;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.sql.tool.scanobject.BigTable;
import kd.bos.mc.upgrade.PatchInfo;
import kd.bos.mc.upgrade.pre.task.EstimateTimeTask;
import kd.bos.mc.upgrade.pre.task.ScanBigTableTask;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobFormInfo;

/**
 * What the steps of a cluster's pre-upgrade hand on to each other: the scan (its data centres and the big tables it
 * found), the patches chosen (their kind, paths in the patch warehouse and products) and the estimate.
 */
public class PreUpgradeContext {
    private final Long clusterId;
    private PatchInfo patchInfo;
    private PatchType patchType;
    private List<String> paths = new ArrayList<>();
    private List<String> products = new ArrayList<>();
    private PreUpgradeScanTask scanTask;
    private List<DataCenter> dataCenters = new ArrayList<>();
    private PreUpgradeEstimateTimeTask estimateTimeTask;

    public PreUpgradeContext(Long clusterId) {
        this.clusterId = clusterId;
    }

    public void setPatchInfo(PatchInfo patchInfo) {
        this.patchInfo = patchInfo;
    }

    public void setPatchType(PatchType patchType) {
        this.patchType = patchType;
    }

    public void setPaths(List<String> paths) {
        this.paths = paths;
    }

    public void setProducts(List<String> products) {
        this.products = products;
    }

    public PreUpgradeScanTask getScanTask() {
        return scanTask;
    }

    public void setScanTask(PreUpgradeScanTask scanTask) {
        this.scanTask = scanTask;
    }

    public void setDataCenters(List<DataCenter> dataCenters) {
        this.dataCenters = dataCenters;
    }

    public PreUpgradeEstimateTimeTask getEstimateTimeTask() {
        return estimateTimeTask;
    }

    public void setEstimateTimeTask(PreUpgradeEstimateTimeTask estimateTimeTask) {
        this.estimateTimeTask = estimateTimeTask;
    }

    /**
     * The job that scans the scan task's data centres for big tables and keeps what it finds.
     */
    public JobFormInfo getScanBigTableTaskInfo() {
        Map<String, Object> params = record(scanTask);
        params.put("dcIds", scanTask.getDcIds());
        return jobForm(ScanBigTableTask.class.getName(), "mc_scan_big_table_" + scanTask.getPkId(),
            ResManager.loadKDString("大表扫描", "PreUpgradeContext_0", "bos-mc-formplugin"), params);
    }

    /**
     * The job that estimates how long the chosen patches' scripts take on the big tables of the scan.
     */
    public JobFormInfo getEstimateTimeTaskInfo() {
        Map<String, Object> params = record(estimateTimeTask);
        List<JSONObject> tables = new ArrayList<>();
        for (BigTable table : scanTask == null ? new ArrayList<BigTable>() : scanTask.getScanResults()) {
            JSONObject row = new JSONObject();
            row.put("dc", table.getDataCenter() == null ? 0L : table.getDataCenter().getCenterId());
            row.put("tablename", table.getTableName());
            row.put("count", table.getRows());
            row.put("db", table.getDataBaseName());
            tables.add(row);
        }
        params.put("tables", tables);
        params.put("paths", paths);
        return jobForm(EstimateTimeTask.class.getName(), "mc_estimate_time_" + estimateTimeTask.getPkId(),
            ResManager.loadKDString("大表执行时间预估", "PreUpgradeContext_1", "bos-mc-formplugin"), params);
    }

    /** The parameters of a task's job: its record (pkId, billNo), clusterId, operatorId and date (ms). */
    private static Map<String, Object> record(PreUpgradeTask task) {
        Map<String, Object> params = new HashMap<>();
        params.put("pkId", task.getPkId());
        params.put("billNo", task.getBillNo());
        params.put("clusterId", task.getClusterId());
        params.put("operatorId", task.getOperatorId());
        params.put("date", task.getDate().getTime());
        return params;
    }

    private static JobFormInfo jobForm(String taskClass, String number, String caption, Map<String, Object> params) {
        JobInfo job = new JobInfo();
        job.setNumber(number);
        job.setName(caption);
        job.setJobType(JobType.BIZ);
        job.setTaskClassname(taskClass);
        job.setParams(params);
        JobFormInfo info = new JobFormInfo(job);
        info.setCaption(caption);
        return info;
    }
}
