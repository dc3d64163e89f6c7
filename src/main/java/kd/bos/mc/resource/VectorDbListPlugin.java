/*
 * Manages the list of vector database records: it hides editing buttons from guest users, blocks
 * their operations, and limits tenant assignment and unassignment to one selected record.
 * Assigning is a two-step flow. After the distribute operation, afterDoOperation opens a
 * multi-select tenant list, preselecting the record's current tenants and filtering out tenants
 * that other records already hold. When that list closes, closedCallBack passes the chosen rows to
 * distribute, which saves them. Unassigning goes through a Yes/No confirm whose callback id is the
 * operation key, and confirmCallBack routes it to unDistribute. Each successful change writes a
 * log entry, shows a notification and refreshes the list.
 */
package kd.bos.mc.resource;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mc.service.VectorDbService;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UserUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 向量数据库列表页面
 */
public class VectorDbListPlugin extends AbstractListPlugin {
    /**
     * Key of the toolbar button; afterBindData hides it together with BTN_DEL and the control
     * keyed by OP_DISTRIBUTE.
     */
    private static final String BTN_NEW = "bar_new";
    private static final String BTN_DEL = "bar_delete";
    /**
     * Used as the operation key, the key of a hidden control, and the action id of the tenant
     * list's close callback.
     */
    private static final String OP_DISTRIBUTE = "distribute";
    private static final String OP_UN_DISTRIBUTE = "undistribute";
    private static final String OP_NEW = "new";
    private static final String OP_DEL = "delete";

