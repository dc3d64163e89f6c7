package kd.bos.mc.auditlog;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * What the audit records name a bill by.
 */
public class BizModifyDirtyManager {

    /**
     * The bill's number: its bill number (billno) where its entity has one, else its number.
     */
    public static String getBillNo(DynamicObject bill) {
        return bill.getString(bill.getDataEntityType().hasField("billno") ? "billno" : "number");
    }
}
