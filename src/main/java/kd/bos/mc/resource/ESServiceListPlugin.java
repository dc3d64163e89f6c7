/*
 * Manages the list of ES service records, limiting new, copy and delete to non-guest users and
 * deleting selected records only when no data center refers to them. A delete click on the list
 * first checks the user and the selection, then shows a yes/no confirm whose callback id is the
 * delete button key. confirmCallBack re-reads the selection and runs validate, which scans data
 * center records for references. If none are found, it writes an audit entry, deletes the records
 * in a new transaction, logs the result and refreshes the list.
 */
package kd.bos.mc.resource;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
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
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mc.auditlog.MCAduitLog;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UserUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class ESServiceListPlugin extends AbstractListPlugin {
    private static final String BTN_NEW = "tblnew";
    private static final String BTN_DEL = "tbldel";

    private static final String OP_NEW = "new";
    private static final String OP_COPY = "copy";

    private static final Logger LOGGER = LoggerBuilder.getLogger(ESServiceListPlugin.class);

    @Override
    public void registerListener(EventObject event) {
        // Sends item clicks from the billlistap control to itemClick, which acts only on the
        // delete key.
        addItemClickListeners("billlistap");
    }

    @Override
    public void afterBindData(EventObject e) {
        // Guests never see the new and delete buttons, but beforeDoOperation and itemClick repeat
        // the guest check, so the operations stay blocked even if they are reached another way.
        getView().setVisible(!UserUtils.isGuestUser(), "tblnew", "tbldel");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        // Only the new and copy operations are guarded here; every other operation key passes
        // through untouched.
        if (!OP_NEW.equals(key) && !OP_COPY.equals(key)) {
            return;
        }
        if (UserUtils.isGuestUser()) {
            this.getView().showTipNotification(ResManager.loadKDString("当前用户无该操作权限。", "ESServiceListPlugin_9", "bos-mc-formplugin"));
            args.setCancel(true);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if (!BTN_DEL.equals(key)) {
            return;
        }
        if (UserUtils.isGuestUser()) {
            this.getView().showTipNotification(ResManager.loadKDString("当前用户无该操作权限。", "ESServiceListPlugin_9", "bos-mc-formplugin"));
            return;
        }

        BillList bill = this.getControl("billlistap");
        ListSelectedRowCollection list = bill.getSelectedRows();
        if (list.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择ES服务再进行操作。", "ESServiceListPlugin_0", "bos-mc-formplugin"));
            return;
        }

        // The button key becomes the callback id, which is how confirmCallBack recognises a delete
        // confirmation; with 3 rows selected the prompt names 3 records.
        this.getView().showConfirm(
                String.format(ResManager.loadKDString("删除选中的%s条记录后将无法恢复，确定要删除该记录吗？", "ESServiceListPlugin_1", "bos-mc-formplugin"), list.size()),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener(key));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        if (!MessageBoxResult.Yes.equals(e.getResult())) {
            return;
        }

        String key = e.getCallBackId();
        if (!BTN_DEL.equals(key)) {
            return;
        }

        // The selection is read again at confirm time rather than carried over from itemClick, so
        // validation and deletion use the rows selected when Yes was pressed.
        BillList bill = this.getControl("billlistap");
        ListSelectedRowCollection list = bill.getSelectedRows();
        if (!validate(list)) {
            return;
        }

        Set<Long> ids = new HashSet<>(list.size());
        List<String> names = new ArrayList<>(list.size());
        for (ListSelectedRow r : list) {
            // The cast requires Long primary keys; the set drops duplicate ids, while names keep
            // selection order for the messages.
            ids.add((Long) r.getPrimaryKeyValue());
            names.add(r.getName());
        }

        // The audit entry, the delete and the success log run in their own new transaction; any
        // exception marks it for rollback, and try-with-resources closes the handle either way.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                // Records are loaded before deletion so the audit log can capture the listed
                // fields of the rows being removed.
                Map<Object, DynamicObject> delDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("mc_eslog_entity",
                        new QFilter[]{new QFilter("id", "in", ids)});
                DynamicObject[] delDynamicObjects = delDynamicObjectMap.values().toArray(new DynamicObject[0]);
                MCAduitLog.delOp(delDynamicObjects, new String[]{"number", "schema", "urls", "username", "password",
                        "indextep", "createstrategy"});

                DeleteServiceHelper.delete("mc_eslog_entity", new QFilter[]{new QFilter("id", "in", ids)});

                String msg = String.format(ResManager.loadKDString("ES服务[%s]删除成功。", "ESServiceListPlugin_2", "bos-mc-formplugin"), String.join(",", names));
                Tools.addLog("mc_eslog_entity", ResManager.loadKDString("删除", "ESServiceListPlugin_3", "bos-mc-formplugin"), msg);
                // The list is refreshed and the selection cleared only on success; on failure the
                // selection stays for a retry.
                bill.refreshData();
                bill.clearSelection();

                getView().showSuccessNotification(msg);
            } catch (Exception exception) {
                handle.markRollback();
                String msg = String.format(ResManager.loadKDString("ES服务[%s]删除失败。", "ESServiceListPlugin_4", "bos-mc-formplugin"), String.join(",", names));
                Tools.addLog("mc_eslog_entity", ResManager.loadKDString("删除", "ESServiceListPlugin_3", "bos-mc-formplugin"), msg);
                getView().showErrorNotification(msg);
            }
        }
    }

    /**
     * Returns true when no selected ES service is referenced by any data center, or when nothing
     * is selected; otherwise it shows one combined message listing every reference, grouped by
     * service number, and returns false.
     */
    private boolean validate(ListSelectedRowCollection list) {
        if (list.isEmpty()) {
            return true;
        }

        List<String> ms = new ArrayList<>(list.size());
        for (ListSelectedRow row : list) {
            Long id = (Long) row.getPrimaryKeyValue();

            List<String> sub = new ArrayList<>(32);
            // Data centers are queried again for each selected row, and the tenant number cache is
            // rebuilt per row, so each tenant is looked up at most once per row.
            DynamicObjectCollection dcs = getDataCenters();
            Map<Long, String> tenantNumberMap = new HashMap<>(dcs.size());
            for (DynamicObject dc : dcs) {
                String name = dc.getString("name");
                long tenantId = dc.getLong("tenantid");
                String tenantNumber = tenantNumberMap.get(tenantId);
                // An empty tenant number is treated as not cached, so such a tenant is fetched
                // from TenantService again on its next data center.
                if (StringUtils.isEmpty(tenantNumber)) {
                    tenantNumber = TenantService.getNumber(tenantId);
                    tenantNumberMap.put(tenantId, tenantNumber);
                }

                //Check ESCluster
                long es = dc.getLong("escluster");
                if (id == es) {
                    sub.add(String.format(ResManager.loadKDString("数据中心[%1$s]ES集群，所属租户[%2$s]", "ESServiceListPlugin_5", "bos-mc-formplugin"),
                            name, tenantNumber));
                }

                //Check ESLogArchiveInfo
                es = getEsCluster(dc.getString("eslogarchiveinfo"));
                if (id == es) {
                    sub.add(String.format(ResManager.loadKDString("数据中心[%1$s]操作日志，所属租户[%2$s]", "ESServiceListPlugin_6", "bos-mc-formplugin"),
                            name, tenantNumber));
                }

                // Check ESLogIds
                String esIds = dc.getString("eslogids");
                if (StringUtils.isEmpty(esIds)) {
                    continue;
                }
                // The id list is comma separated and non-numeric pieces are skipped; for example
                // "3,x,7" compares 3 and 7, and each match adds a line.
                for (String idStr : esIds.split(",")) {
                    if (StringUtils.isNumeric(idStr) && id == Long.parseLong(idStr)) {
                        sub.add(String.format(ResManager.loadKDString("数据中心[%1$s]操作日志，所属租户[%2$s]", "ESServiceListPlugin_6", "bos-mc-formplugin"),
                                name, tenantNumber));
                    }
                }
            }
            if (!sub.isEmpty()) {
                ms.add(String.format(ResManager.loadKDString("ES服务[%1$s]被引用如下：\n%2$s\n", "ESServiceListPlugin_7", "bos-mc-formplugin"),
                        row.getNumber(), String.join("\n", sub)));
            }
        }

        if (ms.isEmpty()) {
            return true;
        }
        getView().showMessage(ResManager.loadKDString("部分ES服务已被引用，无法删除。", "ESServiceListPlugin_8", "bos-mc-formplugin"), String.join("\n", ms), null);
        return false;
    }

    /**
     * Reads every data center and keeps only those that hold some ES reference: a nonzero cluster,
     * archive info, or a log id list.
     */
    private static DynamicObjectCollection getDataCenters() {
        DynamicObjectCollection dcs = QueryServiceHelper.query("mc_datacenter_entity",
                "id,number,name,tenantid,escluster,eslogarchiveinfo,eslogids", null);
        dcs.removeIf(dc -> {
            long esCluster = dc.getLong("escluster");
            String esArchive = dc.getString("eslogarchiveinfo");
            String esLogIds = dc.getString("eslogids");
            return 0L == esCluster && StringUtils.isEmpty(esArchive) && StringUtils.isEmpty(esLogIds);
        });
        return dcs;
    }

    /**
     * Returns the esCluster value from archive info JSON, or 0 when the text is empty or parsing
     * fails; failures are only logged at info level.
     */
    private static long getEsCluster(String archiveInfo) {
        if (StringUtils.isEmpty(archiveInfo)) {
            return 0L;
        }

        try {
            JSONObject info = JSONObject.parseObject(archiveInfo);
            return info.getLongValue("esCluster");
        } catch (Exception e) {
            LOGGER.info(String.format("Get es cluster from archive info error: %s.", e.getMessage()));
        }

        return 0L;
    }
}
