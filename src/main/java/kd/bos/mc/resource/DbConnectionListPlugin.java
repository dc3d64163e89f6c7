/*
 * Lists database connection records. When opened with an isView parameter or by a guest, the new
 * and delete buttons are hidden, and guests are refused new and copy. Each row's ip column is
 * replaced with the full address text built from the stored record. Deleting takes two steps:
 * itemClick checks the user and the selection and asks for confirmation, passing the delete button
 * key as the callback id. confirmCallBack then reads the selection again and refuses if any record
 * is still referenced. Otherwise, inside a new transaction, it buffers an audit record, deletes
 * and logs the result.
 */
package kd.bos.mc.resource;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mc.MCDBAddress;
import kd.bos.mc.auditlog.MCAduitLog;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.DbConnectionService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UserUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * @description 数据库管理列表插件
 */
public class DbConnectionListPlugin extends AbstractListPlugin {

    private static final String BTN_NEW = "tblnew";
    /**
     * Also used as the confirm callback id, so confirmCallBack can tell its own confirmation from
     * others.
     */
    private static final String BTN_DEL = "tbldel";
    private static final String OP_NEW = "new";
    private static final String OP_COPY = "copy";

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterBindData(EventObject e) {
        // 查看界面或访客用户时，不显示删除、新增按钮
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Despite its name, isView is true when the buttons should show: no isView parameter was
        // passed and the user is not a guest.
        boolean isView =  Objects.isNull(customParams.get("isView")) && !UserUtils.isGuestUser();
        this.getView().setVisible(isView, BTN_NEW, BTN_DEL);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate)args.getSource();
        String key = operate.getOperateKey();
        // Only new and copy are guarded here; delete is checked in itemClick.
        if (!OP_NEW.equals(key) && !OP_COPY.equals(key)) {
            return;
        }
        if (UserUtils.isGuestUser()) {
            this.getView().showTipNotification(ResManager.loadKDString("当前用户无该操作权限。", "DbConnectionListPlugin_9", "bos-mc-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    public void beforePackageData(BeforePackageDataEvent e) {
        DynamicObjectCollection cols = e.getPageData();
        // 获取数据库对象
        Set<Object> ids = cols.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        DynamicObject[] dbs = DbConnectionService.getDbConnections(ids);
        Map<Long, DynamicObject> dbMap = new HashMap<>(dbs.length);
        for (DynamicObject db : dbs) {
            dbMap.put(db.getLong("id"), db);
        }
        // 通过id获取
        for (DynamicObject col : cols) {
            // Rows whose record the service did not return keep their original ip value.
            long id = (long)col.getPkValue();
            DynamicObject db = dbMap.get(id);
            if (Objects.isNull(db)) {
                continue;
            }
            //将ip字段信息 替换为集群所有地址
            col.set("ip", MCDBAddress.toString(db, false));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if (!BTN_DEL.equals(key)) {
            return;
        }
        // 控制删除权限
        if (UserUtils.isGuestUser()) {
            // Guests are stopped before the selection is read, so no confirmation is shown to
            // them.
            this.getView().showTipNotification(ResManager.loadKDString("当前用户无该操作权限。", "DbConnectionListPlugin_9", "bos-mc-formplugin", new Object[0]));
            return;
        }

        BillList bill = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection list = bill.getSelectedRows();
        if (list.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择数据库再进行操作。", "DbConnectionListPlugin_0", "bos-mc-formplugin", new Object[0]));
            return;
        }
        // The message shows the number of selected rows; the key becomes the callback id checked
        // in confirmCallBack.
        this.getView().showConfirm(String.format(ResManager.loadKDString("删除选中的%s条记录后将无法恢复，确定要删除该记录吗？", "DbConnectionListPlugin_1", "bos-mc-formplugin", new Object[0]), list.size()),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener(key));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Only a Yes result proceeds; any other close of the box does nothing.
        if (!MessageBoxResult.Yes.equals(e.getResult())) {
            return;
        }
        String key = e.getCallBackId();
        if (!BTN_DEL.equals(key)) {
            return;
        }
        BillList bill = (BillList) this.getControl("billlistap");
        // The selection is read again at confirm time rather than carried over from itemClick.
        ListSelectedRowCollection list = bill.getSelectedRows();
        if (!validate(list)) {
            return;
        }
        // ids is a set for the delete filter; names keeps selection order for the messages.
        Set<Long> ids = new HashSet<>(list.size());
        List<String> names = new ArrayList<>(list.size());
        for (ListSelectedRow r : list) {
            ids.add((Long)r.getPrimaryKeyValue());
            names.add(r.getName());
        }
        // A new transaction wraps audit buffering and deletion; on any exception it is marked for
        // rollback and a failure message is logged and shown.
        try (TXHandle handle = TX.requiresNew()){
            try {
                //审计日志处理
                final Map<Object, DynamicObject> delDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("mc_dbconnection_entity", new QFilter[] { new QFilter("id", "in", ids)  });
                DynamicObject[] delDynamicObjects = delDynamicObjectMap.values().toArray(new DynamicObject[0]);
                MCAduitLog.delOpBuffer(delDynamicObjects, new String[] { "name", "dbtype", "ip", "port", "username", "password", "instancename","iscluster" });
                //删除数据
                DeleteServiceHelper.delete("mc_dbconnection_entity", new QFilter[] { new QFilter("id", "in", ids)});

                String msg = String.format(ResManager.loadKDString("数据库[%s]删除成功。", "DbConnectionListPlugin_10", "bos-mc-formplugin", new Object[0]), String.join(",", names));
                Tools.addLog("mc_dbconnection_entity", ResManager.loadKDString("删除", "DbConnectionListPlugin_3", "bos-mc-formplugin", new Object[0]), msg);
                // Refreshing and clearing the selection happen only after a successful delete, so
                // after a failure the rows stay selected.
                bill.refreshData(); // 刷新数据
                bill.clearSelection(); // 清除选择行记录
                this.getView().showSuccessNotification(msg);
            } catch (Exception exception) {
                handle.markRollback();
                String msg = String.format(ResManager.loadKDString("数据库[%s]删除失败。", "DbConnectionListPlugin_11", "bos-mc-formplugin", new Object[0]), String.join(",", names));
                Tools.addLog("mc_dbconnection_entity", ResManager.loadKDString("删除", "DbConnectionListPlugin_3", "bos-mc-formplugin", new Object[0]), msg);
                this.getView().showErrorNotification(msg);
            }
        }
    }

    /**
     * 检查数据库是否被引用
     */
    private boolean validate(ListSelectedRowCollection list) {
        // An empty selection has nothing to check and passes.
        if (list.isEmpty()) {
            return true;
        }
        List<String> ms = new ArrayList<>(list.size());
        for (ListSelectedRow row : list) {
            Long id = (Long)row.getPrimaryKeyValue();
            List<String> sub = new ArrayList<>(32);
            // For each selected record, reasons are collected: each monitor config using it, named
            // by cluster, and each data center using it with its tenant number. Data centers
            // without base info are skipped.
            DynamicObjectCollection envs = DbConnectionService.getUsedEnvList(id);
            for (DynamicObject env : envs) {
                sub.add(String.format(ResManager.loadKDString("Monitor配置，所属集群[%s]", "DbConnectionListPlugin_5", "bos-mc-formplugin", new Object[0]), env.get("name")));
            }
            List<Long> dcIds = DbConnectionService.getUsedDcIds(id);
            for (Long dcId : dcIds) {
                DynamicObject dc = DataCenterService.getBaseInfo(dcId.longValue());
                if (Objects.isNull(dc)) {
                    continue;
                }
                String dcName = dc.getString("name");
                String tenantNumber = TenantService.getNumber(dc.getLong("tenantid"));
                sub.add(String.format(ResManager.loadKDString("数据中心[%1$s]，所属租户[%2$s]", "DbConnectionListPlugin_6", "bos-mc-formplugin", new Object[0]), dcName, tenantNumber));
            }
            if (!sub.isEmpty()) {
                // Only records with at least one reason get a message block.
                ms.add(String.format(ResManager.loadKDString("数据库[%1$s]被引用如下：\n%2$s\n", "DbConnectionListPlugin_7", "bos-mc-formplugin", new Object[0]), row.getName(), String.join("\n", sub)));
            }
        }
        if (ms.isEmpty()) {
            return true;
        }
        // One referenced record blocks the whole deletion, including the unreferenced ones; the
        // message lists every referenced database with its reasons.
        this.getView().showMessage(ResManager.loadKDString("部分数据库已被引用，无法删除。", "DbConnectionListPlugin_8", "bos-mc-formplugin", new Object[0]), String.join("\n", ms), null);
        return false;
    }
}
