/*
 * When a save transaction begins, passes the saved ES log records to MCAduitLog.saveOp with the
 * fields to audit; other operation keys do nothing.
 */
package kd.bos.mc.resource;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.mc.auditlog.MCAduitLog;

public class ESSavePlugin extends AbstractOperationServicePlugIn {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        switch (e.getOperationKey()) {
            case "save":
                MCAduitLog.saveOp(e.getDataEntities(), new String[]{"number", "schema", "urls",
                        "username", "password", "indextep", "createstrategy"});
                break;
            default:
                break;
        }
    }
}
