/*
 * Lists whole upgrade packages and, when asked, separate warehouse patches as rows of one entry
 * grid, then on the OK button turns the first selected row into the parameters of the validation
 * form. The rows are filled once, when the form's data is created, from custom parameters of the
 * opening form. Each row keeps its path, its products and a prefix that later selects the patch
 * type. The click handler reads the same opening parameters again (envId, datacenters,
 * isRestartEnv) and passes them through unchanged.
 */
package kd.bos.mc.upgrade;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.common.entity.PatchType;
import kd.bos.mc.common.enums.UpgradeType;
import kd.bos.mc.upgrade.entity.UpgradeOption;
import kd.bos.mc.upgrade.flow.impl.UpgradePatchStep;

/**
 * 升级包选择插件: the upgrade packages handed in (versions) and, when there are any (existsSepPatch), the separate
 * patches of the patch warehouse, each row with the entry prefix of the upgrade wizard's patch tab that lists it. The
 * one picked goes on to the validation (mc_upgrade_validate) of a run on the data centres chosen (datacenters, ids
 * joined by ','), the cluster restarted or not (isRestartEnv), the other upgrade options at their defaults.
 */
public class UpdateChoicePlugin extends AbstractFormPlugin {

    private static final String ENTRY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the OK button is registered, so click handles that one control.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = getView().getFormShowParameter();
        List<JSONObject> versions = parameter.getCustomParam("versions");
        DynamicObjectCollection rows = getModel().getEntryEntity(ENTRY);
        // A missing versions parameter gives no whole-package rows rather than a failure.
        for (JSONObject patch : versions == null ? List.<JSONObject>of() : versions) {
            addRow(rows, patch, "whole_");
        }
        // The opener must pass existsSepPatch, because the value is unboxed directly and a missing
        // one throws.
        if ((Boolean) parameter.getCustomParam("existsSepPatch")) {
            // Only patches of a separate format version are listed; a type of ptcm becomes ptcm_
            // and then ptc_, and any other type t becomes t_.
            for (JSONObject patch : UpgradeUtil.patches(p -> PatchXmlUtil.isSepFormatVersion(p.get("formatver")), null)) {
                // merged exclusive patches (ptcm) are listed with the exclusive ones
                addRow(rows, patch, (patch.getString("type") + "_").replace("ptcm_", "ptc_"));
            }
        }
        // Refreshes the grid so that the rows added to the model show.
        getView().updateView(ENTRY);
    }

    private static void addRow(DynamicObjectCollection rows, JSONObject patch, String prefix) {
        DynamicObject row = rows.addNew();
        row.set("number", patch.getString("number"));
        row.set("name", patch.getString("name"));
        row.set("version", patch.getString("ver"));
        row.set("products", patch.getString("products"));
        row.set("path", patch.getString("path"));
        // Click later turns this prefix back into a patch type.
        row.set("prefix", prefix);
    }

    @Override
    public void click(EventObject e) {
        // Only the first selected row is used when several are picked.
        int[] picked = ((EntryGrid) getControl(ENTRY)).getSelectRows();
        if (picked.length == 0) {
            getView().showTipNotification(
                ResManager.loadKDString("请选择要升级的补丁包。", "UpdateChoicePlugin_0", "bos-mc-formplugin"));
            return;
        }
        DynamicObject row = getModel().getEntryEntity(ENTRY).get(picked[0]);
        PatchType patchType = UpgradePatchStep.getPatchType(row.getString("prefix"));
        // A type of code 0 carries no selected patch; any other code records the row as
        // number#__version, the same form as PatchInfo's records.
        if (patchType.getCode() != 0) {
            patchType.getSelectPatches().add(row.getString("number") + "#__" + row.getString("version"));
        }
        FormShowParameter parameter = getView().getFormShowParameter();
        boolean isRestartEnv = parameter.getCustomParam("isRestartEnv");
        Map<String, Object> executeSteps = new HashMap<>();
        // Every upgrade option starts at its default, and only cluster restart is then overridden
        // with 1 or 0 from isRestartEnv.
        UpgradeOption.OPTIONS.values().forEach(option -> executeSteps.put(option.getKey(), option.getDefValue()));
        executeSteps.put("mc.upgrade.clusterrestart", isRestartEnv ? "1" : "0");

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("mc_upgrade_validate");
        showParameter.setCustomParam("clusterId", parameter.getCustomParam("envId"));
        showParameter.setCustomParam("path", row.getString("path"));
        showParameter.setCustomParam("product", row.getString("products"));
        showParameter.setCustomParam("strDcId", parameter.getCustomParam("datacenters"));
        showParameter.setCustomParam("upgradeType", UpgradeType.GENERAL.getCode());
        showParameter.setCustomParam("executeSteps", executeSteps);
        showParameter.setCustomParam("patchType", JSON.toJSONString(patchType));
        showParameter.setCustomParam("restartEnv", isRestartEnv);
        // ALL's ordinal is 0, which UpgradeModel.getInstance maps back to ALL.
        showParameter.setCustomParam("upgradeMode", UpgradeModel.ALL.ordinal());
        getView().showForm(showParameter);
    }
}
