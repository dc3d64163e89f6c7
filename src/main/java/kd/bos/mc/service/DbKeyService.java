package kd.bos.mc.service;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Shard keys (mc_dbkey_entity) and their route keys (routekey_entity).
 */
public class DbKeyService {
    private static final String ENTITY = "mc_dbkey_entity";

    /**
     * Whether another shard key than excludeId has the number.
     */
    public static boolean isExistNumber(String number, long excludeId) {
        return QueryServiceHelper.exists(ENTITY,
            new QFilter[] {new QFilter("number", "=", number), new QFilter("id", "!=", excludeId)});
    }

    /**
     * The shard key, or null.
     */
    public static DynamicObject getById(long id) {
        return BusinessDataServiceHelper.loadSingle(id, ENTITY);
    }

    /**
     * The shard key with the number, or null.
     */
    public static DynamicObject getByNumber(String number) {
        return BusinessDataServiceHelper.loadSingle(ENTITY, "id,number,name", new QFilter[] {new QFilter("number", "=", number)});
    }

    /**
     * The ids of the shard keys with these numbers, by number.
     */
    public static Map<String, Long> getNumberIdMap(Collection<?> numbers) {
        Map<String, Long> map = new HashMap<>();
        for (DynamicObject key : BusinessDataServiceHelper.load(ENTITY, "id,number",
            new QFilter[] {new QFilter("number", "in", numbers)})) {
            map.put(key.getString("number"), key.getLong("id"));
        }
        return map;
    }

    /**
     * The route keys of these shard keys.
     */
    public static DynamicObject[] getRouteKeys(Collection<Long> dbKeyIds) {
        return BusinessDataServiceHelper.load("routekey_entity", "", new QFilter[] {new QFilter("dbkey", "in", dbKeyIds)});
    }
}
