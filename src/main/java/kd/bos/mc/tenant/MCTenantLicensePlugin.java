/*
 * Drives the license tab of a tenant form. Users can import a license file, download licenses from
 * a cloud service, restore a historical license file, or clear current and temporary licenses.
 * Results show in a card entry of licenses and a detail list for the selected card. Every path
 * that changes a license passes a list of content maps to updateLicense, which caches them as JSON
 * in the page cache and hands them to saveLicense. saveLicense either asks for confirmation, opens
 * a version comparison form, or writes the licenses and refreshes the view. The confirm and close
 * callbacks read the cached contents and entry point back and call updateLicense again, and flags
 * in the page cache let that second pass skip the check the user already accepted.
 */
package kd.bos.mc.tenant;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.kd.tenant.license.License;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.ListExpandEvent;
import kd.bos.form.field.events.ListExpandListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.data.TenantType;
import kd.bos.mc.license.LicenseSource;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.permit.PermissionServiceHelper;
import kd.bos.mc.service.GrayLicenseService;
import kd.bos.mc.service.LicenseAccessService;
import kd.bos.mc.service.LicenseFileService;
import kd.bos.mc.service.LicenseService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.CacheMCData;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.utils.TmpLicenseUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UserUtils;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.upload.UploadOption;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * Form plugin that also listens for uploads on a hidden button and for row clicks on the license
 * card entry. It keeps its cross-request state (selected license, cached contents, confirmation
 * flags) in the page cache rather than in fields.
 */
public class MCTenantLicensePlugin extends AbstractFormPlugin implements UploadListener, RowClickEventListener {
    /**
     * Upload target for the import dialog. upload() ignores events from any other control, and
     * afterBindData keeps this button invisible.
     */
    private static final String BUTTON_HIDDEN = "buttonhidden";
    /**
     * Operation key, confirm or close callback id, and entry point in CURRENT_ENTRYPOINT, all at
     * once.
     */
    private static final String BUTTON_LICENCE_IMPORT = "licenceimport";
    private static final String BUTTON_LICENCE_ONLINE = "licenceupload";

    private static final String BUTTON_BAR_DELLIC = "dellic";
    private static final String BUTTON_BAR_DEL_TMP_LIC = "deltmplic";
    private static final String BUTTON_BAR_ADDLIC = "addlic";
    private static final String BUTTON_BAR_HISLIC = "hislic";
    /**
     * Key of the add button. It is also the close-callback id of the update form and a
     * confirm-callback id, so the same name reaches click, closedCallBack and confirmCallBack.
     */
    private static final String BUTTON_ENTRY_ADD = "addlicentry";

    /**
     * Key of the detail list for the selected card. LicenseCreateListDataProvider compares against
     * it to choose the provider.
     */
    private static final String LICENSE_BILL_LIST = "billlistap";
    private static final String LICENSE_TEMP_BILL_LIST = "templic";
    /**
     * Card entry holding one row per current license. loadLicenseEntryData rebuilds it.
     */
    private static final String LICENSE_ENTRY = "licenseentry";

    private static final String LICENSE_PROD_NAME = "licprodname";
    private static final String LICENSE_PROD_SN = "licprodsn";
    private static final String LICENSE_PROD_TIME = "licprodtime";
    private static final String LICENSE_PROD_TYPE = "licprodtype";
    private static final String LICENSE_PROD_VERSION = "licprodversion";

    /**
     * Used both as a field of the card entry and as a page-cache key that holds the selected
     * license id as a string. An empty cache value makes the detail provider rebuild the entry.
     */
    private static final String LICENSE_ID = "licid";
    /**
     * Page-cache key for the selected card's row index as a string. The detail provider falls back
     * to row 0 when it is missing or out of range.
     */
    private static final String LICENSE_ROW = "licrow";

    /**
     * Compared with equals, so only the exact text "7.0" counts. A version such as "7.1" or "8.0"
     * never matches.
     */
    private static final String COMPARE_VERSION_LEAST = "7.0";

    /**
     * Close-callback id of the comparison form and also a page-cache key. While it holds "true",
     * saveLicense skips both the unexpired-product confirmation and the comparison. It is removed
     * only after a successful update.
     */
    private static final String COMPARE_CONFIRM = "compareConfirm";

    /**
     * JSON of the last content list given to updateLicense, which lets confirm and compare
     * callbacks rebuild it.
     */
    private static final String CACHE_CURRENT_CONTENTS = "currentContents";
    /**
     * Entry-point key of the last updateLicense call. The compare callback reuses it to keep the
     * same messages.
     */
    private static final String CACHE_CURRENT_ENTRYPOINT = "currentEntrypoint";
    /**
     * Set to "true" after the user accepts the unexpired-product confirmation. updateLicense's
     * finally block removes it, so the acceptance covers one pass only.
     */
    private static final String CACHE_CURRENT_CONFIRM = "currentConfirm";

    /**
     * Maps an entry-point key to the localized verb used in progress, success and failure texts.
     * Each caller of updateLicense passes one of the four keys put here.
     */
    private static final Map<String, String> CURRENT_ENTRYPOINT = new HashMap<>();

    /**
     * Action buttons hidden together for guest users in afterBindData.
     */
    private static final String[] BUTTONS = new String[] {BUTTON_LICENCE_ONLINE, BUTTON_LICENCE_IMPORT, BUTTON_ENTRY_ADD, BUTTON_BAR_DELLIC, BUTTON_BAR_HISLIC, BUTTON_BAR_ADDLIC, BUTTON_BAR_DEL_TMP_LIC};

    private static final Logger LOGGER = LoggerBuilder.getLogger(MCTenantLicensePlugin.class);

    static {
        // Filled once when the class loads and shared by every plugin instance. The online update
        // and the entry add button map to the same verb.
        CURRENT_ENTRYPOINT.put(BUTTON_LICENCE_IMPORT, ResManager.loadKDString("导入", "MCTenantLicensePlugin_38", "bos-mc-formplugin"));
        CURRENT_ENTRYPOINT.put(BUTTON_LICENCE_ONLINE, ResManager.loadKDString("更新", "MCTenantLicensePlugin_39", "bos-mc-formplugin"));
        CURRENT_ENTRYPOINT.put(BUTTON_ENTRY_ADD, ResManager.loadKDString("更新", "MCTenantLicensePlugin_39", "bos-mc-formplugin"));
        CURRENT_ENTRYPOINT.put(BUTTON_BAR_HISLIC, ResManager.loadKDString("恢复历史", "MCTenantLicensePlugin_39", "bos-mc-formplugin"));
    }

