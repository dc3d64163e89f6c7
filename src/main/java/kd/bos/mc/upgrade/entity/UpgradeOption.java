package kd.bos.mc.upgrade.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The options of a cluster's upgrade (mc_upgrade_option, its config_tag), by the field that shows each: the key an
 * upgrade run reads it by, and its default. cluster_restart "1" has the cluster's services restarted by hand during
 * the run, "0" not; dm_timeout is the minutes a data centre's upgrade may take.
 */
public class UpgradeOption {
    public static final Map<String, UpgradeOption> OPTIONS = new LinkedHashMap<>();

    static {
        OPTIONS.put("upgrade_appstore", new UpgradeOption("mc.upgrade.appstore", true));
        OPTIONS.put("upgrade_static_resource", new UpgradeOption("mc.upgrade.staticresource", true));
        OPTIONS.put("upgrade_datacenter", new UpgradeOption("mc.upgrade.datacenter", true));
        OPTIONS.put("upgrade_metadata", new UpgradeOption("mc.upgrade.metadata", true));
        OPTIONS.put("split_dc_upgrade", new UpgradeOption("mc.upgrade.splitdc", false));
        OPTIONS.put("jar_hotswap", new UpgradeOption("mc.upgrade.hotswap", false));
        OPTIONS.put("validate_before_upgrade", new UpgradeOption("mc.upgrade.validate", true));
        OPTIONS.put("dm_timeout", new UpgradeOption("mc.upgrade.dmtimeout", 60));
        OPTIONS.put("cluster_restart", new UpgradeOption("mc.upgrade.clusterrestart", "0"));
    }

    private final String key;
    private final Object defValue;

    private UpgradeOption(String key, Object defValue) {
        this.key = key;
        this.defValue = defValue;
    }

    public String getKey() {
        return key;
    }

    public Object getDefValue() {
        return defValue;
    }
}
