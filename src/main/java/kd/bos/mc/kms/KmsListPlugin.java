/*
 * Drives the list of master key records: before each page is sent it fills in every row's tenant
 * numbers and a deletion note, and after binding it colours each row's status cell. Toolbar clicks
 * work on exactly one selected key. They reload the key's stored status, check it, and then either
 * show a Yes/No confirm whose callback id is the button key, or open the modal delete form.
 * confirmCallBack reads the selected row again, writes the new status, saves it, logs the result
 * and refreshes the list. The button key constants are the shared link between itemClick and
 * confirmCallBack.
 */
package kd.bos.mc.kms;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mc.service.KmsService;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang.ArrayUtils;

public class KmsListPlugin extends AbstractListPlugin {

    /**
     * 列表
     */
    private final static String BILL_LIST = "billlistap";

    /**
     * 工具栏
     */
    private final static String TOOLBAR = "toolbarap";

    /**
     * 启用
     */
    private final static String BUTTON_ENABLE = "enablekey";

    /**
     * 禁用
     */
    private final static String BUTTON_DISABLE = "disablekey";

    /**
     * 删除
     */
    private final static String BUTTON_DELETE = "deletekey";

    /**
     * 取消删除
     */
    private final static String BUTTON_UN_DELETE = "undeletekey";

    /**
     * 归档
     */
    private final static String BUTTON_ARCHIVE = "archivekey";

    /**
     * 取消归档
     */
    private final static String BUTTON_UN_ARCHIVE = "unarchivekey";

    /**
     * 状态
     */
    private final static String FIELD_STATUS = "keystatus";

    /**
     * Toolbar item clicks reach itemClick only because of this registration; without it none of
     * the button handlers below would ever run.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners(TOOLBAR);
    }

    /**
     * Runs for each page of rows before it is packaged for the client. The tenants for the whole
     * page are fetched in one service call by id, not once per row.
     */
    public void beforePackageData(BeforePackageDataEvent e) {
        DynamicObjectCollection pageData = e.getPageData();
        // Collecting into a set collapses duplicate ids, so each key is looked up once.
        Set<Long> ids = pageData.stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
        DynamicObject[] kmsTenants = KmsService.getKmsTenants(ids);
        Map<Long, String> tenantInfo = new HashMap<>(kmsTenants.length);
        for (DynamicObject kms : kmsTenants) {
            DynamicObjectCollection tenants = kms.getDynamicObjectCollection("tenant");
            // Keys with a null or empty tenant collection still get an entry, an empty string, so
            // their rows show blank.
            String numbers = "";
            if (Objects.nonNull(tenants) && !tenants.isEmpty()) {
                // Tenant entries whose property at index 1 is null are dropped. The remaining
                // tenant numbers are joined with ";", so tenants numbered A and B give "A;B".
                numbers = tenants.stream()
                        .filter(x -> Objects.nonNull(x.get(1)))
                        .map(x -> x.getDynamicObject(1).getString("number"))
                        .collect(Collectors.joining(";"));
            }
            tenantInfo.put(kms.getLong("id"), numbers);
        }

        for (DynamicObject data : pageData) {
            // The joined tenant numbers are written into the keyfile field. A row whose id was not
            // returned by getKmsTenants gets null.
            data.set("keyfile", tenantInfo.get(data.getLong("id")));
            KmsCmkStatus status = KmsCmkStatus.get(data.getInt("keystatus"));
            // Only keys scheduled for deletion that have a deletion time get a note. The note
            // fills the localized template with the date formatted by DateUtils.getDate.
            if (KmsCmkStatus.DELETED == status && Objects.nonNull(data.get("deletetime"))) {
                Date deleteTime = data.getDate("deletetime");
                String note = String.format(ResManager.loadKDString("将于%s彻底删除。", "KmsListPlugin_0", "bos-mc-formplugin"),
                        DateUtils.getDate(deleteTime));
                data.set("note", note);
            }
        }
    }

    /**
     * Builds a map from each row's primary key to its row key on the current page. It then reloads
     * those keys and adds one foreground-colour style per key on the status cell.
     */
    @Override
    public void afterBindData(EventObject e) {
        BillList billList = this.getControl(BILL_LIST);
        ListSelectedRowCollection rows = billList.getCurrentListAllRowCollection();

        Map<Long, Integer> idIndexMap = new HashMap<>(rows.size());
        for (ListSelectedRow row : rows) {
            // The cast assumes the list's primary keys are Long values.
            Long id = (Long) row.getPrimaryKeyValue();
            idIndexMap.put(id, row.getRowKey());
        }

        DynamicObjectCollection kmsList = KmsService.getKms(idIndexMap.keySet());

        List<CellStyle> styles = new ArrayList<>();
        // 使用 Map<状态, 颜色值> 进行配色。
        Map<KmsCmkStatus, String> colorMap = getStatusColorMap();
        for (DynamicObject kms : kmsList) {
            long id = kms.getLong("id");
            Integer index = idIndexMap.get(id);
            // Keys returned by the service that are not on the current page are skipped, since
            // they have no row to style.
            if (Objects.isNull(index)) {
                continue;
            }
            KmsCmkStatus status = KmsCmkStatus.get(kms.getInt("keystatus"));
            CellStyle style = new CellStyle();
            style.setRow(index);
            style.setFieldKey(FIELD_STATUS);
            // A status missing from the colour map gets a null colour, because only the four
            // statuses have entries.
            style.setForeColor(colorMap.get(status));
            styles.add(style);
        }
        billList.setCellStyle(styles);

        // After each bind the list's ismul metadata is set to false through updateControlMetadata.
        Map<String, Object> listStyle = new HashMap<>(1);
        listStyle.put("ismul", Boolean.FALSE);
        this.getView().updateControlMetadata(BILL_LIST, listStyle);
    }

