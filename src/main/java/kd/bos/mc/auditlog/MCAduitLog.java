package kd.bos.mc.auditlog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.mc.mode.AuditLogInfo;
import kd.bos.mc.mode.EntityModifyInfo;
import kd.bos.mc.utils.UserUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Audit trail of the monitored fields of saved and deleted data: one mc_audit_log entry per data entity, holding
 * the value of each field before and after, and the changed rows of its entries (modifycontent_tag, the JSON of an
 * {@link EntityModifyInfo}, which the audit detail page reads).
 */
public class MCAduitLog {
    private static final String AUDIT_ENTITY = "mc_audit_log";

    /**
     * Records a save, against the stored state of each entity; called inside the operation's transaction.
     */
    public static void saveOp(DynamicObject[] entities, String... fields) {
        for (DynamicObject entity : entities) {
            DynamicObject stored = stored(entity);
            record(entity, stored == null ? OpenrateTypeEnum.ADD.getCode() : OpenrateTypeEnum.MODIFY.getCode(), null,
                JSON.toJSONString(modifyInfo(entity, stored, entity, stored == null ? "+" : "", fields)));
        }
    }

    /**
     * Records a delete.
     */
    public static void delOp(DynamicObject[] entities, String... fields) {
        for (DynamicObject entity : entities) {
            record(entity, OpenrateTypeEnum.DEL.getCode(), null,
                JSON.toJSONString(modifyInfo(entity, entity, null, "-", fields)));
        }
    }

    /**
     * Records a save as {@link #saveOp} does, within the operation's transaction.
     */
    public static void saveOpBuffer(DynamicObject[] entities, String[] fields) {
        saveOp(entities, fields);
    }

    /**
     * Records a delete as {@link #delOp} does, within the caller's transaction.
     */
    public static void delOpBuffer(DynamicObject[] entities, String[] fields) {
        delOp(entities, fields);
    }

    /**
     * Records a save as {@link #saveOp} does, the record passed through the caller's hooks. Standalone is true where
     * the caller saves the entities itself, outside an operation, and false within an operation's transaction; the
     * host's one transaction keeps the record with the data either way.
     */
    public static void customOpBuffer(Log log, DynamicObject[] entities, boolean standalone, String... fields) {
        for (DynamicObject entity : entities) {
            DynamicObject stored = log.customCacheObject(stored(entity));
            EntityModifyInfo custom =
                log.customModifyInfo(modifyInfo(entity, stored, entity, stored == null ? "+" : "", fields));
            AuditLogInfo audit = new AuditLogInfo();
            audit.setOpname(stored == null ? OpenrateTypeEnum.ADD.getCode() : OpenrateTypeEnum.MODIFY.getCode());
            audit = log.customAuditLogInfo(audit);
            record(entity, audit, JSON.toJSONString(custom));
        }
    }

    /** Records are written as they are made, within the caller's transaction: none is held back to be flushed. */
    public static void flush() {
    }

