package kd.bos.mc.service;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Vector databases (mc_vector_db_entity) and the tenants they are distributed to (multi-basedata tenants).
 */
public class VectorDbService {
    private static final String ENTITY = "mc_vector_db_entity";

    /**
     * Whether another vector database than excludeId has the number.
     */
    public static boolean exists(String number, long excludeId) {
        return QueryServiceHelper.exists(ENTITY,
            new QFilter[] {new QFilter("number", "=", number), new QFilter("id", "!=", excludeId)});
    }

    /**
     * The vector database with its tenants, or null.
     */
    public static DynamicObject get(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, ENTITY);
    }

    /**
     * The vector databases with these ids, with their tenants.
     */
    public static DynamicObject[] get4Save(List<Long> ids) {
        return BusinessDataServiceHelper.load(ENTITY, "", new QFilter[] {new QFilter("id", "in", ids)});
    }

    /**
     * The ids of the tenants distributed to the other vector databases.
     */
    public static List<Long> getOtherDistributedTenantIds(Long id) {
        DynamicObject[] others = BusinessDataServiceHelper.load(ENTITY, "id,tenants",
            new QFilter[] {new QFilter("id", "!=", id)});
        return Arrays.stream(others).flatMap(db -> db.getDynamicObjectCollection("tenants").stream())
            .map(row -> row.getDynamicObject("fbasedataid")).filter(Objects::nonNull)
            .map(tenant -> (Long) tenant.getPkValue()).collect(Collectors.toList());
    }
}
