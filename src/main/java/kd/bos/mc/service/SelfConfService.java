package kd.bos.mc.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Key/value self-configuration of the management centre (mc_selfconf_entity).
 */
public class SelfConfService {
    private static final String ENTITY = "mc_selfconf_entity";

    /**
     * The value stored for the key, or null when none is.
     */
    public static String getMCSelfConf(String key) {
        DynamicObject[] rows =
            BusinessDataServiceHelper.load(ENTITY, "key,value", new QFilter[] {new QFilter("key", "=", key)});
        return rows.length == 0 ? null : rows[0].getString("value");
    }
}