    @Override
    public void initialize() {
        // Each bill list gets a factory that supplies its data provider plus an expand listener.
        // The temporary list is wired only when the user has the dev-ops right; otherwise it keeps
        // its default provider.
        BillList list = this.getControl(LICENSE_BILL_LIST);
        list.addCreateListDataProviderListener(new LicenseCreateListDataProvider(list.getKey()));
        list.addListExpandListener(new LicenseListExpandListener());
        if (TmpLicenseUtils.hasDevOpsRight()) {
            BillList tempList = this.getControl(LICENSE_TEMP_BILL_LIST);
            tempList.addCreateListDataProviderListener(new LicenseCreateListDataProvider(tempList.getKey()));
            tempList.addListExpandListener(new LicenseListExpandListener());
        }

    }

    @Override
    public void registerListener(EventObject e) {
        // Only the add button is handled through click. The other buttons are operations and
        // arrive in afterDoOperation.
        addClickListeners(new String[] {BUTTON_ENTRY_ADD});

        Button button = this.getControl(BUTTON_HIDDEN);
        button.addUploadListener(this);

        // The entry grid may be absent from the form, hence the null check before adding the
        // row-click listener.
        EntryGrid licEntry = this.getControl(LICENSE_ENTRY);
        if (Objects.nonNull(licEntry)) {
            licEntry.addRowClickListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Guests see none of the action buttons. The hidden upload button stays invisible for
        // everyone because the upload dialog only targets it by key.
        getView().setVisible(!UserUtils.isGuestUser(), BUTTONS);
        getView().setVisible(Boolean.FALSE, BUTTON_HIDDEN);
        // The temporary license tab and its add button follow the dev-ops right, the same check
        // used in initialize.
        getView().setVisible(TmpLicenseUtils.hasDevOpsRight(), "tabpageap4", "addlic");
        // The license source field is shown only when the tenant type text starts with the PUBLIC
        // value.
        if (!SystemParam.getTenantType().startsWith(TenantType.PUBLIC.getValue())) {
            getView().setVisible(new Boolean(false), "licensesource");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Runs after the framework finished the operation and dispatches on its key. Unlisted keys
        // do nothing.
        final String key = args.getOperateKey();
        switch (key) {
            // 上传本地许可
            case BUTTON_LICENCE_IMPORT:
                showImportLicenseForm();
                break;
            // 从云服务下载
            case BUTTON_LICENCE_ONLINE:
                // Online update starts from the tenant's stored license source. Public or ISV
                // sources download every license content directly and return early.
                Long tenantId = (Long)getModel().getValue("id");
                Tenant tenant = TenantService.getTenantByTenantID(tenantId);
                LicenseSource ls = tenant.getLicenseSource();
                if (ls.isFromPublic() || ls.isFromIsv()) {
                    updateLicense4Public(tenant);
                    return;
                }
                // For other sources, licenses eligible for update are looked up by signature. When
                // none exist, the user is sent to the manual update form to enter a serial number
                // and CD key.
                DynamicObjectCollection licenses = LicenseService.get4Update(tenant.getSignature());
                if (licenses.isEmpty()) {
                    showUpdateLicenseForm();
                    return;
                }
                // Three parallel lists: index i of each belongs to the same license record, so all
                // three must stay the same length and order.
                List<String> sns = new ArrayList<>();
                List<String> cdKeys = new ArrayList<>();
                List<String> codes = new ArrayList<>();
                for (DynamicObject lic : licenses) {
                    sns.add(lic.getString("productno"));
                    cdKeys.add(lic.getString("cdkey"));
                    codes.add(lic.getString("prodinstcode"));
                }
                // Passes the operation key so messages use the online-update verb.
                this.updateLicense(key, sns, cdKeys, codes);
                break;
            case BUTTON_BAR_ADDLIC:
                // The right is checked again here, so the operation does nothing for a user
                // without it even if the operation fires.
                if (TmpLicenseUtils.hasDevOpsRight()) {
                    this.showTempLicLoginForm();
                }
                break;
            case BUTTON_BAR_HISLIC:
                this.showHistoryLicForm();
                break;
            // Both clear actions only ask here. The actual clearing runs in confirmCallBack under
            // the same key after a Yes.
            case BUTTON_BAR_DELLIC:
                this.getView().showConfirm(ResManager.loadKDString("确认清除当前使用的许可？", "MCTenantLicensePlugin_0", "bos-mc-formplugin"),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener(key, this));
                break;
            case BUTTON_BAR_DEL_TMP_LIC:
                this.getView().showConfirm(ResManager.loadKDString("确认清除临时许可？", "MCTenantLicensePlugin_1", "bos-mc-formplugin"),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener(key, this));
                break;
        }
    }

    /** 点击新增许可：校验租户操作权限后打开更新许可表单
     * */
    @Override
    public void click(EventObject evt) {
        // Permission is checked before the source key, so a user without tenant-modify permission
        // gets the tip on any registered click.
        if (!PermissionServiceHelper.tenantModify()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("当前账号无该租户操作权限。", "MCTenantLicensePlugin_2", "bos-mc-formplugin"));
            return;
        }

        final Control source = (Control) evt.getSource();
        final String key = source.getKey();
        if (!BUTTON_ENTRY_ADD.equals(key)) {
            return;
        }
        this.showUpdateLicenseForm();
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        final Control source = (Control) evt.getSource();
        if (!LICENSE_ENTRY.equals(source.getKey())) {
            return;
        }
        // The card's license id is compared with the cached one. Clicking the already selected
        // card does nothing. Otherwise the id and row are cached and the detail list is refreshed
        // without force, so the provider uses this row.
        final int row = evt.getRow();
        final long licId = (long)getModel().getValue(LICENSE_ID, row);
        final String licIdStr = String.valueOf(licId);
        if (licIdStr.equals(getPageCache().get(LICENSE_ID))) {
            return;
        }
        this.getPageCache().put(LICENSE_ID, licIdStr);
        this.getPageCache().put(LICENSE_ROW, String.valueOf(row));
        loadLicenseData(false);
    }

    /**
     * 二次确认回调：确认后继续更新许可，或清空许可、临时许可。
     * */
    @Override
    public void confirmCallBack(final MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        // Any answer other than Yes ends here. Only a No on the entry-add confirmation reopens the
        // update form, prefilled with whatever the page cache holds under "sn" and "cdKey".
        if (MessageBoxResult.Yes != e.getResult()) {
            if (BUTTON_ENTRY_ADD.equals(callBackId)) {
                this.showUpdateLicenseForm(this.getPageCache().get("sn"), this.getPageCache().get("cdKey"));
            }
            return;
        }
        switch (callBackId) {
            case BUTTON_LICENCE_ONLINE:
            case BUTTON_LICENCE_IMPORT:
            case BUTTON_BAR_HISLIC:
            case BUTTON_ENTRY_ADD:
                // All four update entry points share one continuation: the contents cached by
                // updateLicense are rebuilt. If the cache expired, the user is asked to import
                // again.
                final String caches = this.getPageCache().get(MCTenantLicensePlugin.CACHE_CURRENT_CONTENTS);
                if (StringUtils.isEmpty(caches)) {
                    this.getView().showTipNotification(ResManager.loadKDString("页面缓存失效，请重新导入许可。", "MCTenantLicensePlugin_3", "bos-mc-formplugin"));
                    return;
                }
                final Long tenantId = (Long)getModel().getValue("id");
                final Tenant tenant = TenantService.getTenantByTenantID(tenantId);
                // The flag makes saveLicense ignore the unexpired-product tips on this pass. The
                // comparison step can still open, because it depends on the compare flag instead.
                this.getPageCache().put(CACHE_CURRENT_CONFIRM, Boolean.TRUE.toString());
                // callBackId is the entry point saveLicense passed to the confirm, so the second
                // pass keeps the original verb.
                this.updateLicense(callBackId, tenant, LicenseService.getContentsByCaches(caches));
                break;
            case BUTTON_BAR_DELLIC:
                // Clearing disables every license under the tenant signature and logs under the
                // tenant number.
                final String signature = (String) this.getModel().getValue("signature");
                LicenseService.disableAll(signature);
                this.getView().showSuccessNotification(ResManager.loadKDString("清空许可成功。", "MCTenantLicensePlugin_8",
                        "bos-mc-formplugin"));
                String number = (String)this.getModel().getValue("billno");
                Tools.addLog("mc_tenants", ResManager.loadKDString("清空许可", "MCTenantLicensePlugin_9", "bos-mc-formplugin"),
                        String.format(ResManager.loadKDString("租户[%s]清空许可成功", "MCTenantLicensePlugin_10", "bos-mc-formplugin"), number));
                // Forced reload drops the cached selection, so the card entry is rebuilt from the
                // now-cleared data.
                loadLicenseData(true);
                break;

            case BUTTON_BAR_DEL_TMP_LIC:
                // Temporary licenses are removed by tenant id, and only the temporary list is
                // refreshed; the card entry is left as is.
                final long id = (long) this.getModel().getValue("id");
                TmpLicenseUtils.delete4Display(id);
                this.getView().showSuccessNotification(ResManager.loadKDString("清空临时许可成功。", "MCTenantLicensePlugin_11",
                        "bos-mc-formplugin"));
                number = (String)this.getModel().getValue("billno");
                Tools.addLog("mc_tenants", ResManager.loadKDString("清空许可", "MCTenantLicensePlugin_9", "bos-mc-formplugin"),
                        String.format(ResManager.loadKDString("租户[%s]清空临时许可成功", "MCTenantLicensePlugin_12", "bos-mc-formplugin"), number));
                loadTempLicenseData();
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        final Object returnData = e.getReturnData();
        final String actionId = e.getActionId();
        // actionId is the callback id given when the child form was opened and tells which form
        // just closed.
        switch (actionId) {
            case BUTTON_ENTRY_ADD:
                // The update form returns a map only when the user submitted. Any other return
                // value, including null, is ignored.
                if (!(returnData instanceof Map)) {
                    return;
                }
                Map<String, String> info = (Map<String, String>)returnData;
                // One serial number and CD key from the form become single-element lists with an
                // empty product instance code, then go through the API download path.
                this.updateLicense(actionId, Collections.singletonList(info.get("sn")),
                        Collections.singletonList(info.get("cdKey")),
                        Collections.singletonList(StringUtils.getEmpty()));
                break;
            // The temporary license form closed, so its list is reloaded to show any new rows.
            case LICENSE_TEMP_BILL_LIST:
                this.loadTempLicenseData();
                break;
            case BUTTON_BAR_ADDLIC:
                if (returnData instanceof Map) {
                    Map<String, Object> para = (Map<String, Object>)e.getReturnData();
                    // The login dialog result opens the temporary license form only when its map
                    // holds YZJ_Login set to true. A missing key or false does nothing.
                    if (para.get("YZJ_Login") != null && (boolean)para.get("YZJ_Login")) {
                        this.showTempLicForm();
                    }
                }
                break;
            case BUTTON_BAR_HISLIC:
                // The history list is single-select. The primary key of the first selected row is
                // the license file id, and an empty selection does nothing.
                if (!(returnData instanceof ListSelectedRowCollection)) {
                    return;
                }
                ListSelectedRowCollection data = (ListSelectedRowCollection) returnData;
                if (!data.isEmpty()) {
                    final String licenseFileId = (String)data.get(0).getPrimaryKeyValue();
                    this.recoverLicense(licenseFileId);
                }
                break;
            case MCTenantLicensePlugin.COMPARE_CONFIRM:
                // The comparison form returns a Boolean. Only true continues; false or a missing
                // value leaves the licenses unchanged.
                if (!(returnData instanceof Boolean)) {
                    return;
                }
                Boolean execute = (Boolean) returnData;
                if (!execute) {
                    return;
                }
                // Same cached contents as the confirm path. They must still be present because the
                // comparison form was opened from inside updateLicense.
                final String caches = this.getPageCache().get(MCTenantLicensePlugin.CACHE_CURRENT_CONTENTS);
                if (StringUtils.isEmpty(caches)) {
                    this.getView().showTipNotification(ResManager.loadKDString("页面缓存失效，请重新导入许可。", "MCTenantLicensePlugin_3", "bos-mc-formplugin"));
                    return;
                }
                final Long tenantId = (Long)getModel().getValue("id");
                final Tenant tenant = TenantService.getTenantByTenantID(tenantId);
                List<Map<String, Object>> contents = LicenseService.getContentsByCaches(caches);
                // Setting the compare flag makes saveLicense skip both the unexpired confirmation
                // and the comparison on this pass.
                this.getPageCache().put(MCTenantLicensePlugin.COMPARE_CONFIRM, Boolean.TRUE.toString());
                // Reuses the entry point cached by the earlier pass, so an import that needed
                // comparison still reports with the import verb.
                this.updateLicense(this.getPageCache().get(CACHE_CURRENT_ENTRYPOINT), tenant, contents);
                break;
            default:
                break;
        }
    }

    /** 上传许可回调
     * */
    @Override
    public void upload(UploadEvent evt) {
        final Control source = (Control) evt.getSource();
        final String key = source.getKey();
        // Only uploads started by showImportLicenseForm, which targets the hidden button, are
        // processed.
        if (!BUTTON_HIDDEN.equals(key)) {
            return;
        }
        List<Map<String, Object>> contents;
        try {
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在上传...", "MCTenantLicensePlugin_47",
                    "bos-mc-formplugin")));
            // Uploaded files are read into content maps. Gray-release licenses make verify return
            // false, and the thrown exception sends control to the catch like any read error.
            contents = LicenseService.getContentsByFiles(evt.getUrls());
            if (!GrayLicenseService.verify(contents)) {
                throw new Exception(ResManager.loadKDString("此处不支持灰度许可的导入，请在灰度特性管理页签中导入",
                        "MCTenantLicensePlugin_16", "bos-mc-formplugin"));
            }
        } catch (Exception e) {
            // On any failure the list becomes empty, so the check below stops the flow after the
            // error is shown.
            contents = new ArrayList<>();
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("上传许可文件失败：%s。", "MCTenantLicensePlugin_21",
                    "bos-mc-formplugin"), e.getMessage()));
        } finally {
            // The loading mask is hidden on success and failure alike, before any update starts
            // its own mask.
            this.getView().hideLoading();
        }

        if (contents.isEmpty()) {
            return;
        }

        Long tenantId = (Long)getModel().getValue("id");
        Tenant tenant = TenantService.getTenantByTenantID(tenantId);
        // Uploaded contents always report with the import verb.
        updateLicense(BUTTON_LICENCE_IMPORT, tenant, contents);


    }
    /** 恢复指定历史许可
     * @param licenseFileId 许可文件 id
     * */
    private void recoverLicense(String licenseFileId) {
        Long tenantId = (Long)getModel().getValue("id");
        Tenant tenant = TenantService.getTenantByTenantID(tenantId);

        // A historical file record becomes one content map with the same "sn" and "content" keys
        // as the other sources, so it can go through the normal update path.
        final DynamicObject file = LicenseFileService.get4Recover(licenseFileId);
        Map<String, Object> content = new HashMap<>();
        content.put("sn", file.getString("number"));
        content.put("content", file.getString("content"));
        this.updateLicense(BUTTON_BAR_HISLIC, tenant, Collections.singletonList(content));
    }

    /** 从公有云下载许可并更新
     * @param tenant 当前租户
     * */
    private void updateLicense4Public(Tenant tenant) {
        List<Map<String, Object>> contents ;
        try {
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在下载...", "MCTenantLicensePlugin_4",
                    "bos-mc-formplugin")));
            // Downloads all licenses for the tenant from the public source. A failure is logged,
            // notified and written to the tenant log, and the empty list stops the update.
            contents = LicenseService.getContentsByPublic(tenant);
        } catch (Exception e) {
            contents = new ArrayList<>();
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            this.getView().showErrorNotification(ResManager.loadKDString("下载许可失败：%s。", "MCTenantLicensePlugin_5",
                    "bos-mc-formplugin", e.getMessage()));
            Tools.addLog("mc_tenants", ResManager.loadKDString("下载许可", "MCTenantLicensePlugin_6", "bos-mc-formplugin"),
                    ResManager.loadKDString("租户[%s]下载许可失败：%s。", "MCTenantLicensePlugin_7", "bos-mc-formplugin",
                            tenant.getBillNo(), e.getMessage()));
        } finally {
            this.getView().hideLoading();
        }

        if (contents.isEmpty()) {
            return;
        }
        // Reports with the online-update verb, matching the operation that triggered it.
        updateLicense(BUTTON_LICENCE_ONLINE, tenant, contents);

    }

    /**
     * Shared by the automatic online update and the manual update form. Both pass parallel serial
     * number, CD key and instance code lists, which are turned into content maps through the
     * license API.
     */
    private void updateLicense(String currentEntrypoint, List<String> sns, List<String> cdKeys, List<String> codes) {
        Long tenantId = (Long)getModel().getValue("id");
        Tenant tenant = TenantService.getTenantByTenantID(tenantId);
        List<Map<String, Object>> contents;
        try {
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在下载...", "MCTenantLicensePlugin_4",
                    "bos-mc-formplugin")));
            // Any exception from the download leaves an empty list, so nothing is saved and the
            // only trace is the error notification and the tenant log entry.
            contents = LicenseService.getContentsByApi(tenant, sns, cdKeys, codes);
        } catch (Exception e) {
            contents = new ArrayList<>();
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            this.getView().showErrorNotification(ResManager.loadKDString("下载许可失败：%s。", "MCTenantLicensePlugin_5",
                    "bos-mc-formplugin", e.getMessage()));
            Tools.addLog("mc_tenants", ResManager.loadKDString("下载许可", "MCTenantLicensePlugin_6", "bos-mc-formplugin"),
                    ResManager.loadKDString("租户[%s]下载许可失败：%s。", "MCTenantLicensePlugin_7", "bos-mc-formplugin",
                            tenant.getBillNo(), e.getMessage()));
        } finally {
            this.getView().hideLoading();
        }

        // Returns without a message when the API yields no content, even when no exception
        // occurred.
        if (contents.isEmpty()) {
            return;
        }
        updateLicense(currentEntrypoint, tenant, contents);
    }

    /** 缓存许可内容并更新许可
     *  @param currentEntrypoint 当前的更新入口，即当前请求的来源
     *  @param tenant 当前租户
     *  @param contents 许可内容
     */
    private void updateLicense(String currentEntrypoint, Tenant tenant, final List<Map<String, Object>> contents) {
        // Contents and entry point are cached before saving, because saveLicense may stop to show
        // a confirm or compare form, and those callbacks rebuild the call from these two entries.
        this.getPageCache().put(MCTenantLicensePlugin.CACHE_CURRENT_CONTENTS, JSONArray.toJSONString(contents));
        this.getPageCache().put(CACHE_CURRENT_ENTRYPOINT, currentEntrypoint);
        // The verb is looked up from the entry point, for example "licenceimport" gives the import
        // verb, and it fills every message below.
        final String desc = CURRENT_ENTRYPOINT.get(currentEntrypoint);
        try {
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("%s中，请稍候。",
                    "MCTenantLicensePlugin_41", "bos-mc-formplugin", desc)));

            // A false result means a confirm or compare form was opened and the flow continues in
            // a callback, so no success message or log entry is written yet.
            if (!saveLicense(contents, tenant)) {
                return;
            }
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("%s许可成功。", "MCTenantLicensePlugin_42", "bos-mc-formplugin", desc));
            Tools.addLog("mc_tenants",
                    ResManager.loadKDString("%s许可", "MCTenantLicensePlugin_44", "bos-mc-formplugin", desc),
                    ResManager.loadKDString("租户[%s]%s许可成功。", "MCTenantLicensePlugin_45", "bos-mc-formplugin",
                            tenant.getBillNo(), desc));
        } catch (Exception e) {
            // Failures inside saving are caught here, shown to the user and logged against the
            // tenant number, so callers of this method never see the exception.
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            this.getView().showErrorNotification(
                    ResManager.loadKDString("%s许可失败：%s。", "MCTenantLicensePlugin_43", "bos-mc-formplugin", desc,
                            e.getMessage()));
            Tools.addLog("mc_tenants",
                    ResManager.loadKDString("%s许可", "MCTenantLicensePlugin_44", "bos-mc-formplugin", desc),
                    ResManager.loadKDString("租户[%s]%s许可失败：%s。", "MCTenantLicensePlugin_7", "bos-mc-formplugin",
                            tenant.getBillNo(), desc, e.getMessage()));
        } finally {
            this.getView().hideLoading();
            // Runs on every exit, so a Yes on the unexpired-product confirm applies to a single
            // pass only.
            this.getPageCache().remove(MCTenantLicensePlugin.CACHE_CURRENT_CONFIRM);
        }
    }

    private boolean saveLicense(final List<Map<String, Object>> contents, final Tenant tenant) throws Exception {
        // Contents are parsed into license objects first. The rest of the method decides whether
        // to stop for confirmation or comparison, or to write.
        List<License> licenseFiles = LicenseService.getLicenseByContents(contents);
        // showCompare is true unless the comparison form already returned true. In that case both
        // checks below are skipped.
        boolean showCompare = !Boolean.parseBoolean(getPageCache().get(COMPARE_CONFIRM));
        // Non-empty tips list products that are not yet expired. They only block the update when
        // neither confirmation flag is set.
        List<String> validTips = LicenseAccessService.beforeUpdate(licenseFiles, tenant);
        // Trace: first pass with no flags and tips present shows the confirm and returns false.
        // Yes sets the current-confirm flag, so the second pass skips the tips but may still open
        // the comparison. A true result there sets the compare flag, and the third pass writes.
        if (!validTips.isEmpty() && !Boolean.parseBoolean(this.getPageCache().get(CACHE_CURRENT_CONFIRM))) {
            if (showCompare) {
                final String msg = String.join("\n", validTips);
                this.getView().showConfirm(ResManager.loadKDString("存在产品未到期，确定更新许可？",
                                "LicenseUpdatePlugin_2", "bos-mc-formplugin"), msg, MessageBoxOptions.YesNo,
                        ConfirmTypes.Default, new ConfirmCallBackListener(getPageCache().get(CACHE_CURRENT_ENTRYPOINT), this));
                return false;
            }

        }
        // The comparison form opens only when no compare confirmation is pending and needToCompare
        // finds matching target products on both sides.
        if (showCompare && needToCompare(licenseFiles, tenant)) {
            this.showUpdateCompareForm(contents, tenant);
            return false;
        }
        // Writes the licenses for the tenant. An exception here propagates to updateLicense, which
        // reports the failure.
        LicenseService.updateLicense(licenseFiles, tenant, true);
        // The compare flag is cleared only after a successful write, so a later update starts
        // again from the first check.
        getPageCache().remove(MCTenantLicensePlugin.COMPARE_CONFIRM);
        // Forced reload clears the cached selection so the card entry reflects the new licenses.
        loadLicenseData(true);
        return true;
    }

    /** 是否需要进行版本比对
     * @param licenseFiles 许可信息
     * @param tenant 租户信息
     * */
    private boolean needToCompare(final List<License> licenseFiles, final Tenant tenant) {
        // Only the child licenses of each imported license are inspected, for product tag and
        // version.
        boolean hasVersion4Compare = false;
        boolean importHasTargetProduct = false;
        for (License licenseFile : licenseFiles) {
            for (License lic : licenseFile.getChildren()) {
                if (LicenseAccessService.isCosmicOrConstellation(lic.getProductTag())) {
                    importHasTargetProduct = true;
                    if (MCTenantLicensePlugin.COMPARE_VERSION_LEAST.equals(lic.getProductVersion())) {
                        hasVersion4Compare = true;
                    }
                }
            }
        }
        // With no current licenses for the signature there is nothing to compare, whatever was
        // imported.
        DynamicObjectCollection mcLicenses = LicenseService.getMcLicenses4Entry(tenant.getSignature());
        if (mcLicenses.isEmpty()) {
            return false;
        }
        // 存在目标产品
        boolean currentHasTargetProduct = false;
        for (DynamicObject lic : mcLicenses) {
            if (LicenseAccessService.isCosmicOrConstellation(lic.getString("producttag"))) {
                currentHasTargetProduct = true;
                if (MCTenantLicensePlugin.COMPARE_VERSION_LEAST.equals(lic.getString("productversion"))) {
                    hasVersion4Compare = true;
                }
            }
        }
        // True only when both the import and the current licenses contain a target product and
        // either side has a target product with version exactly "7.0". For example, an import of
        // target version 8.0 against a current target version 7.0 returns true, while 8.0 against
        // 8.0 returns false.
        return importHasTargetProduct && currentHasTargetProduct && hasVersion4Compare;

    }

    /** 显示许可比对的表单
     * @param contents 获取到的许可信息
     * @param tenant 当前租户
     * */
    private void showUpdateCompareForm(final List<Map<String, Object>> contents, final Tenant tenant) {
        // Modal form that receives the tenant signature and the contents as JSON. Its Boolean
        // result comes back to closedCallBack under COMPARE_CONFIRM.
        final FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("mc_license_compare");
        fsp.setCaption(ResManager.loadKDString("导入许可", "MCTenantLicensePlugin_19", "bos-mc-formplugin"));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, MCTenantLicensePlugin.COMPARE_CONFIRM));
        fsp.setCustomParam("signature", tenant.getSignature());
        fsp.setCustomParam("contents", JSONObject.toJSONString(contents));
        getView().showForm(fsp);
    }

    private void showImportLicenseForm() {
        // One file at a time with the listed suffixes, kept in temporary storage. The uploaded
        // URLs arrive in upload() because the dialog is bound to the hidden button.
        UploadOption uploadOption = new UploadOption();
        uploadOption.setMultiple(false);
        uploadOption.setTitle(ResManager.loadKDString("上传许可文件", "MCTenantLicensePlugin_30",
                "bos-mc-formplugin"));
        uploadOption.setSuffix(".dat, .data, .lic");
        uploadOption.setTempStorage(true);
        uploadOption.setUrl(String.format("attachment/upload.do?tempstorage=%s", true));
        getView().showUpload(uploadOption, BUTTON_HIDDEN);
        return;
    }

    private void showUpdateLicenseForm() {
        // Opens the update form with no serial number or CD key prefilled.
        showUpdateLicenseForm(StringUtils.getEmpty(), StringUtils.getEmpty());
    }

    /** 显示从云服务更新许可的表单
     * */
    private void showUpdateLicenseForm(final String sn, final String cdKey) {
        // The modal update form gets the tenant id and optional prefill values. It closes under
        // the entry-add id whether it was opened from the click, from the online update with no
        // eligible licenses, or from a No on the confirm.
        Map<String, Object> para = new HashMap<>();
        para.put("formId", "mc_license_update");
        FormShowParameter fsp = (FormShowParameter) FormShowParameter.createFormShowParameter(para);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        Object tenantId = getModel().getValue("id");
        fsp.setCustomParam("tenantId", tenantId);
        fsp.setCustomParam("sn", sn);
        fsp.setCustomParam("cdKey", cdKey);
        fsp.setCloseCallBack(new CloseCallBack(this, BUTTON_ENTRY_ADD));
        getView().showForm(fsp);
    }

    /** 显示选择历史许可的弹窗
     * */
    private void showHistoryLicForm() {
        // Lists license files of this tenant, excluding the ids returned by getFileIds for the
        // tenant signature.
        Object id = getModel().getValue("id");
        String softwareCode = (String) getModel().getValue("signature");
        ListShowParameter lsp = (ListShowParameter)ShowFormHelper
                .createShowListForm("t_mc_license_file_entity", true);
        lsp.setCaption(ResManager.loadKDString("历史许可列表", "MCTenantLicensePlugin_31", "bos-mc-formplugin"));

        ListFilterParameter lfp = new ListFilterParameter();
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("tenantid", "=", id));
        filters.add(new QFilter("id", "not in", LicenseService.getFileIds(softwareCode)));

        lfp.setQFilters(filters);
        lsp.setListFilterParameter(lfp);
        lsp.setMultiSelect(false);
        // This close callback is registered by plugin class name instead of the instance, unlike
        // the other forms here.
        lsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), BUTTON_BAR_HISLIC));
        getView().showForm(lsp);
    }

    private void showTempLicLoginForm() {
        // Modal login dialog that gets the tenant number. Its result decides in closedCallBack
        // whether the temporary license form opens.
        final FormShowParameter lsp = new FormShowParameter();
        lsp.setFormId("mc_temp_login_dialog");
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        final String number = (String)this.getModel().getValue("billno");
        lsp.setCustomParam("temp_login_tenant", number);
        lsp.setCloseCallBack(new CloseCallBack(this, BUTTON_BAR_ADDLIC));
        this.getView().showForm(lsp);
    }

    private void showTempLicForm() {
        final FormShowParameter parameter = new FormShowParameter();
        // Opens in a new main tab. Closing it reloads the temporary list through the
        // LICENSE_TEMP_BILL_LIST callback id.
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId("mc_temporary_newlic");
        parameter.setCustomParam("tenantId",this.getModel().getValue("id"));
        parameter.setCloseCallBack(new CloseCallBack(this, LICENSE_TEMP_BILL_LIST));
        this.getView().showForm(parameter);
    }

    private void loadLicenseData(boolean force) {
        // Forcing drops the cached license id and the entry state, so the next getData call
        // rebuilds the card entry from stored licenses. Without force, only the detail list
        // refreshes, using the cached selection.
        if (force) {
            getPageCache().remove(LICENSE_ID);
            CardEntry licEntry = (CardEntry) this.getControl(LICENSE_ENTRY);
            licEntry.clearEntryState();
        }
        BillList list = (BillList) this.getControl(LICENSE_BILL_LIST);
        list.refreshData();
        list.clearSelection();
    }

    private void loadTempLicenseData() {
        BillList tempList = (BillList) this.getControl(LICENSE_TEMP_BILL_LIST);
        tempList.refreshData();
        tempList.clearSelection();
    }

    private void loadLicenseEntryData() {
        String signature = (String) getModel().getValue("signature");
        // Without a signature the entry is left as it is.
        if (StringUtils.isEmpty(signature)) {
            return;
        }
        DynamicObjectCollection licenses = LicenseService.getMcLicenses4Entry(signature);
        // Existing rows are removed before new ones are added, so repeated calls do not duplicate
        // cards.
        this.getModel().deleteEntryData(LICENSE_ENTRY);
        for (DynamicObject lic : licenses) {
            int row = getModel().createNewEntryRow(LICENSE_ENTRY);
            this.loadLicenseEntryData(lic, row);
        }
        // Marks the model unchanged so rows filled by code are not treated as unsaved user edits.
        this.getModel().setDataChanged(false);
        if (licenses.isEmpty()) {
            return;
        }
        CardEntry cardEntry = (CardEntry)this.getControl(LICENSE_ENTRY);
        final int[] selectRows = cardEntry.getSelectRows();
        // Selects the first card only when nothing is selected, which keeps the user's choice
        // across refreshes.
        if (selectRows.length == 0) {
            cardEntry.selectCard(0);
        }

    }

    private void loadLicenseEntryData(DynamicObject lic, int row) {
        this.getModel().setValue(LICENSE_ID, lic.getLong("id"), row);
        // The product name shown is derived from a software name that depends on both the license
        // record and the tenant id.
        long tenantId = (long)getModel().getValue("id");
        String softwareName = LicenseService.getSoftwareName(lic, tenantId);
        this.getModel().setValue(LICENSE_PROD_NAME, LicenseService.getProductName(softwareName), row);
        String licSn = lic.getString("productno");
        this.getModel().setValue(LICENSE_PROD_SN, licSn, row);
        this.getModel().setValue(LICENSE_PROD_TYPE, loadLicenseType(lic), row);
        final String version = lic.getString("productversion");
        if (StringUtils.isNotEmpty(version)) {
            // A non-empty version gets a "V" prefix, for example "7.0" shows as "V7.0". An empty
            // version leaves the field unset.
            this.getModel().setValue(LICENSE_PROD_VERSION, "V" + version, row);
        }

        Object activeDate = lic.get("activedate");
        Object expDate = lic.get("expdate");
        // The validity text is set only when both activation and expiry dates exist; otherwise the
        // field stays empty.
        if (Objects.nonNull(activeDate) && Objects.nonNull(expDate)) {
            String exp = DateUtils.getDate(((Timestamp)expDate).getTime(), "yyyy-MM-dd");
            // Licenses whose serial number starts with ISVOEM or DEVOEM always show their real
            // expiry date.
            boolean isOemLic = licSn.startsWith("ISVOEM") || licSn.startsWith("DEVOEM");
            // For other licenses, an expiry in the year the code checks (2099) is replaced by the
            // localized unlimited label, so the text reads "start 至 unlimited".
            if ("2099".equals(exp.split("-")[0]) && !isOemLic) {
                exp = ResManager.loadKDString("不限", "MCTenantLicensePlugin_32", "bos-mc-formplugin");
            }
            final String validTime = String.format(ResManager.loadKDString("%1$s 至 %2$s",
                            "MCTenantLicensePlugin_33", "bos-mc-formplugin"),
                    DateUtils.getDate(((Timestamp)activeDate).getTime(), "yyyy-MM-dd"), exp);
            this.getModel().setValue(LICENSE_PROD_TIME, validTime, row);
        }
    }

    /**
     * Turns a license into the localized standard or temporary label. The serial-number prefix
     * decides first, then the product tag, then whether the number is numeric.
     */
    private static String loadLicenseType(final DynamicObject lic) {
        String sn = lic.getString("productno");
        String standardDesc = ResManager.loadKDString("正式许可", "MCTenantLicensePlugin_34", "bos-mc-formplugin");
        String temporaryDesc = ResManager.loadKDString("临时许可", "MCTenantLicensePlugin_35", "bos-mc-formplugin");
        // The stored type field counts as standard only when it equals the string "1"; any other
        // value, including null, means temporary.
        String typeFromLic = "1".equals(lic.get("type")) ? standardDesc : temporaryDesc;
        if (sn.startsWith("SP")) {
            return typeFromLic;
        }
        // Any DEV prefix, including DEVOEM, is always temporary and is checked before the product
        // tag.
        if (sn.startsWith("DEV")) {
            return temporaryDesc;
        }
        String tag = lic.getString("producttag");
        // This exact product tag falls back to the stored type field whatever the serial-number
        // form.
        if ("PN-05-2023-0310".equals(tag)) {
            return typeFromLic;
        }
        // For non-ISV numbers, an all-numeric serial number is standard and anything else is
        // temporary. ISV numbers, including ISVOEM, use the stored type field.
        if (!sn.startsWith("ISV")) {
            return StringUtils.isNumeric(sn) ? standardDesc : temporaryDesc;
        }
        return typeFromLic;
    }

    /**
     * One instance is created per list, keyed by that list's key, so each list gets its own
     * provider type.
     */
    class LicenseCreateListDataProvider implements CreateListDataProviderListener {
        private String entity;

        LicenseCreateListDataProvider(String entity) {
            this.entity = entity;
        }

        @Override
        public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
            final ListDataProvider provider;
            // The detail list key selects the detail provider, and any other key gets the
            // temporary provider.
            if (LICENSE_BILL_LIST.equals(entity)) {
                provider = new LicenseListDataProvider();
            } else {
                provider = new TempLicenseListDataProvider();
            }
            args.setListDataProvider(provider);
        }
    }

    /**
     * 当前选中许可的明细列表数据
     * */
    class LicenseListDataProvider extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // An empty cached id means the card entry was not built yet or was force-reset. It is
            // rebuilt here, and this call returns an empty page.
            String licId = MCTenantLicensePlugin.this.getPageCache().get(LICENSE_ID);
            if (StringUtils.isEmpty(licId)) {
                MCTenantLicensePlugin.this.loadLicenseEntryData();
                return new DynamicObjectCollection(this.getEntityType(), null);
            }
            int count = MCTenantLicensePlugin.this.getModel().getEntryRowCount(LICENSE_ENTRY);
            if (count == 0) {
                return new DynamicObjectCollection(this.getEntityType(), null);
            }
            String currentRow = MCTenantLicensePlugin.this.getPageCache().get(MCTenantLicensePlugin.LICENSE_ROW);
            // The cached row is used when present. A missing value or one past the row count falls
            // back to row 0, for example after a clear leaves fewer cards.
            int row = StringUtils.isEmpty(currentRow) ? 0 : Integer.parseInt(currentRow);
            if (row >= count) {
                row = 0;
            }
            // The id is read from the model at the chosen row, not from the cache, so the detail
            // rows always match the card that gets selected next.
            licId = String.valueOf(MCTenantLicensePlugin.this.getModel().getValue(LICENSE_ID, row));
            ((CardEntry)MCTenantLicensePlugin.this.getControl(LICENSE_ENTRY)).selectCard(row);

            List<QFilter> qFilters = this.getQFilters();
            // Filters on the flat groupnumber and groupname columns are widened to also test the
            // related group.number and group.name fields.
            for (QFilter qFilter : qFilters) {
                if ("groupnumber".equals(qFilter.getProperty())) {
                    QFilter extra = new QFilter("group.number", qFilter.getCP(), qFilter.getValue());
                    // Negative comparisons become original AND (group field matches OR group field
                    // empty). For example, groupnumber != "A" also keeps rows whose group number
                    // is empty.
                    if ("not like".equals(qFilter.getCP()) || "!=".equals(qFilter.getCP())) {
                        qFilter.and(extra.or("group.number", "=", QEmptyValue.value));
                    } else {
                        // 其他参数均为包含
                        if (QEmptyValue.value == qFilter.getValue()) {
                            qFilter.and(extra);
                        } else {
                            qFilter.or(extra);
                        }

                    }
                }
                if ("groupname".equals(qFilter.getProperty())) {
                    QFilter extra = new QFilter("group.name", qFilter.getCP(), qFilter.getValue());
                    if ("not like".equals(qFilter.getCP()) || "!=".equals(qFilter.getCP())) {
                        qFilter.and(extra.or("group.name", "=", QEmptyValue.value));
                    } else {
                        // 其他参数均为包含
                        if (QEmptyValue.value == qFilter.getValue()) {
                            qFilter.and(extra);
                        } else {
                            qFilter.or(extra);
                        }
                    }
                }
            }

            // Detail rows are limited to the selected license.
            qFilters.add(new QFilter("licenseid", "=", Long.parseLong(licId)));
            String orderBy = this.getOrderByExpr();
            // The default order is newest activation first. Flat group column names in the sort
            // are mapped to the related fields, like the filters.
            if (StringUtils.isEmpty(orderBy)) {
                orderBy = "activedate desc";
            }
            orderBy = orderBy.replace("groupnumber", "group.number");
            orderBy = orderBy.replace("groupname", "group.name");
            DynamicObjectCollection mcLicenses = LicenseService.getMcLicense4Display(qFilters,
                    orderBy, start, limit);
            // The total is counted with the same filters, separately from the paged query, so
            // paging shows the full count.
            int totalCount = LicenseService.getMcLicenseCount4Display(qFilters);
            for (DynamicObject lic : mcLicenses) {
                // Empty group number or name is filled from the groupinfo columns of the same row.
                if (StringUtils.isEmpty(lic.getString("groupnumber"))) {
                    lic.set("groupnumber", lic.get("groupinfonumber"));
                }
                if (StringUtils.isEmpty(lic.getString("groupname"))) {
                    lic.set("groupname", lic.get("groupinfoname"));
                }
                Date expDate = lic.getDate("expdate");
                String formatDate = DateUtils.formatDate(expDate, "yyyy-MM-dd HH:mm:ss");
                // Rows without an expiry date take it from the card's validity text after " 至 ",
                // or today's date when there is no separator. A value containing "-" is parsed and
                // reformatted, while the unlimited label has no "-" and is kept as it is.
                if (StringUtils.isEmpty(formatDate)) {
                    String time = (String)MCTenantLicensePlugin.this.getModel().getValue(MCTenantLicensePlugin.LICENSE_PROD_TIME, row);
                    String[] arr = time.split(ResManager.loadKDString(" 至 ",
                            "MCTenantLicensePlugin_36", "bos-mc-formplugin"));
                    formatDate = DateUtils.getDate();
                    if (arr.length > 1) {
                        formatDate = arr[1];
                    }
                    if (formatDate.split("-").length > 1) {
                        formatDate = DateUtils.getDate(DateUtils.getDateByString(formatDate));
                    }
                }
                // Like the card text, an expiry in the checked far-future year is shown as the
                // unlimited label.
                if (formatDate.startsWith("2099")) {
                    formatDate = ResManager.loadKDString("不限", "MCTenantLicensePlugin_32", "bos-mc-formplugin");
                }
                lic.set("expdate", formatDate);
            }
            // Both counts get the separate total, and the collection is the current page with
            // expdate replaced by display text.
            getQueryResult().setBillDataCount(totalCount);
            getQueryResult().setDataCount(totalCount);
            getQueryResult().setCollection(mcLicenses);
            return mcLicenses;
        }
    }

    class TempLicenseListDataProvider extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            long tenantId = (long)MCTenantLicensePlugin.this.getModel().getValue("id");
            // A tenant id of zero returns an empty page without querying.
            if (tenantId == 0L) {
                return new DynamicObjectCollection(this.getEntityType(), null);
            }
            DynamicObjectCollection mcLicenses = TmpLicenseUtils.get4Display(tenantId, start, limit);
            int totalCount = TmpLicenseUtils.getCount4Display(tenantId);
            // Every temporary row shows the product name derived from one fixed software name,
            // whatever the stored row holds.
            mcLicenses.forEach(lic -> lic.set("softwarename", LicenseService.getProductName("kingdee eas nextcloud V1.0")));
            getQueryResult().setBillDataCount(totalCount);
            getQueryResult().setDataCount(totalCount);
            getQueryResult().setCollection(mcLicenses);
            return mcLicenses;
        }
    }

    /** 许可列表控件展开事件监听
     *  通过 CacheMCData 记录展开行的实体名和主键值。
     * */
    static class LicenseListExpandListener implements ListExpandListener {
        @Override
        public void expandClick(ListExpandEvent listExpandEvent) {
            // Expanding a row without a primary key is ignored. Otherwise the list's entry entity
            // name and the key are stored in CacheMCData under "mc_license", and the class keeps
            // no plugin state of its own.
            final Object pkId = listExpandEvent.getPkId();
            if (Objects.isNull(pkId)) {
                return;
            }
            BillList list = (BillList) listExpandEvent.getSource();
            CacheMCData.setAttribute("mc_license", "currentEntityName", list.getEntryEntity());
            CacheMCData.setAttribute("mc_license", "currentDetailId", pkId.toString());
        }
    }




}
