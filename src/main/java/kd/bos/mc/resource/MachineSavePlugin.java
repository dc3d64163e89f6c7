/*
 * Writes audit and operation logs for machine records on the server side of an operation. Before
 * the transaction, save and delete pass the entities and a fixed field list (name, address, port,
 * login and key-file settings) to the audit log. After the transaction, a save writes one
 * operation log entry whose text either reports success or lists the failure messages.
 */
package kd.bos.mc.resource;

import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.mc.auditlog.MCAduitLog;
import kd.bos.mc.utils.Tools;

public class MachineSavePlugin extends AbstractOperationServicePlugIn {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        switch(e.getOperationKey()){
            case "save":
                MCAduitLog.saveOp(
                        e.getDataEntities(),
                        "name", "ip", "port", "loginuser", "loginpassword", "usekeyfile"
                );
                break;
            case "delete":
                MCAduitLog.delOp(
                        e.getDataEntities(),
                        "name", "ip", "port", "loginuser", "loginpassword", "usekeyfile"
                );
                break;
            default:
                break;
        }
    }

    /**
     * Runs after the transaction for every operation key but acts only on save; delete falls
     * through with nothing to log, and an empty entity array returns before any key is checked.
     */
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] entities = e.getDataEntities();
        if(entities.length == 0){
            return;
        }
        // Only the first entity's name goes into the message, so a save of several machines is
        // logged under the first one's name.
        String name = entities[0].getString("name");

        switch(e.getOperationKey()){
            case "save":
                OperationResult opResult = this.getOperationResult();
                boolean success = opResult.isSuccess();

                String msg = String.format(
                        ResManager.loadKDString("保存机器[%s]成功", "MachineSavePlugin_1", "bos-mc-formplugin", new Object[0]),
                        name
                );
                if(!success){
                    // Every error or validation message is joined with newlines, e.g. two messages
                    // become one string with a line break between them, and this is substituted as
                    // the second argument of the failure template.
                    String err = opResult.getAllErrorOrValidateInfo()
                            .stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));

                    msg = String.format(
                            ResManager.loadKDString("保存机器[%1$s]失败：%2$s", "MachineSavePlugin_2", "bos-mc-formplugin", new Object[0]),
                            name,
                            err
                    );
                }

                Tools.addLog(
                        "mc_machine_entity",
                        ResManager.loadKDString("保存机器", "MachineSavePlugin_3", "bos-mc-formplugin", new Object[0]),
                        msg
                );
                break;
            case "delete":
                break;
        }
    }

}
