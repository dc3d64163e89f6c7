package kd.bos.mc.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Key/value self-configuration of the management centre (mc_selfconf_entity).
 */
public class SelfConfService {
    private static final String ENTITY = "mc_selfconf_entity";

    /**
     * The value stored for the key, or null when none is.
     */
    public static String getMCSelfConf(String key) {
        DynamicObject[] rows = load(key);
        return rows.length == 0 ? null : rows[0].getString("value");
    }

    /**
     * Stores the value of the key, in its first row or a new one.
     */
    public static void setMCSelfConf(String key, String value) {
        DynamicObject[] rows = load(key);
        DynamicObject row = rows.length == 0 ? BusinessDataServiceHelper.newDynamicObject(ENTITY) : rows[0];
        row.set("key", key);
        row.set("value", value);
        SaveServiceHelper.save(new DynamicObject[] {row});
    }

    private static DynamicObject[] load(String key) {
        return BusinessDataServiceHelper.load(ENTITY, "key,value", new QFilter[] {new QFilter("key", "=", key)});
    }

    /**
     * The value stored for the key, as {key: value}.
     */
    public static com.alibaba.fastjson.JSONObject getMcSelfConf(String key) {
        com.alibaba.fastjson.JSONObject conf = new com.alibaba.fastjson.JSONObject();
        conf.put(key, getMCSelfConf(key));
        return conf;
    }
}
