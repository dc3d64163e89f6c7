package kd.bos.mc.upgrade.flow.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.mc.common.entity.PatchType;
import kd.bos.mc.upgrade.PatchWarehouse;
import kd.bos.mc.upgrade.PatchXmlUtil;
import kd.bos.mc.xml.pkg.Kdpkgs;

/**
 * The wizard's first step, the patch (mc_upgrade_patch): the patches chosen on its current tab, a whole upgrade
 * package or separate patches of one kind (on the exclusive tab, the ticked patches). Going on needs one chosen; it
 * keeps, for the steps after it, their paths (path) and products (product, a list of each one's numbers joined by
 * ','), the kind (patchType), the version of each product (productInfo: {number: {ver}}), the upgrade's type and
 * mode, and the jar files they bring (cusOptions, joined by ','), which the options offer as custom dependency
 * packages.
 */
public class UpgradePatchStep extends UpgradeStep {
    public static final String TAB = "step_patch";
    private static final Map<String, String> PREFIXES = Map.of("tab_v_patch", "v_", "tab_r_patch", "r_",
        "tab_eme_patch", "eme_", "tab_lang_patch", "lang_", "tab_cp_patch", "cp_", "tab_ptc_patch", "ptc_");
    private static final Map<String, Integer> CODES = Map.of("v_", 2, "r_", 7, "eme_", 3, "lang_", 4, "cp_", 5,
        "ptc_", 6);

    /** The prefix of the entry of a tab of mc_upgrade_patch: v_, r_, eme_, lang_, cp_, ptc_, whole_. */
    public static String getPatchPrefix(String tabKey) {
        return PREFIXES.getOrDefault(tabKey, "whole_");
    }

    /** The kind of the patches of an entry prefix: its code and root sign (the prefix without '_', none for whole_). */
    public static PatchType getPatchType(String prefix) {
        PatchType patchType = new PatchType(CODES.getOrDefault(prefix, 0));
        patchType.setRootSign(prefix.equals("whole_") ? "" : prefix.substring(0, prefix.length() - 1));
        return patchType;
    }

    @Override
    public String getCurrentTab() {
        return TAB;
    }

    @Override
    public String getNextTab() {
        return UpgradeOptionStep.TAB;
    }

    @Override
    public void next() {
        IFormView patchView = getView();
        String prefix = getPatchPrefix(((Tab) patchView.getControl("tab")).getCurrentTab());
        List<DynamicObject> chosen = chosen(patchView, prefix);
        if (chosen.isEmpty()) {
            wizard.showTipNotification(ResManager.loadKDString("请选择要升级的补丁包。", "UpgradePatchStep_0",
                "bos-mc-formplugin"));
            return;
        }
        PatchType patchType = getPatchType(prefix);
        List<String> paths = new ArrayList<>();
        List<String> products = new ArrayList<>();
        JSONObject productInfo = new JSONObject();
        Set<String> jars = new LinkedHashSet<>();
        for (DynamicObject row : chosen) {
            String path = row.getString(prefix + "path");
            paths.add(path);
            products.add(row.getString(prefix + "products"));
            Kdpkgs kdpkgs = PatchXmlUtil.getKdpkgs(path);
            if (patchType.getCode() != 0) {
                patchType.getSelectPatches().add(kdpkgs.getNumber() + "#__" + kdpkgs.getVersion());
            }
            for (Kdpkgs.Product product : kdpkgs.getProducts()) {
                JSONObject ver = new JSONObject();
                ver.put("ver", product.getVersion());
                productInfo.put(product.getNumber(), ver);
                String[] files = new File(new File(PatchWarehouse.folder(), path), product.getNumber()).list();
                Arrays.stream(files == null ? new String[0] : files).filter(f -> f.endsWith(".jar")).forEach(jars::add);
            }
        }
        IPageCache cache = cache();
        cache.put("path", JSON.toJSONString(paths));
        cache.put("product", JSON.toJSONString(products));
        cache.put("patchType", JSON.toJSONString(patchType));
        cache.put("productInfo", productInfo.toJSONString());
        cache.put("cusOptions", String.join(",", jars));
        Map<String, Object> params = wizard.getFormShowParameter().getCustomParams();
        cache.put("upgradeType", Objects.toString(params.get("upgradeType"), ""));
        cache.put("upgradeMode", Objects.toString(params.get("upgradeMode"), ""));
        activate(getNextTab());
    }

    /** The rows chosen: on the exclusive tab the ticked patches (not their parts), else the selected rows. */
    private static List<DynamicObject> chosen(IFormView patchView, String prefix) {
        DynamicObjectCollection rows = patchView.getModel().getEntryEntity(prefix + "entity");
        List<DynamicObject> chosen = new ArrayList<>();
        if ("ptc_".equals(prefix)) {
            rows.stream().filter(r -> r.getBoolean("ptc_select") && r.getLong("pid") == 0).forEach(chosen::add);
        } else {
            Arrays.stream(((EntryGrid) patchView.getControl(prefix + "entity")).getSelectRows())
                .forEach(i -> chosen.add(rows.get(i)));
        }
        return chosen;
    }
}