    /**
     * What a save or delete changes in an entity, flagged "+" (added), "-" (deleted) or "" (changed): each monitored
     * field with its values before and after, and under the key of an entry with monitored fields ("entry.field") its
     * added, changed and removed rows with theirs.
     */
    private static EntityModifyInfo modifyInfo(DynamicObject entity, DynamicObject before, DynamicObject after,
        String flag, String[] fields) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity.getDataEntityType().getName());
        EntityModifyInfo info =
            new EntityModifyInfo(String.valueOf(entity.getPkValue()), flag, String.valueOf(billNo(entity)));
        Map<String, List<String>> entryFields = new LinkedHashMap<>();
        for (String field : fields) {
            int dot = field.indexOf('.');
            if (dot > 0) {
                entryFields.computeIfAbsent(field.substring(0, dot), e -> new ArrayList<>())
                    .add(field.substring(dot + 1));
            } else {
                info.put(field, change(type, field, before, after));
            }
        }
        entryFields.forEach((entry, keys) -> {
            LinkedList<EntityModifyInfo> rows = rowChanges(type, before, after, entry, keys);
            if (!rows.isEmpty()) {
                info.put(entry, rows);
            }
        });
        return info;
    }

    /** The changed rows of an entry: added ("+"), changed and removed ("-"), captioned "entry name.seq". */
    private static LinkedList<EntityModifyInfo> rowChanges(MainEntityType type, DynamicObject before,
        DynamicObject after, String entry, List<String> keys) {
        Map<Object, DynamicObject> olds = new LinkedHashMap<>();
        if (before != null) {
            before.getDynamicObjectCollection(entry).forEach(row -> olds.put(String.valueOf(row.getPkValue()), row));
        }
        String name = type.getAllEntities().get(entry).getDisplayName().getLocaleValue();
        LinkedList<EntityModifyInfo> rows = new LinkedList<>();
        for (DynamicObject row : after == null ? List.<DynamicObject>of() : after.getDynamicObjectCollection(entry)) {
            DynamicObject old = olds.remove(String.valueOf(row.getPkValue()));
            EntityModifyInfo info = rowInfo(type, name, row, old == null ? "+" : "", old, row, keys);
            if (old == null || keys.stream().anyMatch(key -> !Objects.equals(value(old, key), value(row, key)))) {
                rows.add(info);
            }
        }
        olds.values().forEach(old -> rows.add(rowInfo(type, name, old, "-", old, null, keys)));
        return rows;
    }

    private static EntityModifyInfo rowInfo(MainEntityType type, String name, DynamicObject row, String flag,
        DynamicObject before, DynamicObject after, List<String> keys) {
        EntityModifyInfo info =
            new EntityModifyInfo(String.valueOf(row.getPkValue()), flag, name + "." + row.get("seq"));
        keys.forEach(key -> info.put(key, change(type, key, before, after)));
        return info;
    }

    /** A field's display name ("c") and its values before ("o") and after ("n"). */
    private static JSONObject change(MainEntityType type, String field, DynamicObject before, DynamicObject after) {
        IDataEntityProperty property = type.findProperty(field);
        JSONObject change = new JSONObject();
        change.put("c", property == null || property.getDisplayName() == null ? field : property.getDisplayName().getLocaleValue());
        change.put("o", value(before, field));
        change.put("n", value(after, field));
        return change;
    }

    /** The stored state of an entity, or null for a new one. */
    private static DynamicObject stored(DynamicObject entity) {
        Object pk = entity.getPkValue();
        boolean isNew = pk == null || "0".equals(pk.toString());
        return isNew ? null : BusinessDataServiceHelper.loadSingle(pk, entity.getDataEntityType().getName());
    }

    private static Object billNo(DynamicObject entity) {
        return BizModifyDirtyManager.getBillNo(entity);
    }

    private static void record(DynamicObject entity, String opName, String description, String content) {
        AuditLogInfo audit = new AuditLogInfo();
        audit.setOpname(opName);
        audit.setModifycontent(description);
        record(entity, audit, content);
    }

    /** The record of the entity, or of the bill the hooks name in its place. */
    private static void record(DynamicObject entity, AuditLogInfo audit, String content) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(AUDIT_ENTITY);
        String entityName = entity.getDataEntityType().getName();
        boolean bill = audit.getBizobjnumber() != null;
        log.set("bizobjnumber", bill ? audit.getBizobjnumber() : entityName);
        log.set("bizobjname", bill ? audit.getBizobjname()
            : EntityMetadataCache.getDataEntityType(entityName).getDisplayName().getLocaleValue());
        log.set("opname", audit.getOpname());
        log.set("modifycontent", audit.getModifycontent());
        log.set("modifybillid", bill ? audit.getModifybillid() : String.valueOf(entity.getPkValue()));
        log.set("modifybillno", bill ? audit.getModifybillno() : billNo(entity));
        log.set("modifycontent_tag", content);
        log.set("userid", UserUtils.getUserId());
        log.set("opdate", new Date());
        SaveServiceHelper.save(new DynamicObject[] {log});
    }

    private static Object value(DynamicObject entity, String field) {
        if (entity == null) {
            return null;
        }
        Object value = entity.get(field);
        if (value instanceof LocaleString) {
            return value.toString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        if (value instanceof DynamicObjectCollection) {
            // a multi-select base-data field: the ids of the base data it holds
            return ((DynamicObjectCollection) value).stream().map(row -> value(row, "fbasedataid")).collect(Collectors.toList());
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
