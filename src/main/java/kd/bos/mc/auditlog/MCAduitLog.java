package kd.bos.mc.auditlog;

import java.util.Date;
import java.util.Objects;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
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
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(AUDIT_ENTITY);
        log.set("bizobjnumber", entity.getDataEntityType().getName());
        log.set("opname", opName);
        log.set("modifybillid", String.valueOf(entity.getPkValue()));
        log.set("modifybillno", value(entity, entity.getDataEntityType().hasField("number") ? "number" : "name"));
        log.set("modifycontent_tag", content.toJSONString());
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
