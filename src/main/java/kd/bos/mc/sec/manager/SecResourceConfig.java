/*
 * Keeps one environment's security resource sync settings in a single row keyed by envid.
 * getConfigs only reads, and gives defaults when no row exists. setEnable and setSynced get the
 * row through loadOrNew, change it and save it, so the first write creates the row.
 */
package kd.bos.mc.sec.manager;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The settings of one environment's security resource synchronisation (mc_sec_resource_conf, a row per
 * environment).
 */
public class SecResourceConfig {
    private static final String ENTITY = "mc_sec_resource_conf";
    private final long envId;

    public SecResourceConfig(long envId) {
        this.envId = envId;
    }

    /**
     * lastupdatetime (ms of the last sync, "" before the first), enable ("true"/"false") and base_url.
     */
    public Map<String, String> getConfigs() {
        DynamicObject row = load();
        Map<String, String> configs = new HashMap<>();
        configs.put("lastupdatetime", row == null ? "" : row.getString("lastupdatetime"));
        // With no row this gives "false", since the && stops before getBoolean would be called on
        // null.
        configs.put("enable", String.valueOf(row != null && row.getBoolean("enable")));
        configs.put("base_url", row == null ? "" : row.getString("base_url"));
        return configs;
    }

    public void setEnable(boolean enable) {
        DynamicObject row = loadOrNew();
        row.set("enable", enable);
        SaveServiceHelper.save(new DynamicObject[] {row});
    }

    /**
     * Records a finished synchronisation: its time and the url of the files.
     */
    public void setSynced(long time, String baseUrl) {
        DynamicObject row = loadOrNew();
        // The time is stored as text, so 1500 becomes "1500", which getConfigs returns unchanged.
        row.set("lastupdatetime", String.valueOf(time));
        row.set("base_url", baseUrl);
        SaveServiceHelper.save(new DynamicObject[] {row});
    }

    private DynamicObject load() {
        // The filter is on envid alone; a null result means no row yet, which getConfigs and
        // loadOrNew both handle.
        return BusinessDataServiceHelper.loadSingle(ENTITY, "envid,enable,lastupdatetime,base_url",
            new QFilter[] {new QFilter("envid", "=", envId)});
    }

    private DynamicObject loadOrNew() {
        DynamicObject row = load();
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            // Only a new row gets envid, so a later load finds it through the same filter.
            row.set("envid", envId);
        }
        return row;
    }
}
