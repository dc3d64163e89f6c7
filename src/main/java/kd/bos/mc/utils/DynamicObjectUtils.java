package kd.bos.mc.utils;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DynamicObjectUtils {

    /**
     * The key of a data entity as a number, 0 when there is none.
     */
    public static long getPkValue(DynamicObject obj) {
        return obj == null || obj.getPkValue() == null ? 0L : Long.parseLong(obj.getPkValue().toString());
    }

    /**
     * The key of the data entity a reference field holds, 0 when it holds none.
     */
    public static long getPkValue(DynamicObject obj, String refField) {
        return getPkValue(obj.getDynamicObject(refField));
    }

    /**
     * Copies the values of src into tar, entries row by row, except the ignored fields; extra values are set last.
     */
    public static void copy(DynamicObject src, DynamicObject tar, Set<String> ignore, Map<String, ?> extra) {
        src.getDataEntityType().getFields().keySet().stream().filter(f -> !ignore.contains(f))
            .forEach(f -> tar.set(f, src.get(f)));
        src.getDataEntityType().getEntries().keySet().stream().filter(e -> !ignore.contains(e)).forEach(e -> {
            DynamicObjectCollection target = tar.getDynamicObjectCollection(e);
            target.clear();
            for (DynamicObject row : src.getDynamicObjectCollection(e)) {
                DynamicObject copy = target.addNew();
                copy(row, copy, ignore, Map.of());
            }
        });
        extra.forEach(tar::set);
    }

    /**
     * Copies the rows of an entity with the given ids into its history entity, keeping their ids.
     */
    public static void archive(List<Long> ids, String fromEntity, String historyEntity) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(fromEntity, "",
            new QFilter[] {new QFilter("id", "in", ids)});
        DynamicObject[] history = new DynamicObject[rows.length];
        for (int i = 0; i < rows.length; i++) {
            history[i] = BusinessDataServiceHelper.newDynamicObject(historyEntity);
            copy(rows[i], history[i], Set.of(), Map.of());
        }
        SaveServiceHelper.save(history);
    }
}
