/*
 * Guards and logs deletion in a machine list. Guest users lose the new and delete toolbar buttons.
 * A delete is cancelled when any selected machine is reported as in use. Each row the delete
 * actually removed gets an operation log entry. The before and after handlers both react only to
 * Delete operations: the first reads the selected rows from the list control, and the second reads
 * the rows carried by the operation itself and checks them against the result's successful keys.
 */
package kd.bos.mc.resource;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mc.service.MachineService;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UserUtils;

public class MachineListPlugin extends AbstractListPlugin {
    private static final String BILL_LIST = "billlistap";

    @Override
    public void initialize() {
        super.initialize();

        if(UserUtils.isGuestUser()){
            this.getView().setVisible(Boolean.FALSE, "tblnew", "tbldel");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        if(!(source instanceof Delete)){
            return;
        }

        BillList bill = this.getControl(BILL_LIST);
        ListSelectedRowCollection list = bill.getSelectedRows();
        if(list.isEmpty()){
            return;
        }

        List<String> usedMachine = new ArrayList<>();
        for(ListSelectedRow selectedRow : list){
            // The primary key is cast to Long, so the list's keys must be Long values; the cast
            // throws on any other key type.
            if(MachineService.isMachineUsed((Long)selectedRow.getPrimaryKeyValue())){
                usedMachine.add(selectedRow.getName());
            }
        }

        if(!usedMachine.isEmpty()){
            // The whole name list is formatted into the message through ArrayList's toString, so
            // machines A and B appear as [A, B].
            this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("机器信息%s已被引用，无法删除。", "MachineListPlugin_0", "bos-mc-formplugin", new Object[0]), usedMachine)
            );
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        Object source = args.getSource();
        if(!(source instanceof Delete)){
            return;
        }

        Delete op = (Delete)source;
        OperationResult result = args.getOperationResult();
        if(result == null){
            return;
        }

        for(ListSelectedRow row : op.getListSelectedData()){
            // Rows whose key is missing from the successful ids are skipped, so a partly failed
            // batch logs only the machines that were really deleted.
            if(!result.getSuccessPkIds().contains(row.getPrimaryKeyValue())){
                continue;
            }
            String number = row.getNumber();

            Tools.addLog(
                    "mc_machine_entity",
                    ResManager.loadKDString("删除", "MachineListPlugin_1", "bos-mc-formplugin", new Object[0]),
                    String.format(ResManager.loadKDString("编码%s，删除成功", "MachineListPlugin_2", "bos-mc-formplugin", new Object[0]), number)
            );
        }
    }
}
