package kd.bos.mc.upgrade.flow.impl;

/**
 * The patch step of an upgrade (form mc_upgrade_patch).
 */
public class UpgradePatchStep {

    /**
     * The prefix of the entry and fields of the patches of a tab of mc_upgrade_patch: "tab_v_patch" gives "v_"
     * (v_entity, v_path, v_products), "tab_whole_patch" "whole_".
     */
    public static String getPatchPrefix(String tabKey) {
        return tabKey.substring("tab_".length(), tabKey.length() - "patch".length());
    }
}
