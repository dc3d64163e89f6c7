/*
 * Writes audit and operation logs around the save operation of multidimensional database records.
 * Before the transaction it passes the entities and the listed fields to the audit log, and after
 * a successful save it logs a success message with the record number.
 */
package kd.bos.mc.resource;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.mc.auditlog.MCAduitLog;
import kd.bos.mc.utils.Tools;

public class OlapSavePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 保存操作的日志
        if (e.getOperationKey().equals("save")) {
            // Runs before the transaction for every save, whether or not the save later succeeds.
            MCAduitLog.saveOp(e.getDataEntities(), new String[]{"name", "number", "ip", "port", "username", "password", "describe"});
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // 保存操作的日志
        if (e.getOperationKey().equals("save") && this.getOperationResult().isSuccess()) {
            List<ExtendedDataEntity> selectedRows = e.getSelectedRows();
            // Only the first selected row's number is logged, even when several rows are saved.
            ExtendedDataEntity selectedRow = selectedRows.get(0);
            String number = (String) selectedRow.getValue("number");
            Tools.addLog("mc_olap_entity", ResManager.loadKDString("保存", "OlapSavePlugin_3", "bos-mc-formplugin"), String.format(ResManager.loadKDString("多维数据库[%s]保存成功。", "OlapSavePlugin_4", "bos-mc-formplugin"), number));
        }
    }

}
