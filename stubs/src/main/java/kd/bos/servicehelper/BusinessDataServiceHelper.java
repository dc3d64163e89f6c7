// Stand-in for the host platform's business data service: new, load and load-by-key over the host's ORM.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.FormMeta;
import kd.bos.runner.Store;

public class BusinessDataServiceHelper {
    public static DynamicObjectType type(String entityName) {
        DynamicObjectType type = FormMeta.require(entityName).getType();
        if (type == null) {
            throw new IllegalArgumentException(entityName + " is not an entity");
        }
        return type;
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(type(entityName));
    }

    /**
     * selectProperties is ignored and every field is loaded, unlike the platform, which fills only
     * the listed properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Store.loadAll(type(entityName)).stream().filter(o -> QFilter.testAll(filters, o))
            .toArray(DynamicObject[]::new);
    }

    /** A page of the rows (from start, at most limit) in the order given as "field [asc|desc], ...". */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
        int start, int limit) {
        List<DynamicObject> rows = QueryServiceHelper.query(entityName, selectProperties, filters, orderBy);
        return rows.subList(Math.min(start, rows.size()), Math.min(start + limit, rows.size()))
            .toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        if (pk == null) {
            return null;
        }
        return Store.loadAll(type(entityName)).stream()
            .filter(o -> Objects.equals(String.valueOf(o.getPkValue()), String.valueOf(pk))).findFirst().orElse(null);
    }

    /** The data entity of a key (the stand-in loads every field), or null. */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    /**
     * Reads the store on each call with no cache, where the platform may answer from its cache.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : load(entityName, "", filters)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] rows = load(entityName, selectProperties, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }
}
