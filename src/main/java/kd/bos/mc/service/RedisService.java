package kd.bos.mc.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Redis services (mc_redis_entity).
 */
public class RedisService {
    private static final String ENTITY = "mc_redis_entity";

    /**
     * Whether no other Redis service has the name.
     */
    public static boolean uniqueName(long id, String name) {
        for (DynamicObject redis : BusinessDataServiceHelper.load(ENTITY, "id,name", null)) {
            if (redis.getLong("id") != id && name.equals(redis.getString("name"))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The stored password of a Redis service (as stored, possibly encrypted), or null when there is none.
     */
    public static String getPassword(long id) {
        DynamicObject redis = QueryServiceHelper.queryOne(ENTITY, "password", new QFilter[] {new QFilter("id", "=", id)});
        return redis == null ? null : redis.getString("password");
    }
}
