/*
 * Manages deletion of multidimensional database records (mc_olap_entity) from a list view. A click
 * on the delete toolbar button checks that rows are selected and asks for confirmation. The
 * confirmation callback reads the selection again and refuses the delete if any selected record is
 * referenced by a data center. Otherwise it writes the audit log, deletes the records and logs the
 * outcome inside a new transaction. The delete key is passed as the callback id, so
 * confirmCallBack acts only on confirmations raised by itemClick, and guest users never see the
 * new and delete buttons.
 */
package kd.bos.mc.resource;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mc.auditlog.MCAduitLog;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UserUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class OlapListPlugin extends AbstractListPlugin {

    /**
     * Toolbar item keys; BTN_DEL also serves as the confirm callback id that links itemClick to
     * confirmCallBack.
     */
    private static final String BTN_NEW = "tblnew";
    private static final String BTN_DEL = "tbldel";

    @Override
    public void initialize() {
        // Runs once at form initialization, so both buttons are hidden whenever the current user
        // is a guest.
        getView().setVisible(!UserUtils.isGuestUser(), BTN_NEW, BTN_DEL);
    }

    @Override
    public void registerListener(EventObject e) {
        //关注工具栏上的单据事件
        this.addItemClickListeners("billlistap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // Only the delete item is handled; any other toolbar click returns here.
        if (!BTN_DEL.equals(key)) {
            return;
        }

        BillList bill = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection list = bill.getSelectedRows();
        // An empty selection shows a tip and never opens the confirmation, so the count in the
        // prompt is at least one.
        if (list.isEmpty()) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请先选择多维数据库再进行操作。", "OlapListPlugin_0", "bos-mc-formplugin"));
            return;
        }

        // The key becomes the callback id, so confirmCallBack later receives "tbldel"; for
        // example, three selected rows put 3 into the prompt text.
        this.getView().showConfirm(
                String.format(ResManager.loadKDString("删除选中的%s条记录后将无法恢复，确定要删除该记录吗？", "OlapListPlugin_1", "bos-mc-formplugin"), list.size())
                , MessageBoxOptions.YesNo, new ConfirmCallBackListener(key));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Any result other than Yes, including No, ends here without touching data.
        if (!MessageBoxResult.Yes.equals(e.getResult())) {
            return;
        }

        String key = e.getCallBackId();
        if (!BTN_DEL.equals(key)) {
            return;
        }

        BillList bill = (BillList) this.getControl("billlistap");
        // The selection is read again rather than carried over from itemClick, so the check and
        // the delete apply to the rows selected when the user confirms.
        ListSelectedRowCollection list = bill.getSelectedRows();
        // validate shows its own message when it fails, so no further feedback is needed here.
        if (!validate(list)) {
            return;
        }

        // ids is a set, so duplicate keys collapse in the IN filter, while names keeps every row's
        // display name in selection order for the messages; the cast requires Long primary keys.
        Set<Long> ids = new HashSet<>(list.size());
        List<String> names = new ArrayList<>(list.size());
        for (ListSelectedRow r : list) {
            ids.add((Long) r.getPrimaryKeyValue());
            names.add(r.getName());
        }

        // requiresNew opens a transaction separate from any enclosing one, and try-with-resources
        // closes the handle when the block ends.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                // log
                Map<Object, DynamicObject> delDynamicObjectMap = BusinessDataServiceHelper.loadFromCache(
                        "mc_olap_entity", new QFilter[]{new QFilter("id", "in", ids)}
                );
                DynamicObject[] delDynamicObjects = delDynamicObjectMap.values().toArray(new DynamicObject[0]);
                MCAduitLog.delOp(delDynamicObjects, new String[]{"name", "number", "ip", "port", "username", "password", "describe"});

                // Uses the same id filter as the load, so the audited records and the deleted
                // records are the same set.
                DeleteServiceHelper.delete("mc_olap_entity", new QFilter[]{new QFilter("id", "in", ids)});

                String msg = String.format(ResManager.loadKDString("数据库[%s]删除成功。", "OlapListPlugin_8", "bos-mc-formplugin"), String.join(",", names));
                Tools.addLog("mc_olap_entity", ResManager.loadKDString("删除。", "OlapListPlugin_9", "bos-mc-formplugin"), msg);

                // Refreshing drops the deleted rows from the list, and clearing the selection
                // keeps their stale keys from being acted on again.
                bill.refreshData();
                bill.clearSelection();
                this.getView().showSuccessNotification(msg);
            } catch (Exception exception) {
                // An exception from any step above marks the whole transaction for rollback, and a
                // failure message listing every selected name is logged and shown.
                handle.markRollback();
                String msg = String.format(ResManager.loadKDString("数据库[%s]删除失败。", "OlapListPlugin_4", "bos-mc-formplugin"), String.join(",", names));
                Tools.addLog("mc_olap_entity", ResManager.loadKDString("删除。", "OlapListPlugin_9", "bos-mc-formplugin"), msg);
                this.getView().showErrorNotification(msg);
            }
        }
    }

    /**
     * Returns true when no selected record is referenced, and at once for an empty selection. For
     * each row it finds data centers whose olapids equal the row id and builds one block listing
     * each data center name with its tenant number.
     */
    private boolean validate(ListSelectedRowCollection list) {
        if (list.isEmpty()) {
            return true;
        }

        List<String> ms = new ArrayList<>(list.size());
        for (ListSelectedRow row : list) {
            Long id = (Long) row.getPrimaryKeyValue();
            // sub collects lines for this one database only; a row with no referencing data center
            // is skipped entirely.
            List<String> sub = new ArrayList<>(32);
            DynamicObjectCollection dcs = DataCenterService.getBaseInfo(new QFilter[]{new QFilter("olapids", "=", id)});
            if (dcs.isEmpty()) {
                continue;
            }

            for (DynamicObject dc : dcs) {
                String dcName = dc.getString("name");
                // The tenant number is looked up separately for each data center from its
                // tenantid.
                String tenantNumber = TenantService.getNumber(dc.getLong("tenantid"));
                sub.add(String.format(ResManager.loadKDString("数据中心[%1$s]，所属租户[%2$s]", "OlapListPlugin_5", "bos-mc-formplugin"), dcName, tenantNumber));
            }
            ms.add(String.format(ResManager.loadKDString("多维数据库[%1$s]被引用如下：\n%2$s\n", "OlapListPlugin_6", "bos-mc-formplugin")
                    , row.getName(), String.join("\n", sub)));
        }

        // ms stays empty only when every row is unreferenced; a single referenced row blocks the
        // whole batch.
        if (ms.isEmpty()) {
            return true;
        }

        // All blocks, joined by newlines, go into the detail of one message, and false stops the
        // delete.
        this.getView().showMessage(ResManager.loadKDString("部分数据库已被引用，无法删除。", "OlapListPlugin_7", "bos-mc-formplugin"), String.join("\n", ms), null);
        return false;
    }

}