    @Override
    public void afterBindData(EventObject e) {
        // Guests get false here, so the new, delete and distribute controls are hidden;
        // beforeDoOperation still cancels these operations in case they are reached another way.
        getView().setVisible(!UserUtils.isGuestUser(), BTN_NEW, BTN_DEL, OP_DISTRIBUTE);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate operate = (FormOperate)e.getSource();
        String key = operate.getOperateKey();

        // Only these four operations are checked; any other operation key passes through
        // untouched.
        if (StringUtils.equals(key, OP_NEW) || StringUtils.equals(key, OP_DEL)
            || StringUtils.equals(key, OP_DISTRIBUTE) || StringUtils.equals(key, OP_UN_DISTRIBUTE)) {

            // 判断当前用户是否有对向量数据库列表操作的权限，如果是guest用户，则取消操作
            if (UserUtils.isGuestUser()) {
                getView().showTipNotification(ResManager.loadKDString("当前用户无该操作权限。",
                    "VectorDbListPlugin_7", "bos-mc-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }

            // Assignment edits exactly one record's tenant list, so selecting two or more rows
            // cancels it. No check is made here for an empty selection.
            if (StringUtils.equals(OP_DISTRIBUTE, key) || StringUtils.equals(OP_UN_DISTRIBUTE, key)) {
                BillList list = (BillList)getControl("billlistap");
                ListSelectedRowCollection rows = list.getSelectedRows();
                if (rows.size() > 1){
                    getView().showTipNotification(ResManager.loadKDString(
                        "仅允许对单个向量数据库进行操作。",
                        "VectorDbListPlugin_1", "bos-mc-formplugin", new Object[0]));
                    e.setCancel(true);
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // The confirm is shown with YesNo options, so anything other than No is treated as Yes.
        if(e.getResult().equals(MessageBoxResult.No)){
            return;
        }

        // 取消分配
        if (OP_UN_DISTRIBUTE.equals(e.getCallBackId())){
            unDistribute();
            Tools.addLog(
                "mc_vector_db_entity", ResManager.loadKDString("租户分配",
                    "VectorDbListPlugin_9", "bos-mc-formplugin", new Object[0]),
                ResManager.loadKDString("取消分配成功。",
                    "VectorDbListPlugin_6", "bos-mc-formplugin", new Object[0]));
            getView().showSuccessNotification(
                ResManager.loadKDString("取消分配成功。",
                    "VectorDbListPlugin_6", "bos-mc-formplugin", new Object[0]));
            // 刷新列表
            getView().updateView();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        if (OP_DISTRIBUTE.equals(evt.getActionId())) {
            Object returnData = evt.getReturnData();
            // A null return means the tenant list closed without a choice, and nothing is saved or
            // logged.
            if (Objects.isNull(returnData)){
                return;
            }
            // Each returned row is a selected tenant, and its primary key is cast to Long as the
            // tenant id.
            ListSelectedRowCollection rows = (ListSelectedRowCollection)returnData;
            List<Long> tenantIds = rows.stream()
                .map(r -> (Long)r.getPrimaryKeyValue())
                .collect(Collectors.toList());

            // distribute reads the record id from the list's current selection, not from this
            // event.
            distribute(tenantIds);
            Tools.addLog(
                "mc_vector_db_entity", ResManager.loadKDString("租户分配",
                    "VectorDbListPlugin_9", "bos-mc-formplugin", new Object[0]),
                ResManager.loadKDString("租户分配成功。",
                    "VectorDbListPlugin_2", "bos-mc-formplugin", new Object[0]));

            getView().showSuccessNotification(
                ResManager.loadKDString("租户分配成功。",
                    "VectorDbListPlugin_2", "bos-mc-formplugin", new Object[0]));
            // 刷新列表
            getView().updateView();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        String key = e.getOperateKey();
        FormOperate op = (FormOperate)e.getSource();
        ListSelectedRowCollection rows = op.getListSelectedData();

        // afterDoOperation runs after the framework has executed the operation; beforeDoOperation
        // has already capped the selection at one row for distribute and undistribute.
        switch (key) {
            case OP_DISTRIBUTE:
                // The record's tenants are loaded fresh so the tenant list can preselect them.
                Long id = (Long)rows.get(0).getPrimaryKeyValue();
                DynamicObject db = VectorDbService.get(id);
                DynamicObjectCollection col = db.getDynamicObjectCollection("tenants");
                // Entries with no tenant set are skipped. For example, entries [A, null, B] give
                // the ids [A, B].
                Object[] tenantIds = col.stream()
                    .filter(c -> Objects.nonNull(c.get("fbasedataid")))
                    .map(c -> c.getDynamicObject("fbasedataid").getPkValue())
                    .toArray();

                // These ids are hidden from the tenant list so that a tenant is not offered to two
                // records.
                List<Long> selectedIds = VectorDbService.getOtherDistributedTenantIds(id);
                showTenantForm(tenantIds, selectedIds);
                break;

            case OP_UN_DISTRIBUTE:
                getView().showConfirm(ResManager.loadKDString("是否确认取消分配？",
                    "VectorDbListPlugin_8","bos-mc-formplugin", new Object[0]),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener(key));
                break;

            case OP_DEL:
                OperationResult result = e.getOperationResult();

                // The log is written only when the delete reports success, one entry for each
                // selected row.
                if(result != null && result.isSuccess()) {
                    for (ListSelectedRow row : rows) {
                        Tools.addLog("mc_vector_db_entity", ResManager.loadKDString("删除",
                            "VectorDbListPlugin_3","bos-mc-formplugin", new Object[0]), String.format(
                            ResManager.loadKDString("删除 [%s] 成功",
                                "VectorDbListPlugin_4", "bos-mc-formplugin", new Object[0]), row.getName()));
                    }
                }

                break;
        }
    }

    /**
     * 显示租户选择界面
     * @param pkIds 选择的租户ID
     * @param selectedIds 已分配给其他向量数据库的租户ID，不在列表中显示
     */
    private void showTenantForm(Object[] pkIds, List<Long> selectedIds) {
        // Passing true opens mc_tenants as a list that allows multiple selection.
        ListShowParameter lsp = ShowFormHelper.createShowListForm("mc_tenants", true);
        lsp.setCaption(ResManager.loadKDString("请选择租户",
            "VectorDbListPlugin_5", "bos-mc-formplugin", new Object[0]));
        lsp.setSelectedRows(pkIds);
        // The action id OP_DISTRIBUTE makes closedCallBack treat the returned rows as the new
        // tenant set.
        lsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), OP_DISTRIBUTE));

        ListFilterParameter lfp = new ListFilterParameter();
        List<QFilter> filters = new ArrayList<>();
        // For example, selectedIds [5, 7] keeps tenants 5 and 7 out of the list.
        filters.add(new QFilter("id", "not in", selectedIds));
        lfp.setQFilters(filters);
        lsp.setListFilterParameter(lfp);

        getView().showForm(lsp);
    }

    /**
     * 保存租户分配
     * @param tenantIds 租户ID
     */
    private void distribute(List<Long> tenantIds) {
        BillList list = (BillList)getControl("billlistap");
        // Every currently selected record receives the same tenant set; beforeDoOperation limited
        // distribute to one row.
        List<Long> ids = list.getSelectedRows()
            .stream().map(r -> (Long)r.getPrimaryKeyValue())
            .collect(Collectors.toList());

        DynamicObject[] dbs = VectorDbService.get4Save(ids);

        for (DynamicObject db : dbs) {
            DynamicObjectCollection col = db.getDynamicObjectCollection("tenants");
            // Clearing first replaces the old assignment instead of merging with it. An empty
            // tenantIds leaves the record with no tenants.
            col.clear();

            for (Long tenantId : tenantIds) {
                DynamicObject relation = col.addNew();
                relation.set("fbasedataid", tenantId);
            }
        }

        SaveServiceHelper.save(dbs);
    }

    /**
     * 取消分配，目前只支持取消单个向量数据库的全部租户分配。
     */
    private void unDistribute() {
        BillList list = (BillList)getControl("billlistap");
        ListSelectedRowCollection rows = list.getSelectedRows();
        // Only the first selected row is used, which matches the single-row rule enforced in
        // beforeDoOperation.
        Long id = (Long)rows.get(0).getPrimaryKeyValue();
        DynamicObject db = VectorDbService.get(id);
        DynamicObjectCollection col = db.getDynamicObjectCollection("tenants");
        col.clear();

        // 保存
        SaveServiceHelper.save(new DynamicObject[]{db});
    }
}
