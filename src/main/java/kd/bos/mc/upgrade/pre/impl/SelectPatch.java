/*
 * Gates the patch step and undoes its choice when leaving backwards. Next needs a nonzero
 * patch_select_count, and previous clears the context's patch type, paths and products.
 */
package kd.bos.mc.upgrade.pre.impl;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.upgrade.pre.pojo.PreUpgradeContext;
import kd.bos.mc.upgrade.pre.pojo.PreUpgradeResult;

/**
 * The patch step: going on needs at least one patch chosen (patch_select_count); going back forgets the choice.
 */
public class SelectPatch extends AbstractPreUpgrade {

    public SelectPatch(PreUpgradeContext context) {
        super(context);
    }

    @Override
    public PreUpgradeResult validate(String op, Map<String, Object> conditions) {
        // The count is unboxed from the map, so it must be present as an Integer.
        if ("next".equals(op) && (int) conditions.get("patch_select_count") == 0) {
            return PreUpgradeResult.fail(ResManager.loadKDString("请选择升级包。", "SelectPatch_0", "bos-mc-formplugin"));
        }
        return PreUpgradeResult.success();
    }

    @Override
    public void execute(String op) {
        if ("previous".equals(op)) {
            context.setPatchType(null);
            // These are fresh empty lists, not null, so later readers such as the estimate job's
            // params see no paths.
            context.setPaths(new ArrayList<>());
            context.setProducts(new ArrayList<>());
        }
    }
}
