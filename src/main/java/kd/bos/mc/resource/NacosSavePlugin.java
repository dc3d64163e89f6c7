/*
 * Before a Nacos record is saved or deleted inside the transaction, passes the entities and their
 * name, URL, credential, namespace and version fields to the audit log; other operation keys are
 * ignored.
 */
package kd.bos.mc.resource;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.mc.auditlog.MCAduitLog;

public class NacosSavePlugin extends AbstractOperationServicePlugIn {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        switch(e.getOperationKey()){
            case "save":
                MCAduitLog.saveOp(
                        e.getDataEntities(),
                        "name", "url", "username", "password", "namespace", "version"
                );
                break;
            case "delete":
                MCAduitLog.delOp(
                        e.getDataEntities(),
                        "name", "url", "username", "password", "namespace", "version"
                );
                break;
            default:
                break;
        }
    }
}
