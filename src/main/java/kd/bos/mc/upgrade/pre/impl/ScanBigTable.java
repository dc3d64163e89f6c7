/*
 * Gates the scan step. Scanning needs a non-empty select_dc, going on or exporting needs
 * scan_status equal to STATUS_DONE, and previous always passes.
 */
package kd.bos.mc.upgrade.pre.impl;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.upgrade.pre.helper.PreUpgradeServiceHelper;
import kd.bos.mc.upgrade.pre.pojo.PreUpgradeContext;
import kd.bos.mc.upgrade.pre.pojo.PreUpgradeResult;

/**
 * The big-table scan step: a scan needs data centres chosen (select_dc); going on and exporting need a finished scan
 * (scan_status).
 */
public class ScanBigTable extends AbstractPreUpgrade {

    public ScanBigTable(PreUpgradeContext context) {
        super(context);
    }

    @Override
    public PreUpgradeResult validate(String op, Map<String, Object> conditions) {
        if ("scan".equals(op)) {
            // select_dc is cast to a Collection; an absent key and an empty collection both fail
            // with the same message.
            Collection<?> dataCenters = (Collection<?>) conditions.get("select_dc");
            return dataCenters == null || dataCenters.isEmpty() ? PreUpgradeResult.fail(ResManager.loadKDString(
                "请选择需要扫描的数据中心。", "ScanBigTable_0", "bos-mc-formplugin")) : PreUpgradeResult.success();
        }
        // A scan operation has already returned above, so this check only sees the other
        // operations.
        if (("next".equals(op) || "export".equals(op))
            && !PreUpgradeServiceHelper.STATUS_DONE.equals(conditions.get("scan_status"))) {
            return PreUpgradeResult.fail(ResManager.loadKDString("请先扫描大表。", "ScanBigTable_1", "bos-mc-formplugin"));
        }
        return PreUpgradeResult.success();
    }
}
