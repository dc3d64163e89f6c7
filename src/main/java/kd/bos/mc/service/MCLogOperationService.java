package kd.bos.mc.service;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Reads the operation log of the management centre (mc_log_operation_list).
 */
public class MCLogOperationService {
    private static final String ENTITY = "mc_log_operation_list";
    private static final String DEFAULT_ORDER = "optime desc, id desc";

    /**
     * One page of the log rows that pass the filters, ordered by orderBy ("field [asc|desc], ..."), newest first
     * when it is empty.
     */
    @SuppressWarnings("unchecked")
    public static DynamicObjectCollection getAllMCLogOperation(List<QFilter> filters, String orderBy, int start,
        int limit) {
        Comparator<DynamicObject> order = null;
        for (String part : (StringUtils.isEmpty(orderBy) ? DEFAULT_ORDER : orderBy).split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> field = Comparator.comparing(o -> (Comparable<Object>) o.get(words[0]),
                Comparator.nullsFirst(Comparator.naturalOrder()));
            field = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? field.reversed() : field;
            order = order == null ? field : order.thenComparing(field);
        }
        List<DynamicObject> rows = Arrays.stream(load(filters.toArray(new QFilter[0]))).sorted(order)
            .skip(Math.max(start, 0)).limit(limit).toList();
        DynamicObjectCollection page = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(ENTITY), null);
        page.addAll(rows);
        return page;
    }

    /**
     * The number of log rows that pass the filters.
     */
    public static int count4Log(QFilter[] filters) {
        return load(filters).length;
    }

    /**
     * True when the log entity keeps the full operation texts (opnamee, opdescriptione) next to the short ones.
     */
    public static boolean isNewPlatform() {
        return EntityMetadataCache.getDataEntityType(ENTITY).hasField("opnamee");
    }

    private static DynamicObject[] load(QFilter[] filters) {
        return BusinessDataServiceHelper.load(ENTITY, "", filters);
    }
}
