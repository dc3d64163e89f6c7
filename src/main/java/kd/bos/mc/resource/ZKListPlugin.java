/*
 * Guards deletion of ZooKeeper connection records. A delete is allowed only for a single selected
 * record that no enabled cluster (mc_environment_entity with enable "1") references. When the
 * delete toolbar button is clicked and those same conditions hold, clusters with enable "0" that
 * point at the record have that reference set to 0 and are saved. A successful delete is logged
 * using the name of the first selected row.
 */
package kd.bos.mc.resource;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ZKListPlugin extends AbstractListPlugin {
    private static final String TOOLBAR = "toolbarap";
    private static final String BTN_DEL = "tbldel";
    private static final String OP_DEL = "delete";

    @Override
    public void registerListener(EventObject e) {
        // Without this registration, itemClick would not receive the tbldel button.
        this.addItemClickListeners(TOOLBAR);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // 点击删除时，清除已禁用集群对所选ZooKeeper的引用
        if (!BTN_DEL.equals(evt.getItemKey())) {
            return;
        }

        BillList list = (BillList)this.getControl("billlistap");
        ListSelectedRowCollection rows = list.getSelectedRows();
        // An empty selection means there is nothing to unlink.
        if (rows.isEmpty()) {
            return;
        }

        // The ids are gathered as plain objects for the "in" filters below.
        List<Object> ids = rows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        // Only a delete that beforeDoOperation lets go ahead (one row, which no enabled cluster
        // uses) unlinks the disabled clusters.
        if (rows.size() > 1 || QueryServiceHelper.exists("mc_environment_entity", new QFilter[] {
                new QFilter("zookeeper", "in", ids), new QFilter("enable", "=", "1")})) {
            return;
        }

        // Only the id and zookeeper fields are loaded, which is all the save below needs.
        DynamicObject[] disabledList = BusinessDataServiceHelper.load("mc_environment_entity",
            "id,zookeeper", new QFilter[] {new QFilter("enable", "=", "0"),
                new QFilter("zookeeper", "in", ids)});
        if (disabledList.length == 0) {
            return;
        }

        // 解除已禁用集群与该ZK的关联
        for (DynamicObject env : disabledList) {
            // 0L replaces the reference to the selected record in each disabled cluster.
            env.set("zookeeper", 0L);
        }

        SaveServiceHelper.save(disabledList);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate op = (FormOperate)args.getSource();
        if (!OP_DEL.equals(op.getOperateKey())) {
            return;
        }

        // 已有集群引用的zk不允许删除，且一次只能删除一个zk
        ListSelectedRowCollection listSelectedData = op.getListSelectedData();
        // A batch delete is cancelled outright, so later code can rely on get(0) being the only
        // row.
        if (listSelectedData.size() > 1) {
            String msg = ResManager.loadKDString("暂不支持批量删除ZooKeeper。", "ZKListPlugin_0",
                "bos-mc-formplugin");
            this.getView().showTipNotification(msg);
            args.setCancel(true);

            return;
        }

        long id = (Long)listSelectedData.get(0).getPrimaryKeyValue();
        // 判断正常使用的集群是否引用了该ZK
        DynamicObjectCollection referredList = QueryServiceHelper.query("mc_environment_entity",
            "id,number,name",
            new QFilter[] {new QFilter("zookeeper", "=", id),
                new QFilter("enable", "=", "1")});

        if (!referredList.isEmpty()) {
            // Each referencing cluster becomes a "name(number)" line. For example, two clusters
            // give "Prod(P01)\nTest(T02)".
            String msg = referredList.stream()
                .map(r -> String.format("%s(%s)", r.get("name"), r.get("number")))
                .collect(Collectors.joining("\n"));
            this.getView().showMessage(
                ResManager.loadKDString("该ZooKeeper已被以下集群引用，无法删除。", "ZKListPlugin_1",
                    "bos-mc-formplugin"),
                msg, MessageTypes.Default);

            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate op = (FormOperate)args.getSource();
        if (!OP_DEL.equals(op.getOperateKey())) {
            return;
        }

        // A missing or failed result writes no log.
        if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
            return;
        }

        ListSelectedRowCollection listSelectedData = op.getListSelectedData();
        // beforeDoOperation allows at most one row, so the first row's name names the deleted
        // record.
        String name = listSelectedData.get(0).getName();

        Tools.addLog("mc_zookeeper_entity",
            ResManager.loadKDString("删除", "ZKListPlugin_2", "bos-mc-formplugin"),
            ResManager.loadKDString("删除ZooKeeper[%s]成功。", "ZKListPlugin_3", "bos-mc-formplugin", name));
    }
}
