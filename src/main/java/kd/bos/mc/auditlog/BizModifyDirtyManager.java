package kd.bos.mc.auditlog;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * What the audit records name a bill by.
 */
public class BizModifyDirtyManager {
    /**
     * The bill's number: its bill number (billno) where its entity has one, else its number, else its name.
     */
    public static String getBillNo(DynamicObject bill) {
        String field = bill.getDataEntityType().hasField("billno") ? "billno"
            : bill.getDataEntityType().hasField("number") ? "number" : "name";
        return Objects.toString(bill.get(field), "");
    }
}
