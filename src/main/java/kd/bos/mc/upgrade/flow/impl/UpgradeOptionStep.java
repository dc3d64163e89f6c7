package kd.bos.mc.upgrade.flow.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.mc.upgrade.entity.UpgradeOption;

/**
 * The wizard's second step, the cluster's upgrade options (mc_upgrade_option). Going on needs a data centre chosen;
 * it saves the options and keeps, for the steps after it, the data centres (dcIds joined by ',', datacenters as a
 * JSON list), the options by their keys (upgradeOption), the parts to upgrade and the custom dependency packages
 * chosen. Without the validation option the validation step is skipped.
 */
public class UpgradeOptionStep extends UpgradeStep {
    public static final String TAB = "step_option";

    @Override
    public String getCurrentTab() {
        return TAB;
    }

    @Override
    public String getNextTab() {
        return option().getBoolean("validate_before_upgrade") ? UpgradeValidateStep.TAB : UpgradeExecuteStep.TAB;
    }

    @Override
    public void next() {
        DynamicObject option = option();
        List<Long> dcIds = option.getDynamicObjectCollection("datacenters").stream()
            .map(dc -> dc.getLong("fbasedataid_id")).collect(Collectors.toList());
        if (dcIds.isEmpty()) {
            wizard.showErrorNotification(ResManager.loadKDString("请选择数据中心。", "UpgradeOptionStep_0",
                "bos-mc-formplugin"));
            return;
        }
        getView().invokeOperation("save");
        Map<String, Object> options = new HashMap<>();
        UpgradeOption.OPTIONS.forEach((field, upgradeOption) -> options.put(upgradeOption.getKey(), option.get(field)));
        IPageCache cache = cache();
        cache.put("dcIds", dcIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
        cache.put("datacenters", JSON.toJSONString(dcIds));
        cache.put("upgradeOption", JSON.toJSONString(options));
        for (String part : new String[] {"upgrade_appstore", "upgrade_static_resource", "upgrade_datacenter"}) {
            cache.put(part, String.valueOf(option.getBoolean(part)));
        }
        cache.put("cus_options", option.getString("cus_options"));
        activate(getNextTab());
    }

    @Override
    public void previous() {
        activate(UpgradePatchStep.TAB);
    }

    private DynamicObject option() {
        return getView().getModel().getDataEntity(true);
    }
}
