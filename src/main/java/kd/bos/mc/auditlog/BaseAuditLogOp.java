/*
 * Records audit entries for save and delete: at the start of the transaction it reads the
 * comma-separated "monitorFields" option and passes the entities and field names to
 * MCAduitLog.saveOp or delOp.
 */
package kd.bos.mc.auditlog;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public class BaseAuditLogOp extends AbstractOperationServicePlugIn {


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String[] monitorFields;
        try {
            OperateOption option = getOption();
            monitorFields = option.getVariableValue("monitorFields").split(",");
        } catch (Exception ex) {
            // Any failure reading or splitting the option, such as a missing variable, falls back
            // to no fields.
            monitorFields = new String[0];
        }

        String key = e.getOperationKey();
        switch (key) {
            case "save":
                MCAduitLog.saveOp(e.getDataEntities(), monitorFields);
                break;
            case "delete":
                MCAduitLog.delOp(e.getDataEntities(), monitorFields);
                break;

        }
    }

}
