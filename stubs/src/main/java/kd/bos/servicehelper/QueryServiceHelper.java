// Stand-in for the host platform's query service over the host's ORM.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    /**
     * selectFields is ignored, so each row is a whole data entity with every field, unlike the
     * platform, whose query rows hold only the selected fields.
     */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return new DynamicObjectCollection(BusinessDataServiceHelper.type(entityName),
            Arrays.asList(BusinessDataServiceHelper.load(entityName, selectFields, filters)));
    }

    /** The rows in the order given as "field [asc|desc], ...". */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
        String orderBy) {
        List<DynamicObject> rows = Arrays.asList(BusinessDataServiceHelper.load(entityName, selectFields, filters));
        Comparator<DynamicObject> order = (a, b) -> 0;
        for (String part : orderBy == null ? new String[0] : orderBy.trim().split("\\s*,\\s*")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            Comparator<DynamicObject> field = Comparator.comparing(o -> (Comparable) o.get(words[0]),
                Comparator.nullsFirst(Comparator.naturalOrder()));
            order = order.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? field.reversed() : field);
        }
        rows.sort(order);
        return new DynamicObjectCollection(BusinessDataServiceHelper.type(entityName), rows);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName) != null;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, "id", filters).length > 0;
    }
}
