package kd.bos.mc.auditlog;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.mc.mode.AuditLogInfo;
import kd.bos.mc.mode.EntityModifyInfo;
import kd.bos.mc.utils.UserUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Audit trail of the monitored fields of saved and deleted data: one mc_audit_log entry per data entity, holding
 * the value of each field before and after.
 */
public class MCAduitLog {
    private static final String AUDIT_ENTITY = "mc_audit_log";

    /**
     * Records a save, against the stored state of each entity; called inside the operation's transaction.
     */
    public static void saveOp(DynamicObject[] entities, String... fields) {
        for (DynamicObject entity : entities) {
            Object pk = entity.getPkValue();
            String entityName = entity.getDataEntityType().getName();
            DynamicObject stored = isNew(pk) ? null : BusinessDataServiceHelper.loadSingle(pk, entityName);
            write(entity, stored == null ? "ADD" : "MODIFY", stored, entity, fields);
        }
    }

    /**
     * Records a delete.
     */
    public static void delOp(DynamicObject[] entities, String... fields) {
        for (DynamicObject entity : entities) {
            write(entity, "DEL", entity, null, fields);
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
     * Records a save as {@link #saveOp} does, with the changes of the monitored fields, those of an entry named
     * "entry.field" row by row, and the record passed through the caller's hooks. Standalone is true where the caller
     * saves the entities itself, outside an operation, and false within an operation's transaction; the host's one
     * transaction keeps the record with the data either way.
     */
    public static void customOpBuffer(Log log, DynamicObject[] entities, boolean standalone, String... fields) {
        Map<String, List<String>> entryFields = new LinkedHashMap<>();
        List<String> headerFields = new ArrayList<>();
        for (String field : fields) {
            int dot = field.indexOf('.');
            if (dot > 0) {
                entryFields.computeIfAbsent(field.substring(0, dot), e -> new ArrayList<>()).add(field.substring(dot + 1));
            } else {
                headerFields.add(field);
            }
        }
        for (DynamicObject entity : entities) {
            Object pk = entity.getPkValue();
            DynamicObject stored = isNew(pk) ? null : BusinessDataServiceHelper.loadSingle(pk, entity.getDataEntityType().getName());
            EntityModifyInfo info = new EntityModifyInfo(String.valueOf(pk), stored == null ? "+" : "",
                String.valueOf(value(entity, "number")));
            info.put("changes", changes(stored, entity, headerFields));
            entryFields.forEach((entry, keys) -> {
                LinkedList<EntityModifyInfo> rows = rowChanges(stored, entity, entry, keys);
                if (!rows.isEmpty()) {
                    info.put(entry, rows);
                }
            });
            EntityModifyInfo custom = log.customModifyInfo(info);
            AuditLogInfo audit = new AuditLogInfo();
            audit.setOpname(stored == null ? OpenrateTypeEnum.ADD.getCode() : OpenrateTypeEnum.MODIFY.getCode());
            audit = log.customAuditLogInfo(audit);
            record(entity, audit, JSON.toJSONString(custom));
        }
    }

    /** The changed rows of an entry: added ("+"), changed ("") and removed ("-"), captioned "entry#seq". */
    private static LinkedList<EntityModifyInfo> rowChanges(DynamicObject stored, DynamicObject entity, String entry,
        List<String> keys) {
        Map<Object, DynamicObject> before = new LinkedHashMap<>();
        if (stored != null) {
            stored.getDynamicObjectCollection(entry).forEach(row -> before.put(String.valueOf(row.getPkValue()), row));
        }
        LinkedList<EntityModifyInfo> rows = new LinkedList<>();
        for (DynamicObject row : entity.getDynamicObjectCollection(entry)) {
            DynamicObject old = before.remove(String.valueOf(row.getPkValue()));
            List<JSONObject> changes = changes(old, row, keys);
            if (!changes.isEmpty()) {
                rows.add(rowInfo(row, old == null ? "+" : "", entry, changes));
            }
        }
        before.values().forEach(old -> rows.add(rowInfo(old, "-", entry, changes(old, null, keys))));
        return rows;
    }

    private static EntityModifyInfo rowInfo(DynamicObject row, String flag, String entry, List<JSONObject> changes) {
        EntityModifyInfo info = new EntityModifyInfo(String.valueOf(row.getPkValue()), flag, entry + "#" + row.get("seq"));
        info.put("changes", changes);
        return info;
    }

    /** The fields whose values differ, with their values before and after. */
    private static List<JSONObject> changes(DynamicObject before, DynamicObject after, List<String> keys) {
        List<JSONObject> changes = new ArrayList<>();
        for (String key : keys) {
            Object bv = value(before, key);
            Object av = value(after, key);
            if (!Objects.equals(bv, av)) {
                JSONObject change = new JSONObject();
                change.put("key", key);
                change.put("bv", bv);
                change.put("av", av);
                changes.add(change);
            }
        }
        return changes;
    }

    private static boolean isNew(Object pk) {
        return pk == null || "0".equals(pk.toString());
    }

    private static void write(DynamicObject entity, String opName, DynamicObject before, DynamicObject after,
        String[] fields) {
        JSONArray content = new JSONArray();
        for (String field : fields) {
            Object bv = value(before, field);
            Object av = value(after, field);
            JSONObject row = new JSONObject();
            row.put("key", field);
            row.put("bv", bv);
            row.put("av", av);
            row.put("status", Objects.equals(bv, av) ? "same" : "changed");
            content.add(row);
        }
        AuditLogInfo audit = new AuditLogInfo();
        audit.setOpname(opName);
        record(entity, audit, content.toJSONString());
    }

    /** The record of the entity, or of the bill the hooks name in its place. */
    private static void record(DynamicObject entity, AuditLogInfo audit, String content) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(AUDIT_ENTITY);
        boolean bill = audit.getBizobjnumber() != null;
        log.set("bizobjnumber", bill ? audit.getBizobjnumber() : entity.getDataEntityType().getName());
        log.set("bizobjname", audit.getBizobjname());
        log.set("opname", audit.getOpname());
        log.set("modifycontent", audit.getModifycontent());
        log.set("modifybillid", bill ? audit.getModifybillid() : String.valueOf(entity.getPkValue()));
        log.set("modifybillno", bill ? audit.getModifybillno()
            : value(entity, entity.getDataEntityType().hasField("number") ? "number" : "name"));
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
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
