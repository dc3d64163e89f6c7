package kd.bos.mc.upgrade.pre.helper;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.mc.upgrade.pre.pojo.PreUpgradeSteps;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The pre-upgrade's steps and records. Each scan (mc_scan_big_table) and estimate (mc_estimate_time) done is kept
 * with a record of the operation (mc_pre_record, operatetype "0" a scan, "1" an estimate) of the same id.
 */
public class PreUpgradeServiceHelper {
    /** The status of a scan or estimate that has been done. */
    public static final String STATUS_DONE = "1";

    /**
     * The steps in their order: the big-table scan, the patch choice and the execution-time estimate.
     */
    public static PreUpgradeSteps createPreUpgradeSteps() {
        PreUpgradeSteps steps = new PreUpgradeSteps();
        steps.addStep("step_scan");
        steps.addStep("step_patch");
        steps.addStep("step_estimate_time");
        return steps;
    }

    public static long genEstimateTimeTaskId() {
        return DB.genLongId("t_mc_estimate_time");
    }

    /**
     * A new scan or estimate done by a job (its parameters: pkId, billNo, clusterId, operatorId, date in ms), with
     * its record (operatetype); the caller fills in what it found and saves it.
     */
    public static DynamicObject newTask(String entity, Map<String, Object> params, String operateType) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("mc_pre_record");
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject(entity);
        for (DynamicObject obj : new DynamicObject[] {record, task}) {
            obj.set("id", params.get("pkId"));
            obj.set("billno", params.get("billNo"));
            obj.set("status", STATUS_DONE);
            obj.set("cluster", params.get("clusterId"));
            obj.set("operator", params.get("operatorId"));
            obj.set("operatetime", new Date(((Number) params.get("date")).longValue()));
        }
        record.set("operatetype", operateType);
        SaveServiceHelper.save(new DynamicObject[] {record});
        return task;
    }
}
