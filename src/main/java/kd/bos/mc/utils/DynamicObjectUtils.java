package kd.bos.mc.utils;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicObjectUtils {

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
                DynamicObject copy = new DynamicObject(row.getDataEntityType());
                copy(row, copy, ignore, Map.of());
                target.add(copy);
            }
        });
        extra.forEach(tar::set);
    }
}
