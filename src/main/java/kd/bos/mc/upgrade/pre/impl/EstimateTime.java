/*
 * Gates the estimate step. Scanning fails when the context holds no scan task or one with no big
 * tables, exporting fails until estimate_time_status equals STATUS_DONE, and every other operation
 * passes.
 */
package kd.bos.mc.upgrade.pre.impl;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.upgrade.pre.helper.PreUpgradeServiceHelper;
import kd.bos.mc.upgrade.pre.pojo.PreUpgradeContext;
import kd.bos.mc.upgrade.pre.pojo.PreUpgradeResult;

/**
 * The execution-time estimate step: an estimate needs big tables from the scan; exporting needs a finished estimate
 * (estimate_time_status).
 */
public class EstimateTime extends AbstractPreUpgrade {

    public EstimateTime(PreUpgradeContext context) {
        super(context);
    }

    @Override
    public PreUpgradeResult validate(String op, Map<String, Object> conditions) {
        // The null check comes first, so getScanResults is only read on a task that is present.
        if ("scan".equals(op) && (context.getScanTask() == null || context.getScanTask().getScanResults().isEmpty())) {
            return PreUpgradeResult.fail(ResManager.loadKDString("扫描未发现大表，无需预估执行时间。", "EstimateTime_0",
                "bos-mc-formplugin"));
        }
        // A missing status gives null, which the constant's equals rejects, so the export fails.
        if ("export".equals(op) && !PreUpgradeServiceHelper.STATUS_DONE.equals(conditions.get("estimate_time_status"))) {
            return PreUpgradeResult.fail(ResManager.loadKDString("请先预估执行时间。", "EstimateTime_1", "bos-mc-formplugin"));
        }
        return PreUpgradeResult.success();
    }
}