    /**
     * Nothing happens with no selection. The key is reloaded by id, so each status check uses the
     * stored value rather than what the list row shows.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        BillList billList = this.getControl(BILL_LIST);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.isEmpty()) {
            return;
        }
        // Batch actions are refused because confirmCallBack only acts on the first selected row.
        if (selectedRows.size() > 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("不允许批量操作，请选中一项执行。", "KmsListPlugin_1",
                            "bos-mc-formplugin"));
            return;
        }
        Long id = (Long) selectedRows.get(0).getPrimaryKeyValue();
        DynamicObject kms = KmsService.getKms(id);
        String name = kms.getString("name");
        KmsCmkStatus status = KmsCmkStatus.get(kms.getInt("keystatus"));
        String key = evt.getItemKey();
        // Each case checks that the key is in an allowed source status. Every case except delete
        // passes the button key as the confirm callback id, and confirmCallBack switches on that
        // id.
        switch (key) {
            case BUTTON_ENABLE: {
                if (KmsCmkStatus.DISABLED != status) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("只有“已禁用”状态才能启用。",
                                    "KmsListPlugin_2", "bos-mc-formplugin"));
                    return;
                }
                // Enabling is refused if any tenant of this key already has an enabled key. The
                // tenant numbers are listed in the message joined with "、".
                List<String> tenantNumbers = KmsService.getExistsEnabledTenants(kms);
                if (!tenantNumbers.isEmpty()) {
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("租户[%s]已有启用的主密钥，请确认。",
                                    "KmsListPlugin_3", "bos-mc-formplugin"),
                            String.join("、", tenantNumbers)));
                    return;
                }
                this.getView().showConfirm(
                        String.format(ResManager.loadKDString("确认启用密钥[%s]？",
                                "KmsListPlugin_4", "bos-mc-formplugin"), name),
                        MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener(key));
                break;
            }
            case BUTTON_DISABLE: {
                if (KmsCmkStatus.ENABLED != status) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("只有“已启用”状态才能禁用。",
                                    "KmsListPlugin_5", "bos-mc-formplugin"));
                    return;
                }
                this.getView().showConfirm(
                        String.format(ResManager.loadKDString("确认禁用密钥[%s]？",
                                "KmsListPlugin_6", "bos-mc-formplugin"), name),
                        MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener(key));
                break;
            }
            case BUTTON_DELETE: {
                // Scheduled deletion is allowed only from disabled or archived.
                if (KmsCmkStatus.DISABLED != status && KmsCmkStatus.ARCHIVED != status) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("只有“已禁用”或“已归档”状态才能计划删除。",
                                    "KmsListPlugin_7", "bos-mc-formplugin"));
                    return;
                }
                // Deletion is also refused while a data key still references this key id.
                if (KmsService.existsDataKey(id)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("该主密钥下已有工作密钥被引用，无法执行计划删除。",
                                    "KmsListPlugin_8", "bos-mc-formplugin")
                    );
                    return;
                }
                // Delete does not change the status here. It opens the modal mc_kms_delete form
                // with the key id as a custom parameter, and that form's close callback
                // "kms_delete" triggers a refresh in closedCallBack.
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("mc_kms_delete");
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                fsp.setCustomParam("id", id);
                fsp.setCloseCallBack(new CloseCallBack(this, "kms_delete"));
                this.getView().showForm(fsp);
                break;
            }
            case BUTTON_UN_DELETE: {
                if (KmsCmkStatus.DELETED != status) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("只有“计划删除”状态才能取消删除。",
                                    "KmsListPlugin_9", "bos-mc-formplugin"));
                    return;
                }
                this.getView().showConfirm(
                        String.format(ResManager.loadKDString("确认取消删除密钥[%s]？",
                                "KmsListPlugin_10", "bos-mc-formplugin"), name),
                        MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener(key));
                break;
            }
            case BUTTON_ARCHIVE: {
                // Archiving is allowed only from enabled or disabled.
                if (!ArrayUtils.contains(new KmsCmkStatus[]{KmsCmkStatus.ENABLED, KmsCmkStatus.DISABLED}, status)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("只有“已启用/已禁用”状态才能归档。",
                                    "KmsListPlugin_11", "bos-mc-formplugin"));
                    return;
                }
                this.getView().showConfirm(
                        String.format(ResManager.loadKDString("确认归档密钥[%s]？",
                                "KmsListPlugin_12", "bos-mc-formplugin"), name),
                        MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener(key));
                break;
            }
            case BUTTON_UN_ARCHIVE: {
                if (KmsCmkStatus.ARCHIVED != status) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("只有“已归档”状态才能取消归档。",
                                    "KmsListPlugin_13", "bos-mc-formplugin"));
                    return;
                }
                this.getView().showConfirm(
                        String.format(ResManager.loadKDString("确认取消归档密钥[%s]？",
                                "KmsListPlugin_14", "bos-mc-formplugin"), name),
                        MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener(key));
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Only the delete form's close refreshes the list; other action ids do nothing beyond the
        // superclass handling.
        if (StringUtils.equals(e.getActionId(), "kms_delete")) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Any answer other than Yes leaves the key unchanged. The id comes from the first row selected
     * now, which is expected to be the row confirmed in itemClick.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        if (!MessageBoxResult.Yes.equals(e.getResult())) {
            return;
        }
        BillList billList = this.getControl(BILL_LIST);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Long id = (Long) selectedRows.get(0).getPrimaryKeyValue();
        // The record is loaded with getKms4Save so that it can be passed to
        // SaveServiceHelper.save.
        DynamicObject data = KmsService.getKms4Save(id);
        String operation = "";
        switch (e.getCallBackId()) {
            case BUTTON_ENABLE:
                // The status is stored as the string form of the status code from getStatus.
                data.set(FIELD_STATUS, String.valueOf(KmsCmkStatus.ENABLED.getStatus()));
                operation = ResManager.loadKDString("启用密钥",
                        "KmsListPlugin_15", "bos-mc-formplugin");
                break;
            case BUTTON_DISABLE:
                data.set(FIELD_STATUS, String.valueOf(KmsCmkStatus.DISABLED.getStatus()));
                operation = ResManager.loadKDString("禁用密钥",
                        "KmsListPlugin_16", "bos-mc-formplugin");
                break;
            case BUTTON_ARCHIVE:
                data.set(FIELD_STATUS, String.valueOf(KmsCmkStatus.ARCHIVED.getStatus()));
                operation = ResManager.loadKDString("密钥归档",
                        "KmsListPlugin_17", "bos-mc-formplugin");
                break;
            case BUTTON_UN_ARCHIVE:
                // Cancelling an archive returns the key to disabled, not enabled. Cancelling a
                // deletion does the same.
                data.set(FIELD_STATUS, String.valueOf(KmsCmkStatus.DISABLED.getStatus()));
                operation = ResManager.loadKDString("取消归档",
                        "KmsListPlugin_18", "bos-mc-formplugin");
                break;
            case BUTTON_UN_DELETE:
                data.set(FIELD_STATUS, String.valueOf(KmsCmkStatus.DISABLED.getStatus()));
                // Clears the stored note so no deletion notice remains once the key is no longer
                // scheduled for deletion.
                data.set("note", "");
                operation = ResManager.loadKDString("取消删除",
                        "KmsListPlugin_19", "bos-mc-formplugin");
                break;
            // An unknown callback id leaves the status unchanged and the operation name empty, yet
            // the record is still saved and a message is shown.
            default:
                break;
        }
        String name = data.getString("name");
        // On success the message is logged under mc_kms_entity, shown, and the list is refreshed.
        // On failure the exception message is logged and the user sees a generic failure notice.
        try {
            SaveServiceHelper.save(new DynamicObject[]{data});
            String msg =
                    String.format(ResManager.loadKDString("密钥[%1$s]执行%2$s成功。",
                            "KmsListPlugin_20", "bos-mc-formplugin"), name, operation);
            Tools.addLog("mc_kms_entity", operation, msg);
            this.getView().showSuccessNotification(msg);
            this.getView().invokeOperation("refresh");
        } catch (Exception ex) {
            Tools.addLog("mc_kms_entity", operation, ex.getMessage());
            this.getView().showErrorNotification(
                    String.format(ResManager.loadKDString("密钥[%1$s]执行%2$s失败，请查看日志。",
                            "KmsListPlugin_21", "bos-mc-formplugin"), name, operation));
        }

    }

    /**
     * 状态配色，使用 Map<状态, 颜色值> 进行配色。
     *
     * @return Map
     */
    private static Map<KmsCmkStatus, String> getStatusColorMap() {
        // Maps each of the four statuses to a colour name used as the status cell's foreground
        // colour. The initial capacity matches the four entries.
        Map<KmsCmkStatus, String> colorMap = new HashMap<>(4);
        colorMap.put(KmsCmkStatus.ENABLED, "green");
        colorMap.put(KmsCmkStatus.DISABLED, "red");
        colorMap.put(KmsCmkStatus.ARCHIVED, "orange");
        colorMap.put(KmsCmkStatus.DELETED, "gray");
        return colorMap;
    }
}
