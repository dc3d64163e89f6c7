/*
 * Drives a tenant list page: it narrows the rows to the tenants a normal user is permitted to see
 * and to an optional environment id, shows or hides toolbar buttons by user kind and permission,
 * and fills a per-tenant data-center count before each page is packaged. Deletion runs in two
 * steps: itemClick checks for a single selection, delete permission and no data centers, then
 * opens a confirm box with callback id "del"; confirmCallBack re-checks permission and deletes.
 * The "serviceforbidden" operation is intercepted in beforeDoOperation, which calls
 * ForBiddenService.syncZk2Db for the selected tenant and then opens a tenant-filtered list in a
 * tab whose page id is cached per tenant.
 */
package kd.bos.mc.tenant;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.permit.PermissionServiceHelper;
import kd.bos.mc.permit.type.PermType;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.ForBiddenService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.UserUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class MCTenantListPlugin extends AbstractListPlugin {
    private static final String BTN_DEL = "bar_del";
    private static final String BTN_NEW = "tblnew";

    private static final String OP_SERVICE_FORBIDDEN = "serviceforbidden";

    /**
     * Maps a permission code to the toolbar keys made visible when a normal user holds it; the
     * view permission reveals nothing, and BTN_NEW appears in no entry, so it stays hidden for
     * normal users.
     */
    private static final Map<String,List<String>> PERM_KEY_MAP = new HashMap<String,List<String>>(){
        private static final long serialVersionUID = 7343085783475847968L;
        {
            put(PermType.TENANT_VIEW.getCode(), new ArrayList<>());
            put(PermType.TENANT_DELETE.getCode(), Lists.newArrayList(BTN_DEL));
        }
    };


    @Override
    public void registerListener(EventObject e) {
        // Only the delete button gets an item-click listener; the service-forbidden action is
        // handled as an operation in beforeDoOperation instead.
        this.addItemClickListeners(BTN_DEL);
    }

    /**
     * 初始化_按用户租户权限及环境Id过滤列表数据
     */
    @Override
    public void initialize() {
        // Filters are accumulated: a normal user is limited to permitted tenant ids, and an envId
        // custom param adds an equality on cluster; when neither applies, the list's own filter is
        // left untouched.
        QFilter filter = null;
        if(UserUtils.isNormalUser()){
            List<Long> tenantPerm = PermissionServiceHelper.getTenantPerm();
            filter = new QFilter("id","in",tenantPerm);
        }
        String envId = (String) this.getView().getFormShowParameter().getCustomParam("envId");
        //根据环境Id过滤数据
        if(StringUtils.isNotEmpty(envId)){
            // Long.valueOf throws NumberFormatException if envId is not numeric; with both
            // conditions present the result is "id in perms AND cluster = envId".
            QFilter envFilter = new QFilter("cluster","=",Long.valueOf(envId));
            filter = filter == null ? envFilter : filter.and(envFilter);
        }
        if(filter != null){
            ListShowParameter listShowParameter=(ListShowParameter)this.getView().getFormShowParameter();
            listShowParameter.getListFilterParameter().setFilter(filter);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        //访客用户不显示新增、删除及服务降级按钮
        this.getView().setVisible(!UserUtils.isGuestUser(), BTN_NEW, BTN_DEL, OP_SERVICE_FORBIDDEN);
        // The order matters: the guest rule above runs first, then normal users get new and delete
        // hidden, and the loop below re-shows only the keys their permissions grant.
        if(UserUtils.isNormalUser()){
            //普通用户隐藏新增与删除按钮，再按权限显示
            this.getView().setEnable(Boolean.FALSE, BTN_NEW);
            this.getView().setVisible(Boolean.FALSE, BTN_NEW);
            this.getView().setVisible(Boolean.FALSE, BTN_DEL);
            // The returned list is compared against PERM_KEY_MAP keys, so an entry is revealed
            // only when its exact permission code is present.
            List<String> tenantPermDetail = PermissionServiceHelper.getTenantPermDetail();
            for (Map.Entry<String, List<String>> entry : PERM_KEY_MAP.entrySet()) {
                String perm=entry.getKey();
                List<String> ops=entry.getValue();
                if(tenantPermDetail.contains(perm)){
                    this.getView().setVisible(Boolean.TRUE, ops.toArray(new String[0]));
                }
            }
        }
    }

    /**
     * Counts data centers for all tenants on the current page with one query instead of one per
     * row.
     */
    public void beforePackageData(BeforePackageDataEvent evt) {
        DynamicObjectCollection coll = evt.getPageData();
        if(coll.isEmpty()){
            return;
        }
        DynamicObjectCollection res = QueryServiceHelper.query("mc_datacenter_entity", "tenantid", new QFilter[]{
            new QFilter("tenantid", "in", coll.stream().map(c1 -> c1.get("id")).collect(Collectors.toList()))
        });
        // 定义租户_数据中心集合的MAP集合
        Map<Long, Integer> clusterMap = new HashMap<>();
        // Builds tenantId to count; e.g. result rows with tenantid 1, 1, 2 give {1=2, 2=1}.
        for(DynamicObject data : res){
            // 租户ID（集合分组）
            long tenantId = data.getLong("tenantid");
            // 判空租户ID对应的数据中心个数
            if(Objects.isNull(clusterMap.get(tenantId))){
                clusterMap.put(tenantId, 0);
            }
            // 租户ID对应的数据中心个数+1
            clusterMap.put(tenantId, clusterMap.get(tenantId) + 1);
        }
        // Setting datacenternum fails when that field is not in the page data, and the tip below
        // explains this; the loop stops at the first failing row.
        try{
            for(DynamicObject c : coll){
                long tenantId = c.getLong("id");
                Object num = clusterMap.get(tenantId);
                // A tenant with no data-center rows is absent from the map and is shown as 0.
                c.set("datacenternum", Objects.isNull(num) ? 0 : num);
            }
        }catch (Exception e){
            this.getView().showTipNotification(ResManager.loadKDString("数据中心字段[datacenternum]已被隐藏，请调整列表设置。", "MCTenantListPlugin_0", "bos-mc-formplugin", new Object[0]));
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        // Only the service-forbidden operation is intercepted; every other operation passes
        // through unchanged.
        if(operate.getOperateKey().equals(OP_SERVICE_FORBIDDEN)){
            openServiceforbiddenView( args);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemkey = evt.getItemKey();
        if(BTN_DEL.equals(itemkey)){
            //选中一行，确认删除。 选中多行报错：只能选择一个条目。
            BillList bill = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection list = bill.getSelectedRows();
            // An empty selection or more than one selected row shows an error and stops before any
            // permission or data lookup.
            if(!this.checkSingleSelectionRow(Arrays.asList(list.getPrimaryKeyValues()), ResManager.loadKDString("删除", "MCTenantListPlugin_7", "bos-mc-formplugin", new Object[0]))){
                return;
            }
            //判断是否有删除租户的权限
            boolean hasDelPerm = PermissionServiceHelper.tenantDelete();
            if(!hasDelPerm){
                this.getView().showErrorNotification(ResManager.loadKDString("当前用户无该租户的删除权限。", "MCTenantListPlugin_8", "bos-mc-formplugin", new Object[0]));
                return;
            }
            //判断当前租户id下是否存在数据中心
            List<Long> dcIds = DataCenterService.getAllDataCenterIds((Long)list.get(0).getPrimaryKeyValue());
            if(!dcIds.isEmpty()){
                this.getView().showErrorNotification(ResManager.loadKDString("当前租户存在数据中心，不允许删除。", "MCTenantListPlugin_9", "bos-mc-formplugin", new Object[0]));
                return;
            }
            // The callback id "del" is what confirmCallBack matches before deleting.
            this.getView().showConfirm(ResManager.loadKDString("删除当前记录后，将无法恢复，确认要删除吗？", "MCTenantListPlugin_10", "bos-mc-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("del", this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Permission is checked again here because it can change between showing the dialog and
        // the user confirming.
        if(e.getResult() == MessageBoxResult.Yes && e.getCallBackId().equals("del")){
            //判断是否有删除租户的权限
            boolean hasDelPerm = PermissionServiceHelper.tenantDelete();
            if(!hasDelPerm){
                this.getView().showErrorNotification(ResManager.loadKDString("当前用户无该租户的删除权限。", "MCTenantListPlugin_8", "bos-mc-formplugin", new Object[0]));
                return;
            }
            //删除租户
            BillList bill = (BillList) this.getControl("billlistap");
            // The selection is read again at confirm time, and every selected row is deleted,
            // although itemClick only lets one through.
            ListSelectedRowCollection list = bill.getSelectedRows();
            for(ListSelectedRow row : list){
                TenantService.deleteTenantById((Long)row.getPrimaryKeyValue());
            }
            // Clearing the selection keeps a deleted key from staying selected after the refresh.
            if(this.getView() instanceof IListView){
                ((IListView) this.getView()).clearSelection();
            }
            this.getView().updateView();
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "MCTenantListPlugin_11", "bos-mc-formplugin", new Object[0]));
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // In lookup mode every hyperlink keeps its default behaviour.
        if(this.isLookUp()){
            return;
        }
        String fieldName = args.getFieldName();
        if ("cluster_number".equals(fieldName)) {
            // Cancelling the default link action lets the environment form open in its place, in
            // edit mode in a new main tab; without a cluster id no pkId is set on the form.
            args.setCancel(true);
            BillList source = (BillList)args.getHyperLinkClickEvent().getSource();
            Long tenantId = (Long)source.getFocusRowPkId();
            Long clusterId = TenantService.getClusterId(tenantId);
            BaseShowParameter bsp = new BaseShowParameter();
            bsp.setFormId("mc_environment_entity");
            if(clusterId != null){
                bsp.setPkId(clusterId);
            }
            bsp.setStatus(OperationStatus.EDIT );
            bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(bsp);
        }else if("billno".equals(fieldName) && UserUtils.isNormalUser()){
            //页面列表租户列的超链接（租户号）
            if(!PermissionServiceHelper.tenantView()){
                // Only normal users are checked on the tenant-number link; other users follow the
                // link as usual.
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("当前用户无租户查看权，请联系管理员进行授权操作。", "MCTenantListPlugin_12", "bos-mc-formplugin", new Object[0]));
            }
        }
    }

    public void billClosedCallBack(BillClosedCallBackEvent e) {
        // Refreshes the list after a bill closes so that edits made there show up.
        this.getView().updateView();
    }

    private boolean isLookUp(){
        ListShowParameter lsp = (ListShowParameter)this.getView().getFormShowParameter();
        return lsp.isLookUp();
    }

    /**
     * Returns true only for exactly one id; label is inserted into the "please select" message,
     * e.g. the delete or service-forbidden label.
     */
    private boolean checkSingleSelectionRow(final List<Object> tenantIds, String label) {
        if(tenantIds.isEmpty()){
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("请选择需要%s的租户。", "MCTenantListPlugin_13", "bos-mc-formplugin", new Object[0]), label));
            return false;
        }
        if(tenantIds.size() > 1){
            this.getView().showErrorNotification(ResManager.loadKDString("只能选择一个租户。", "MCTenantListPlugin_14", "bos-mc-formplugin", new Object[0]));
            return false;
        }
        return true;
    }
    private void openServiceforbiddenView(BeforeDoOperationEventArgs args) {
        // Selected keys are taken from the operation arguments, not from the list control as
        // itemClick does.
        Object[] pks = args.getListSelectedData().getPrimaryKeyValues();
        List<Object> tenantIds = Arrays.asList(pks);
        if(!this.checkSingleSelectionRow(tenantIds, ResManager.loadKDString("服务降级", "MCTenantListPlugin_15", "bos-mc-formplugin", new Object[0]))){
            return;
        }
        Tenant tenant = TenantService.getTenantByTenantID((Long) tenantIds.get(0));
        // If the sync throws, the operation is cancelled and the exception text is shown, so the
        // list tab is not opened.
        try {
            ForBiddenService.syncZk2Db(tenant);
        } catch (Exception e) {
            getView().showErrorNotification(ResManager.loadKDString("服务降级发布失败：%s。","MCTenantListPlugin_16","bos-mc-formplugin",e.getMessage()));
            args.setCancel(true);
            return;
        }

        long tenantId = tenant.getId();
        ListShowParameter lsp = new ListShowParameter();
        // These custom params give the opened list the tenant and its cluster's id, number and
        // name.
        lsp.setCustomParam("tenantId",tenant.getId());
        lsp.setCustomParam("tenantnumber",tenant.getBillNo());
        lsp.setCustomParam("clusterId",tenant.getCluster().getPkValue());
        lsp.setCustomParam("clusternumber",tenant.getCluster().getString("number"));
        lsp.setCustomParam("clustername",tenant.getCluster().getString("name"));
        String serviceForbiddenBillFormId = "mc_service_forbidden";
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        // The opened list shows only this tenant's records, newest id first.
        listFilterParameter.setFilter(new QFilter("tenant.id","=",tenantId));
        listFilterParameter.setOrderBy("id DESC");
        lsp.setListFilterParameter(listFilterParameter);
        lsp.setBillFormId(serviceForbiddenBillFormId);
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The cache key is per tenant: a stored page id is reused so that opening the same tenant
        // again targets the same page, and the page id lsp then holds is saved for the next open.
        String key = "forbiddenListPageId_" + tenantIds.get(0);
        String pageId = getPageCache().get(key);
        if(StringUtils.isNotEmpty(pageId)){
            lsp.setPageId(pageId);
        }
        getPageCache().put(key, lsp.getPageId());
        this.getView().showForm(lsp);
    }
}
