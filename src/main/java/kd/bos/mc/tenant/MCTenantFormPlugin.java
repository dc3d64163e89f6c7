/*
 * Backs the tenant edit page: it binds the tenant record, lists the tenant's data centers in an
 * entry grid, and drives the page's actions. Those actions include saving, managing data centers
 * (add, copy, delete, move, sync), languages, tenant configuration items, business ES settings,
 * message channels and licence key reset. Clicks arrive through click, itemClick and
 * afterDoOperation, and most of them open a dialog or confirmation box. The answer comes back to
 * confirmCallBack or closedCallBack under the same constant key, so each key must match on both
 * sides. The page cache carries state between these steps: the move payload as JSON and the
 * message-channel page id. Before adding, copying, moving or saving, oemCheck0 checks the
 * environment region and the licensed number of enabled data centers.
 */
package kd.bos.mc.tenant;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mc.Constants;
import kd.bos.mc.auditlog.BizModifyDirtyManager;
import kd.bos.mc.auditlog.Log;
import kd.bos.mc.auditlog.MCAduitLog;
import kd.bos.mc.common.enums.EnvRegion;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.core.service.CosmicInformationServiceHelper;
import kd.bos.mc.deploy.ESBizDeployer;
import kd.bos.mc.deploy.LanguageDeployer;
import kd.bos.mc.deploy.TenantDbConfigDeployer;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.license.LicenceSchemeInit;
import kd.bos.mc.mode.AuditLogInfo;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.Pair;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.permit.PermissionServiceHelper;
import kd.bos.mc.permit.type.PermType;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.DbSourceService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.LanguageService;
import kd.bos.mc.service.LicenseService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.utils.LicenseUtil;
import kd.bos.mc.utils.MainPageUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UserUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;

/**
 * Listens for row clicks so that a double click on a data-center row opens its editor, besides the
 * click, item-click and callback hooks inherited from the form plugin base.
 */
public class MCTenantFormPlugin extends AbstractFormPlugin implements RowClickEventListener {
    /**
     * Key of the data-center grid; each row holds dcname, isenable and the data-center id under
     * DB_FILED, and is rebuilt by loadDataCenterData.
     */
    private static final String MAIN_LIST = "entryentity";
    private static final String BUTTON_COPY = "buttoncopy";
    /**
     * Delete button key; it is also the confirmation callback id that confirmCallBack matches to
     * carry out the deletion.
     */
    private static final String BUTTON_DEL = "buttondel1";
    /**
     * Move button key, reused as the list close-callback id, the confirmation callback id and the
     * page-cache key for the move payload.
     */
    private static final String BUTTON_MOVE = "buttonmove";
    private static final String BUTTON_LABEL_ADD = "label_add";
    /**
     * Add-data-center keys; onGetControl matches the label and image keys by prefix, and click
     * matches all three exactly.
     */
    private static final String BUTTON_IMAGE_ADD = "image_add";
    private static final String BUTTON_PANEL_ADD = "panel_add";
    private static final String BUTTON_BAR_SAVE = "bar_save";
    private static final String BUTTON_SYNC = "sync";
    private static final String BUTTON_ES_BIZ = "esbiz";
    private static final String BUTTON_MSG_CHANNEL = "msgchannel";
    /**
     * Key of the card entry control registered for clicks together with the buttons below.
     */
    private static final String DC_ENTRY = "cardentryrowap";
    private static final String TB_MAIN = "tbmain";
    /**
     * Key given to the language list's close callback; the operation key that opens the list is
     * the lowercase literal matched in afterDoOperation.
     */
    private static final String BUTTON_ADD_LANG = "addLanguage";
    private static final String BUTTON_DEL_LANG = "delLanguage";
    private static final String BUTTON_SET_LANG_DEF = "setDefault";
    private static final String BUTTON_SYNC_LANG = "syncToDataCenter";
    /**
     * Operation key that resets the licence key of the selected data center through its cluster's
     * service.
     */
    private static final String OP_RESET_LICENCE_KEY = "resetlicencekey";
    private static final String BUTTON_ADD_TENANT_CONF = "addTenantConf";
    private static final String BUTTON_DEL_TENANT_CONF = "deleteTenantConf";
    /**
     * Grid of tenant configuration items; each row has a key, a trimmed value and value_tag, which
     * keeps the text as typed.
     */
    private static final String ENTRY_TENANT_CONF = "entryentity1";
    private static final String CONF_KEY = "key";
    private static final String CONF_VALUE = "value";
    /**
     * The editable value field; propertyChanged copies every edit into CONF_VALUE on the same row.
     */
    private static final String CONF_VALUE_TAG = "value_tag";
    /**
     * Row field holding the data-center primary key; readers turn it into a long through toString
     * and Long.parseLong.
     */
    private static final String DB_FILED = "dcdomain";
    private static final String TABLE_NAME = "mc_tenants";
    private static final String TABLE_NAME_DC = "mc_datacenter_entity";
    /**
     * Fields handed to MCAduitLog.saveOp when the tenant is saved; entry fields use the
     * "entry.field" form, such as languageentry.langnumber.
     */
    private static final String[] monitorFields = new String[]{
            "billno", "name", "domainname", "timezone", "language", "licensesource", "joinimprovement",
            "synchronized", "signature", "prodinstcode", "cluster", "licensenum", "licenseurl", "datacenternum",
            "languageentry.langnumber", "languageentry.langname", "languageentry.langid", "languageentry.isdefault",
            ENTRY_TENANT_CONF + "." + CONF_KEY, ENTRY_TENANT_CONF + "." + CONF_VALUE_TAG
    };
    /**
     * Buttons switched together in afterBindData: hidden for guests, and disabled without the
     * tenant-modify permission.
     */
    private static final String[] BUTTONS = new String[]{
            BUTTON_BAR_SAVE, BUTTON_DEL, BUTTON_COPY, BUTTON_SYNC, BUTTON_ES_BIZ, BUTTON_MSG_CHANNEL, BUTTON_ADD_LANG,
            BUTTON_DEL_LANG, BUTTON_SET_LANG_DEF, BUTTON_SYNC_LANG, BUTTON_ADD_TENANT_CONF, BUTTON_DEL_TENANT_CONF
    };

    private static final Logger LOGGER = LoggerBuilder.getLogger(MCTenantFormPlugin.class);
    /**
     * Maps a permission code to the buttons shown again for normal users who hold that code; only
     * the save button is mapped, to TENANT_MODIFY.
     */
    private static final Map<String, String[]> PERM_KEY_MAP = new HashMap<>();

    static {
        PERM_KEY_MAP.put(PermType.TENANT_MODIFY.getCode(), new String[]{BUTTON_BAR_SAVE});
    }

    @Override
    public void registerListener(EventObject e) {
        // Toolbar item clicks, including save, are routed to itemClick rather than click.
        this.addItemClickListeners(new String[]{"tbmain"});
        // 添加按钮监听
        this.addClickListeners(new String[]{DC_ENTRY, BUTTON_COPY, BUTTON_DEL, BUTTON_MOVE, BUTTON_IMAGE_ADD, BUTTON_LABEL_ADD, BUTTON_PANEL_ADD});

        // Registering this plugin on the grid delivers double clicks to entryRowDoubleClick.
        EntryGrid entryEntity = this.getControl(MAIN_LIST);
        entryEntity.addRowClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // A primary key of 0 marks a tenant that was never saved; its signature and product
        // instance code are cleared so that the first save generates a signature from a blank form
        // value.
        Long id = (Long) this.getModel().getDataEntity().getPkValue();
        if (id == 0) {
            this.getModel().setValue("signature", null);
            this.getModel().setValue("prodinstcode", null);
        }
    }

    @Override
    public void afterBindData(EventObject e) {

        // The page title shows the tenant number only once it has one, so the title stays
        // unchanged for a tenant whose number is still empty.
        String title = (String) this.getModel().getValue("billno");
        if (StringUtils.isNotEmpty(title)) {
            MainPageUtils.setFormTitle(this.getView(), title);
        }

        // The data-center grid is cleared and refilled from the database on every bind, so it
        // shows stored data rather than earlier page edits.
        this.loadDataCenterData();

        // Guests lose the timezone and cluster fields and every action button, and other users get
        // the buttons enabled only with the tenant-modify permission.
        boolean guestUser = UserUtils.isGuestUser();
        this.getView().setVisible(!guestUser, "timezone", "cluster");
        this.getView().setVisible(!guestUser, BUTTONS);
        this.getView().setEnable(PermissionServiceHelper.tenantModify(), BUTTONS);

        // Normal users first lose the save button, then get back the buttons of each permission
        // code in their detail list; for example, a list holding TENANT_MODIFY's code makes
        // bar_save visible again.
        if (UserUtils.isNormalUser()) {
            this.getView().setVisible(Boolean.FALSE, BUTTON_BAR_SAVE);
            List<String> permDetail = PermissionServiceHelper.getTenantPermDetail();
            List<String[]> collect = PERM_KEY_MAP.entrySet().stream()
                    .filter(es -> permDetail.contains(es.getKey())).map(Map.Entry::getValue).collect(Collectors.toList());
            collect.forEach(s -> this.getView().setVisible(Boolean.TRUE, s));
        }

        boolean isAdmin = UserUtils.isAdmin();
        // The master-tenant flag is shown only to administrators; saveTenantData still copies
        // whatever value the model holds.
        this.getView().setVisible(isAdmin, "ismaster");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //隐藏租户配置项tab
        this.getView().setVisible(Boolean.FALSE, "tabap");

        // A new tenant with a default language gets one language row for it, marked default with
        // seq 1; without a language the entry stays empty.
        DynamicObject language = (DynamicObject) this.getModel().getValue("language");
        if (Objects.isNull(language)) {
            return;
        }
        DynamicObjectCollection entry = this.getModel().getEntryEntity("languageentry");
        DynamicObject data = entry.addNew();
        data.set("langnumber", language.get("number"));
        data.set("langname", language.get("name"));
        data.set("langid", language.get("id"));
        data.set("isdefault", "1");
        data.set("seq", 1L);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        // Dispatches on the operation key; the language cases match lowercase literals, which
        // differ from the mixed-case button constants kept for callbacks.
        String key = args.getOperateKey();
        switch (key) {
            case BUTTON_SYNC:
                // Sync needs exactly one selected row; its name goes into the confirmation, and
                // the sync form opens only from confirmCallBack under the "sync" id.
                try {
                    String dcName = (String) this.getSelectedDcValue("dcname");
                    this.getView().showConfirm(String.format(ResManager.loadKDString("将向数据中心[%s]同步组织数据，请确认！", "MCTenantFormPlugin_0", "bos-mc-formplugin", new Object[0]), dcName),
                            MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener(key));
                } catch (Exception e) {
                    // Selection errors from getSelectedDcValue, such as no row or several rows,
                    // end up here as a tip.
                    this.getView().showTipNotification(e.getMessage());
                }
                break;
            case BUTTON_ES_BIZ:
                try {
                    // Each failed precondition throws an Exception carrying a localized message,
                    // so the single catch below shows every reason as a tip.
                    Object centerId = this.getSelectedDcValue(DB_FILED);
                    if (Objects.isNull(centerId)) {
                        throw new Exception(ResManager.loadKDString("数据中心ID不存在，请重试", "MCTenantFormPlugin_1", "bos-mc-formplugin", new Object[0]));
                    }
                    // The id is parsed from its string form because the grid value is read as
                    // Object; a disabled data center is refused before the ES dialog opens.
                    long dcId = Long.parseLong(centerId.toString());
                    boolean enable = DataCenterService.getDataCenterEnable(dcId);
                    if (!enable) {
                        throw new Exception(ResManager.loadKDString("请先启用该数据中心，再执行操作。", "MCTenantFormPlugin_2", "bos-mc-formplugin", new Object[0]));
                    }
                    this.showESBusiness(dcId);
                } catch (Exception e) {
                    this.getView().showTipNotification(e.getMessage());
                }
                break;
            case BUTTON_MSG_CHANNEL:
                // getSelectDcId has already shown a tip when it returns 0, so the case just stops.
                long dcId = this.getSelectDcId();
                if (0 == dcId) {
                    return;
                }
                // A message channel needs the workflow service database source on this data
                // center; without it the user is told to configure one first.
                boolean hasWfsDbSource = DbSourceService.hasWfsDbSource(dcId);
                if (!hasWfsDbSource) {
                    this.getView().showTipNotification(ResManager.loadKDString("未查询到流程服务库【wfs】，请先配置。", "MCTenantFormPlugin_61", "bos-mc-formplugin", new Object[0]));
                    return;
                }
                long msgChannelId = DataCenterService.getMsgChannel(dcId);
                // With no channel linked (id 0) the user confirms first, since the configuration
                // may run only once; an existing channel opens directly in view mode.
                if (0 == msgChannelId) {
                    this.getView().showConfirm(ResManager.loadKDString("只允许执行一次消息渠道配置。是否确认开始配置？", "MCTenantFormPlugin_3", "bos-mc-formplugin", new Object[0]),
                            MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener(BUTTON_MSG_CHANNEL));
                } else {
                    this.showMsgChannel(msgChannelId);
                }
                break;
            case OP_RESET_LICENCE_KEY:
                // The loading mask covers the remote call made by resetLicenceKey.
                this.getView().showLoading(new LocaleString(ResManager.loadKDString("数据处理中...", "MCTenantFormPlugin_63", "bos-mc-formplugin", new Object[0])));
                this.resetLicenceKey();
                this.getView().hideLoading();
                break;
            case "addlanguage":
                showLanguageForm();
                break;
            case "dellanguage":
                // Deletion acts on the grid's current row; -1 means no row, and the default
                // language row is refused so one default always remains.
                int row = this.getModel().getEntryCurrentRowIndex("languageentry");
                if (row < 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的语种。", "MCTenantFormPlugin_4", "bos-mc-formplugin", new Object[0]));
                    return;
                }
                Boolean isDefault = (Boolean) this.getModel().getValue("isdefault", row);
                if (isDefault) {
                    this.getView().showTipNotification(ResManager.loadKDString("默认语种不能删除。", "MCTenantFormPlugin_5", "bos-mc-formplugin", new Object[0]));
                    return;
                }
                this.getModel().deleteEntryRow("languageentry", row);
                break;
            case "setdefault":
                // Setting the default clears every other row's flag; for example, with three rows
                // and row 1 selected the flags become false, true, false.
                row = this.getModel().getEntryCurrentRowIndex("languageentry");
                if (row < 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一个语种。", "MCTenantFormPlugin_6", "bos-mc-formplugin", new Object[0]), 3000);
                    return;
                }
                int rowCount = this.getModel().getEntryRowCount("languageentry");
                for (int i = 0; i < rowCount; i++) {
                    this.getModel().setValue("isdefault", row == i, i);
                }
                break;
            case "synctodatacenter":
                // Pushes the tenant's saved languages to every data center after the licence
                // check.
                syncLanguage();
                break;
            default:
        }
    }

    private void loadLanguageData() {

        // Refills the language rows from the stored tenant only when the entry is empty; it runs
        // after a save, where the tenant record already exists.
        int count = this.getModel().getEntryRowCount("languageentry");
        if (count > 0) {
            return;
        }
        // Only number, name and id are copied; the default flag and sequence stay unset on these
        // rows.
        DynamicObject tenant = BusinessDataServiceHelper.loadSingle(this.getModel().getValue("id"), "mc_tenants");
        DynamicObjectCollection languages = tenant.getDynamicObjectCollection("languageentry");
        for (DynamicObject lan : languages) {
            int row = this.getModel().createNewEntryRow("languageentry");
            this.getModel().setValue("langnumber", lan.get("langnumber"), row);
            this.getModel().setValue("langname", lan.get("langname"), row);
            this.getModel().setValue("langid", lan.get("langid"), row);
        }
    }

    private void loadDataCenterData() {
        // Each delete shifts the rows up, so row 0 is removed rowCount times; for example, three
        // rows take three deletions of index 0.
        int rowCount = this.getModel().getEntryRowCount(MAIN_LIST);
        for (int i = 0; i < rowCount; i++) {
            this.getModel().deleteEntryRow(MAIN_LIST, 0);
        }

        Object id = this.getModel().getValue("id");
        // A missing id or an id of 0 means an unsaved tenant, which leaves the grid empty.
        if (Objects.isNull(id) || (Long) id == 0) {
            return;
        }
        DynamicObject[] dcs = DataCenterService.getDataCenters4Tenant(Long.parseLong(id.toString()));
        for (DynamicObject dc : dcs) {
            int row = this.getModel().createNewEntryRow(MAIN_LIST);
            this.getModel().setValue("dcname", dc.get("name"), row);
            this.getModel().setValue("isenable", dc.get("enable"), row);
            this.getModel().setValue(DB_FILED, dc.get("id"), row);
        }
        // Filling the grid marks the model as changed, so the flag is reset to keep the page from
        // reporting unsaved edits.
        this.getModel().setDataChanged(false);
    }

    /**
     * 向数据中心mservice传输最新的秘钥，重置该数据中心的秘钥信息
     */
    private void resetLicenceKey() {
        // Works on the single selected data center, which getSelectDcId has already checked and
        // reported on.
        long dcId = this.getSelectDcId();
        if (0 == dcId) {
            return;
        }
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // The cluster is required because the service address for the licence call comes from the
        // cluster's id.
        DynamicObject cluster = dataEntity.getDynamicObject("cluster");
        if (Objects.isNull(cluster)) {
            String message = ResManager.loadKDString("租户所属集群信息不存在。", "MCTenantFormPlugin_62", "bos-mc-formplugin", new Object[0]);
            this.getView().showErrorNotification(message);
            return;
        }
        String tenantId = dataEntity.getString("billno");
        String serviceUrl = EnvironmentService.getMserviceUrl(cluster.getLong("id"));
        LicenceSchemeInit init = new LicenceSchemeInit(serviceUrl, tenantId, dcId);
        JSONObject result = init.initializeLicenceEncryptionScheme();
        String code = result.getString("code");
        String msg = result.getString("msg");
        // The service's code chooses the notification: "0" shows success, "1" a tip, and any other
        // value, including an unknown one, an error.
        switch (code) {
            case "0":
                this.getView().showSuccessNotification(msg);
                break;
            case "1":
                this.getView().showTipNotification(msg);
                break;
            default:
                this.getView().showErrorNotification(msg);
                break;
        }
    }

    /**
     * 双击，进入编辑
     *
     * @param evt
     */
    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        // Only double clicks on the data-center grid are handled; any other grid's rows are
        // ignored.
        Control ctl = (Control) evt.getSource();
        String key = ctl.getKey();
        if (!MAIN_LIST.equals(key)) {
            return;
        }
        // The row's data-center id opens the editor in edit mode; a row without an id cannot be
        // edited.
        Object dcId = this.getModel().getValue(DB_FILED, evt.getRow());
        if (Objects.isNull(dcId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据中心ID不存在，无法进行编辑。", "MCTenantFormPlugin_7", "bos-mc-formplugin", new Object[0]));
            return;
        }
        this.showDataCenterForm(Long.valueOf(dcId.toString()), false);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Any control key starting with one of the two add prefixes gets a Button built on demand
        // with this plugin as its click listener, so those clicks reach click.
        String key = e.getKey();
        if (key.startsWith(BUTTON_LABEL_ADD) || key.startsWith(BUTTON_IMAGE_ADD)) {
            Button button = new Button();
            button.setKey(key);
            button.setView(getView());
            button.addClickListener(this);
            e.setControl(button);
        }
    }

    @Override
    public void click(EventObject evt) {

        // Guests and users without the tenant-modify permission are stopped before any button is
        // handled, including buttons shown to them.
        if (UserUtils.isGuestUser()) {
            getView().showTipNotification(ResManager.loadKDString("游客身份不能进行操作。", "MCTenantFormPlugin_8", "bos-mc-formplugin", new Object[0]), 3000);
            return;
        }
        //添加功能权限检查:检查租户修改权限
        if (!PermissionServiceHelper.tenantModify()) {
            getView().showTipNotification(ResManager.loadKDString("当前账号无该租户操作权限。", "MCTenantFormPlugin_9", "bos-mc-formplugin", new Object[0]));
            return;
        }

        Control source = (Control) evt.getSource();
        String itemKey = source.getKey();
        switch (itemKey) {
            case BUTTON_IMAGE_ADD:
            case BUTTON_PANEL_ADD:
            case BUTTON_LABEL_ADD:
                // Adding a data center first passes oemCheck for the rows currently enabled, then
                // opens the empty data-center dialog.
                if (!oemCheck(itemKey)) {
                    return;
                }
                this.showDataCenterForm(null, false);
                break;
            case BUTTON_COPY:
                if (!oemCheck(BUTTON_COPY)) {
                    return;
                }

                // Copy and delete act on the grid's focus row, while sync, ES, the message channel
                // and licence reset act on the selected row.
                long dcId = this.getCurrentDcId();
                if (dcId == 0) {
                    return;
                }

                // The data center is looked up again because a stale grid row may point to a
                // record that no longer exists.
                DataCenter dc = DataCenterService.getDataCenterById(dcId);
                if (Objects.isNull(dc)) {
                    getView().showTipNotification(ResManager.loadKDString("数据中心不存在。", "MCTenantFormPlugin_12", "bos-mc-formplugin", new Object[0]), 3000);
                    return;
                }

                this.showDataCenterForm(dcId, true);
                break;
            case BUTTON_DEL:
                dcId = this.getCurrentDcId();
                if (dcId == 0) {
                    return;
                }
                // An enabled data center cannot be deleted; a disabled one needs a confirmation
                // whose Yes answer reaches confirmCallBack under BUTTON_DEL.
                DynamicObject dcQuery = DataCenterService.getDataCenter(dcId);
                boolean enable = dcQuery.getBoolean("enable");
                if (enable) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前数据中心已经启用，无法删除。", "MCTenantFormPlugin_10", "bos-mc-formplugin", new Object[0]));
                    return;
                }
                this.getView().showConfirm(ResManager.loadKDString("确定要删除数据中心吗？", "MCTenantFormPlugin_11", "bos-mc-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener(BUTTON_DEL, this));
                break;
            case BUTTON_MOVE:
                // Moving a data center to another tenant is for administrators only; the target
                // tenant is picked from a list whose answer arrives in closedCallBack.
                if (!UserUtils.isAdmin()) {
                    getView().showTipNotification(ResManager.loadKDString("非管理员无法执行该操作。", "MCTenantFormPlugin_18", "bos-mc-formplugin", new Object[0]));
                    return;
                }
                this.showTenantForm();
                break;
            default:
        }
    }

    /**
     * 消息对话框关闭回调
     *
     * @param evt
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Any answer other than Yes, such as No or closing the box, ends here without action.
        if (MessageBoxResult.Yes != evt.getResult()) {
            return;
        }
        long dcId;
        Object cluster;
        FormShowParameter fsp;
        JSONObject cache;
        DataCenter dc;
        switch (evt.getCallBackId()) {
            case "sync":
                // The selection is read again because it may have changed while the confirmation
                // was open.
                dcId = this.getSelectDcId();
                if (0 == dcId) {
                    return;
                }
                dc = DataCenterService.getDataCenterById(dcId);
                // SyncDataCenterUpdater builds the synchronization form for this data center with
                // this plugin passed in.
                fsp = SyncDataCenterUpdater.getShowParameter("exeSynchronization", dc, this);
                getView().showForm(fsp);
                break;
            case BUTTON_DEL:
                // Deletion uses the focus row again and is refused while the tenant's cluster is
                // upgrading that data center.
                dcId = this.getCurrentDcId();
                if (dcId == 0) {
                    return;
                }
                cluster = getModel().getValue("cluster");
                if (Objects.nonNull(cluster) && UpgradeUtil.isUpdating((Long) ((DynamicObject) cluster).getPkValue(), dcId)) {
                    getView().showErrorNotification(ResManager.loadKDString("当前数据中心正在升级，无法删除。", "MCTenantFormPlugin_19", "bos-mc-formplugin", new Object[0]));
                    return;
                }
                // The grid is rebuilt after deletion, whatever the outcome, so it matches the
                // database.
                deleteDBDataCenter(dcId);
                loadDataCenterData();
                break;
            case BUTTON_MOVE:
                // The move payload was written by closedCallBack before it asked for confirmation;
                // an empty cache means it was lost and nothing is changed.
                String json = this.getPageCache().get(BUTTON_MOVE);
                if (StringUtils.isEmpty(json)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("数据中心迁移失败：页面缓存已失效，请重试。", "MCTenantFormPlugin_20", "bos-mc-formplugin", new Object[0]));
                    return;
                }
                cache = JSONObject.parseObject(json);
                // Moving a data center rewrites its owning tenant id, then the move is logged and
                // the grid reloaded, so the moved data center disappears from this tenant's list.
                DataCenterService.updateTenantId(cache.getLong("dcId"), cache.getLong("tenantId"));

                String dcName1 = cache.getString("dcName");
                String tenantNumber = cache.getString("tenantNumber");
                Tools.addLog(TABLE_NAME_DC, ResManager.loadKDString("数据中心迁移", "MCTenantFormPlugin_21", "bos-mc-formplugin", new Object[0]),
                        String.format(ResManager.loadKDString("数据中心[%1$s]已迁移至租户[%2$s]", "MCTenantFormPlugin_22", "bos-mc-formplugin", new Object[0]), dcName1, tenantNumber));

                this.loadDataCenterData();
                this.getView().showSuccessNotification(String.format(ResManager.loadKDString("数据中心[%1$s]成功迁移至租户[%2$s]，请重新发布相关集群。", "MCTenantFormPlugin_23", "bos-mc-formplugin", new Object[0]), dcName1, tenantNumber));
                break;
            case BUTTON_MSG_CHANNEL:
                dcId = this.getSelectDcId();
                if (0 == dcId) {
                    return;
                }
                // Reached only after the user confirmed creating the first channel, so the id is
                // normally 0 and the channel form opens for a new record.
                long msgChannelId = DataCenterService.getMsgChannel(dcId);
                this.showMsgChannel(msgChannelId);
                break;
            default:
        }
    }

    /**
     * 新增或编辑数据中心表单
     *
     * @param dcId
     * @param isCopy 是否复制，若为新建则为 false
     */
    private void showDataCenterForm(Long dcId, boolean isCopy) {
        // Opens the modal data-center dialog for the current tenant; without a dcId it creates a
        // new data center, and with isCopy true it copies that data center.
        FormShowParameter lsp = new FormShowParameter();
        lsp.setFormId("mc_datacenter_dialog");
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        lsp.setCustomParam("tenantId", this.getModel().getDataEntity().getPkValue());

        if (Objects.nonNull(dcId)) {
            lsp.setCustomParam("dcId", dcId);
        }

        lsp.setCustomParam("isCopy", isCopy);
        lsp.setCaption(StringUtils.getEmpty());
        // All three modes close back under BUTTON_LABEL_ADD, which only reloads the grid.
        lsp.setCloseCallBack(new CloseCallBack(this, BUTTON_LABEL_ADD));
        this.getView().showForm(lsp);
    }

    /**
     * 显示语种
     */
    private void showLanguageForm() {
        // The language picker hides languages already in the entry and shows only enabled,
        // supported languages; the choices return under BUTTON_ADD_LANG.
        ListShowParameter lsp = ShowFormHelper.createShowListForm("inte_language", true, 2);
        DynamicObjectCollection langEntry = this.getModel().getEntryEntity("languageentry");
        Object[] ids = langEntry.stream()
                .map(l -> l.getLong("langid"))
                .toArray();
        ListFilterParameter filters = lsp.getListFilterParameter();
        filters.getQFilters().add(new QFilter("id", "not in", ids));
        filters.getQFilters().add(new QFilter("enable", "=", Boolean.TRUE));
        filters.getQFilters().add(new QFilter("number", "in", LanguageService.SUPPORTED_LANGUAGES));
        lsp.setListFilterParameter(filters);
        lsp.setFormId("bos_listf7");
        lsp.setCloseCallBack(new CloseCallBack(this, BUTTON_ADD_LANG));
        this.getView().showForm(lsp);
    }

    /**
     * 显示其他租户的列表，用于选择数据中心迁移的目标租户
     *
     */
    private void showTenantForm() {
        // 查看租户
        ListShowParameter lsp = ShowFormHelper.createShowListForm("mc_tenants", false);
        lsp.setCaption(ResManager.loadKDString("请选择租户", "MCTenantFormPlugin_24", "bos-mc-formplugin", new Object[0]));
        ListFilterParameter lfp = new ListFilterParameter();
        List<QFilter> filters = new ArrayList<QFilter>();
        // The list excludes the current tenant, so a data center cannot be moved onto its own
        // tenant.
        filters.add(new QFilter("id", "!=", getModel().getValue("id")));
        lfp.setQFilters(filters);
        lsp.setListFilterParameter(lfp);
        // The close callback is registered by class name rather than instance, with BUTTON_MOVE as
        // its action id.
        lsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), BUTTON_MOVE));
        this.getView().showForm(lsp);
    }

    /**
     * 当前的租户
     *
     * @return
     */
    private Tenant getCurrentTenant() {
        // Loads the tenant by the model's id, so the result reflects the saved record, not unsaved
        // page edits.
        Long tenantId = (Long) this.getModel().getValue("id");
        return TenantService.getTenantByTenantID(tenantId);
    }

    /**
     * 当前数据中心ID
     *
     * @return 数据中心ID
     */
    private long getCurrentDcId() {
        // Returns 0 after showing a tip when the focus row has no id; every caller treats 0 as the
        // signal to stop.
        Object value = this.getCurrentDcValue(DB_FILED);
        if (Objects.isNull(value)) {
            this.getView().showTipNotification(ResManager.loadKDString("数据中心ID不存在。", "MCTenantFormPlugin_25", "bos-mc-formplugin", new Object[0]));
            return 0;
        }

        return Long.parseLong(value.toString());
    }

    /**
     * 当前数据中心属性值
     *
     * @param fieldName 属性
     * @return 属性值
     */
    private Object getCurrentDcValue(String fieldName) {
        EntryGrid eg = this.getView().getControl(MAIN_LIST);
        // A focus row below 0 means no row has focus, reported to callers as null.
        int row = eg.getEntryState().getFocusRow();
        if (row < 0) {
            return null;
        }
        return this.getModel().getValue(fieldName, row);
    }

    /**
     * 当前选中一条数据且该条数据 ID 存在
     *
     * @return 数据中心ID
     */
    private long getSelectDcId() {
        try {
            // A missing id is thrown and caught here, just like selection errors, so all failures
            // end as a tip and a return value of 0.
            Object value = this.getSelectedDcValue(DB_FILED);
            if (Objects.isNull(value)) {
                throw new Exception(ResManager.loadKDString("数据中心ID不存在。", "MCTenantFormPlugin_25", "bos-mc-formplugin", new Object[0]));
            }
            return Long.parseLong(value.toString());
        } catch (Exception e) {
            this.getView().showTipNotification(e.getMessage());
            return 0;
        }
    }

    /**
     * 当前选中一条数据且该条数据属性存在
     *
     * @param fieldName 字段名称
     * @return 属性值
     */
    private Object getSelectedDcValue(String fieldName) throws Exception {
        EntryGrid eg = this.getView().getControl(MAIN_LIST);
        // Exactly one selected row is required; none or several throw an Exception whose message
        // callers show to the user.
        int[] selectedRows = eg.getEntryState().getSelectedRows();
        if (selectedRows.length == 0) {
            throw new Exception(ResManager.loadKDString("请先选中一个数据中心。", "MCTenantFormPlugin_26", "bos-mc-formplugin", new Object[0]));
        }
        if (selectedRows.length > 1) {
            throw new Exception(ResManager.loadKDString("无法同时操作多个数据中心。", "MCTenantFormPlugin_27", "bos-mc-formplugin", new Object[0]));
        }
        int row = selectedRows[0];
        return this.getModel().getValue(fieldName, row);
    }

    /**
     * 删除数据中心及相关数据
     *
     * @param centerId 数据中心主键
     */
    private void deleteDBDataCenter(Long centerId) {
        // The service returns an empty message on success and otherwise the reason, which is shown
        // together with the numeric data-center id.
        String msg = DataCenterService.deleteDBDataCenterById(centerId);
        if (StringUtils.isEmpty(msg)) {
            this.getView().showSuccessNotification(String.format(ResManager.loadKDString("删除数据中心[%s]成功。", "MCTenantFormPlugin_28", "bos-mc-formplugin", new Object[0]), centerId));
        } else {
            this.getView().showErrMessage(String.format(ResManager.loadKDString("删除数据中心[%1$s]失败：%2$s。", "MCTenantFormPlugin_29", "bos-mc-formplugin", new Object[0]), centerId, msg), "");
        }
    }

    /**
     * 保存租户数据
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        if (BUTTON_BAR_SAVE.equals(evt.getItemKey())) {

            // The tenant-modify permission is checked again here because saving goes through the
            // toolbar rather than click.
            boolean hasModifyPerm = PermissionServiceHelper.tenantModify();
            if (!hasModifyPerm) {
                getView().showErrorNotification(ResManager.loadKDString("当前用户无该租户的修改权限。", "MCTenantFormPlugin_30", "bos-mc-formplugin", new Object[0]));
                return;
            }

            long pkId = (Long) this.getModel().getValue("id");
            if (pkId != 0) {
                // Saves of one existing tenant are serialized with a distributed lock named after
                // its id; tryLock does not wait, so a second editor gets an error, and
                // try-with-resources releases the lock.
                try (DLock dLock = DLock.create("tenant_save_" + pkId)) {
                    if (dLock.tryLock()) {
                        // 加锁成功
                        saveAllData();
                    } else {
                        getView().showErrorNotification(ResManager.loadKDString("当前存在用户正在编辑该租户，请稍后重试。", "MCTenantFormPlugin_31", "bos-mc-formplugin", new Object[0]));
                    }
                }
            } else {
                // A tenant with id 0 has no key to lock on yet, so it is saved directly.
                saveAllData();
            }
        }
    }

    private void saveAllData() {
        String number = (String) this.getModel().getValue("billno");
        String name = (String) this.getModel().getValue("name");
        Object cluster = this.getModel().getValue("cluster");
        Object timezone = this.getModel().getValue("timezone");

        // The checks run in order and the first failure stops the save: number and name, cluster,
        // timezone, unique number, configuration keys, language licences, then the OEM data-center
        // limit.
        if (StringUtils.isEmpty(number) || StringUtils.isEmpty(name)) {
            getView().showTipNotification(ResManager.loadKDString("租户编码或企业名称为空，请检查。", "MCTenantFormPlugin_32", "bos-mc-formplugin", new Object[0]));
            return;
        } else if (Objects.isNull(cluster)) {
            getView().showTipNotification(ResManager.loadKDString("集群编码为空，请检查。", "MCTenantFormPlugin_33", "bos-mc-formplugin", new Object[0]));
            return;
        } else if (Objects.isNull(timezone)) {
            getView().showTipNotification(ResManager.loadKDString("时区信息为空，请检查。", "MCTenantFormPlugin_34", "bos-mc-formplugin", new Object[0]));
            return;
        }

        Long id = (Long) this.getModel().getValue("id");
        // The tenant's own id is passed so its current number does not count as a clash with
        // itself.
        boolean isExistNumber = TenantService.isExistNumber(number, id);
        if (isExistNumber) {
            getView().showTipNotification(ResManager.loadKDString("租户编码已存在，请检查。", "MCTenantFormPlugin_35", "bos-mc-formplugin", new Object[0]));
            return;
        }

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_TENANT_CONF);
        String duplicateKey = checkDuplicateKey(entryEntity);
        if (StringUtils.isNotEmpty(duplicateKey)) {
            getView().showErrorNotification(String.format(ResManager.loadKDString("配置项[%s]重复,请删除多余配置项。", "MCTenantFormPlugin_36", "bos-mc-formplugin", new Object[0]), duplicateKey));
            return;
        }

        if (!checkLangLicense()) {
            return;
        }

        // The bar_save label reaches the default branch of oemCheck0, which allows a count equal
        // to the licensed limit but not above it.
        if (!oemCheck(BUTTON_BAR_SAVE)) {
            return;
        }

        // A new transaction wraps both the tenant save and the data-center save; any exception
        // marks it for rollback, logs the error and shows it.
        try (TXHandle h = TX.requiresNew()) {
            try {
                DynamicObject tenantData = this.saveTenantData();
                Tools.addLog(TABLE_NAME, ResManager.loadKDString("保存", "MCTenantFormPlugin_38", "bos-mc-formplugin", new Object[0]), String.format(ResManager.loadKDString("保存租户[%s]信息成功。", "MCTenantFormPlugin_39", "bos-mc-formplugin", new Object[0]), tenantData.getString("name")));
                // The generated or loaded id is written back to the model, so the data-center
                // save, the language reload and later saves use the stored tenant.
                id = tenantData.getLong("id");

                this.getModel().setValue("id", id);
                // A false result comes with a tip and throws nothing, so the tenant record stays
                // saved; only the success message, language reload, tab reveal and dirty-flag
                // reset are skipped.
                boolean success = this.saveDataCenterData(id);
                if (success) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "MCTenantFormPlugin_40", "bos-mc-formplugin", new Object[0]));
                    this.loadLanguageData();
                    this.getView().setVisible(Boolean.TRUE, "tabap");
                    this.getModel().setDataChanged(false);
                }
            } catch (Exception e) {
                try {
                    h.markRollback();
                } catch (Exception ex) {
                    LOGGER.error(ex.getMessage());
                }
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                Tools.addLog(TABLE_NAME, ResManager.loadKDString("保存", "MCTenantFormPlugin_38", "bos-mc-formplugin", new Object[0]), ResManager.loadKDString("保存数据错误。", "MCTenantFormPlugin_41", "bos-mc-formplugin", new Object[0]));
                getView().showErrMessage(String.format(ResManager.loadKDString("保存数据错误，错误：%s。", "MCTenantFormPlugin_42", "bos-mc-formplugin", new Object[0]), e.getMessage()), "");
            }
        }
    }

    private boolean saveDataCenterData(long tenantId) {
        // Walks every grid row and compares its enable box with the stored data center, collecting
        // status changes, names and blocked rows before saving anything.
        int rowCount = this.getModel().getEntryRowCount(MAIN_LIST);
        Map<Long, Map<String, Boolean>> statusMap = new HashMap<>(rowCount);
        Map<Long, String> dcIdNameMap = new HashMap<>(rowCount);
        List<String> needEnables = new ArrayList<>(rowCount);
        List<String> needDisables = new ArrayList<>(rowCount);
        List<String> dcNames = new ArrayList<>(rowCount);
        List<DynamicObject> dcs = new ArrayList<>(rowCount);
        for (int i = 0; i < rowCount; i++) {
            long dcId = Long.parseLong((String) this.getModel().getValue(DB_FILED, i));
            Boolean currentEnable = (Boolean) this.getModel().getValue("isenable", i);
            DynamicObject dc = DataCenterService.getDataCenter(dcId);
            boolean originEnable = dc.getBoolean("enable");

            // Only rows whose enable state differs from the database go into statusMap, which
            // feeds the change log after the save.
            if (currentEnable != originEnable) {
                Map<String, Boolean> statusChangeInfo = new HashMap<>();
                statusChangeInfo.put("oldValue", originEnable);
                statusChangeInfo.put("newValue", currentEnable);
                statusMap.put(dcId, statusChangeInfo);
            }
            String name = dc.getString("name");
            dcNames.add(name);
            dcIdNameMap.put(dcId, name);

            boolean hasSynchronized = dc.getBoolean("hasynchronized");
            // A data center that is not yet synchronized cannot be enabled; its box is set back to
            // false, and the whole save of data centers is refused below.
            if (currentEnable && !hasSynchronized) {
                needEnables.add(name);
                this.getModel().setValue("isenable", Boolean.FALSE, i);
            }

            // A data center being upgraded cannot be disabled; its box is set back to true. The
            // cluster id is looked up from the tenant for each such row.
            if (!currentEnable && UpgradeUtil.isUpdating(TenantService.getClusterId(tenantId), dcId)) {
                needDisables.add(name);
                this.getModel().setValue("isenable", Boolean.TRUE, i);
            }

            dc.set("enable", CommonUtils.getBooleanValue(currentEnable));
            dcs.add(dc);
        }

        // One blocked row stops the save for every data center; for example, enabling two rows
        // where one is unsynchronized saves neither.
        if (!needEnables.isEmpty()) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("数据中心[%s]没有初始化完成，不能启用。", "MCTenantFormPlugin_43", "bos-mc-formplugin", new Object[0]), String.join(",", needEnables)));
            return false;
        }
        if (!needDisables.isEmpty()) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("数据中心[%s]正在升级，不能禁用。", "MCTenantFormPlugin_44", "bos-mc-formplugin", new Object[0]), String.join(",", needDisables)));
            return false;
        }

        // The enable field is recorded in the audit buffer, with the tenant as the business
        // object, so data-center state changes appear under this tenant.
        MCAduitLog.customOpBuffer(new Log() {
            @Override
            public AuditLogInfo customAuditLogInfo(AuditLogInfo auditLogInfo) {
                DynamicObject tenant = BusinessDataServiceHelper.loadSingleFromCache(tenantId, "mc_tenants");
                String bizNumber = tenant.getDataEntityType().getName();
                MainEntityType entityType = EntityMetadataCache.getDataEntityTypeNoCache(bizNumber);
                auditLogInfo.setBizobjnumber(bizNumber);
                auditLogInfo.setBizobjname(entityType.getDisplayName().toString());
                auditLogInfo.setModifybillid(String.valueOf(tenant.getPkValue()));
                auditLogInfo.setModifybillno(BizModifyDirtyManager.getBillNo(tenant));
                return auditLogInfo;
            }
        }, dcs.toArray(new DynamicObject[0]), false, new String[]{"enable"});

        SaveServiceHelper.save(dcs.toArray(new DynamicObject[0]));
        Tools.addLog(TABLE_NAME_DC, ResManager.loadKDString("保存", "MCTenantFormPlugin_38", "bos-mc-formplugin", new Object[0]), String.format(ResManager.loadKDString("保存数据中心[%s]成功。", "MCTenantFormPlugin_45", "bos-mc-formplugin", new Object[0]), String.join(",", dcNames)));

        // Each state change gets its own log entry, with old and new states written as text from
        // Constants.STATUS_DESC; a missing name falls back to the id.
        if (!statusMap.isEmpty()) {
            for (Map.Entry<Long, Map<String, Boolean>> entry : statusMap.entrySet()) {
                Long dcId = entry.getKey();
                Map<String, Boolean> info = entry.getValue();
                String dcName = dcIdNameMap.getOrDefault(dcId, dcId.toString());

                String msg = String.format(ResManager.loadKDString("数据中心[%1$s]状态从[%2$s]变更为[%3$s]", "MCTenantFormPlugin_46", "bos-mc-formplugin", new Object[0]),
                        dcName, Constants.STATUS_DESC.get(info.get("oldValue")), Constants.STATUS_DESC.get(info.get("newValue")));
                Tools.addLog(TABLE_NAME_DC, ResManager.loadKDString("数据中心状态变更", "MCTenantFormPlugin_47", "bos-mc-formplugin", new Object[0]), msg);
            }
        }

        return true;
    }

    private DynamicObject saveTenantData() {
        // The form's signature is read before it is overwritten, because it is one of the inputs
        // to the new signature.
        String billno = (String) this.getModel().getValue("billno");
        Object createtime = this.getModel().getValue("createtime");
        String formSignature = (String) this.getModel().getValue("signature");

        Object idObject = this.getModel().getValue("id");
        long id = Objects.isNull(idObject) ? 0 : Long.parseLong(idObject.toString());
        // Whether the id exists in the table decides between loading the stored tenant and
        // creating a new one; a null id is treated as 0.
        boolean isNotNew = QueryServiceHelper.exists(TABLE_NAME, new QFilter[]{new QFilter("id", "=", id)});
        
        DynamicObject data;
        if (isNotNew) {
            data = BusinessDataServiceHelper.loadSingle(id, TABLE_NAME);
        } else {
            data = BusinessDataServiceHelper.newDynamicObject(TABLE_NAME);
            // A new tenant gets a generated id and a creation time with milliseconds removed; that
            // same truncated value is stored and fed into the signature.
            data.set("id", DB.genLongId("t_" + TABLE_NAME));
            createtime = DateUtils.getDateWithoutMs((Date) createtime);
            LOGGER.info(String.format(ResManager.loadKDString("保存创建时间：%s", "MCTenantFormPlugin_58", "bos-mc-formplugin", new Object[0]), createtime));
            data.set("createtime", createtime);
        }

        // The stored product instance code is read before the fields are overwritten; if the
        // form's code is empty or different, the synchronized flag is reset to "0". For example,
        // stored "A" and form "A" keep the flag, while an empty form value resets it.
        String currentProductCode = data.getString("prodinstcode");
        data.set("billno", billno);
        data.set("name", this.getModel().getValue("name"));
        data.set("domainname", this.getModel().getValue("domainname"));
        data.set("timezone", this.getModel().getValue("timezone"));
        data.set("language", this.getModel().getValue("language"));
        data.set("newlicense", this.getModel().getValue("newlicense"));
        data.set("licensesource", this.getModel().getValue("licensesource"));
        data.set("joinimprovement", this.getModel().getValue("joinimprovement"));
        data.set("ismaster", this.getModel().getValue("ismaster"));
        data.set("licenseurl", this.getModel().getValue("licenseurl"));
        data.set("licenseserver", this.getModel().getValue("licenseserver"));
        // The modification time is set to the current epoch milliseconds on every save.
        data.set("modifytime", System.currentTimeMillis());

        String companyName = String.valueOf(this.getModel().getValue("companyname"));
        if (companyName != null) {
            companyName = companyName.trim();
        }
        data.set("companyname", companyName);

        String creditCode = String.valueOf(this.getModel().getValue("creditcode"));
        if (creditCode != null) {
            creditCode = creditCode.trim();
        }
        data.set("creditcode", creditCode);

        String modelProductCode = (String) this.getModel().getValue("prodinstcode");
        boolean isSameCode = StringUtils.isNotEmpty(modelProductCode) && modelProductCode.equals(currentProductCode);
        if (!isSameCode) {
            data.set("synchronized", "0");
        }
        LOGGER.info(String.format(ResManager.loadKDString("正在生成特征码，billno：%1$s，createtime：%2$s", "MCTenantFormPlugin_59", "bos-mc-formplugin", new Object[0]), billno, createtime));

        // A new signature is built on every save from the number, the creation time and the
        // previous signature, then stored and put back into the form.
        String signature = LicenseUtil.generateSignature(
                billno, String.valueOf(createtime), formSignature);
        data.set("signature", signature);
        this.getModel().setValue("signature", signature);
        data.set("prodinstcode", this.getModel().getValue("prodinstcode"));
        data.set("cluster", this.getModel().getValue("cluster"));
        // The licence count is always written as 0, and the data-center count equals the number of
        // grid rows.
        data.set("licensenum", 0);
        data.set("datacenternum", this.getModel().getEntryRowCount(MAIN_LIST));

        // The stored language rows are rebuilt from the page in grid order with seq 1 to n; row
        // ids are copied so existing rows keep their ids.
        DynamicObjectCollection coll = data.getDynamicObjectCollection("languageentry");
        coll.clear();
        DynamicObjectCollection entryColl = this.getModel().getEntryEntity("languageentry");
        long seq = 1L;
        for (DynamicObject obj : entryColl) {
            DynamicObject entryObj = new DynamicObject(coll.getDynamicObjectType());
            entryObj.set("id", obj.get("id"));
            entryObj.set("langnumber", obj.get("langnumber"));
            entryObj.set("langname", obj.get("langname"));
            entryObj.set("langid", obj.get("langid"));
            entryObj.set("isdefault", obj.get("isdefault"));
            entryObj.set("seq", seq);
            coll.add(entryObj);
            seq++;
        }

        DynamicObjectCollection entry = data.getDynamicObjectCollection(ENTRY_TENANT_CONF);
        entry.clear();

        DynamicObjectCollection entryConf = this.getModel().getEntryEntity(ENTRY_TENANT_CONF);
        long configSeq = 1L;

        // Rows with an empty key are removed from the page collection itself, so the deployer
        // below gets only rows with keys. For example, rows with keys "a", "", "b" are saved as
        // "a" with seq 1 and "b" with seq 2.
        Iterator<DynamicObject> iterator = entryConf.iterator();
        while (iterator.hasNext()) {
            DynamicObject o = iterator.next();
            if (StringUtils.isEmpty(o.getString(CONF_KEY))) {
                iterator.remove();
                continue;
            }
            DynamicObject configObj = new DynamicObject(entry.getDynamicObjectType());
            configObj.set("id", o.get("id"));
            configObj.set(CONF_KEY, o.getString(CONF_KEY).trim());
            configObj.set(CONF_VALUE, o.getString(CONF_VALUE).trim());
            // value_tag 保存未去除首尾空白的原值
            configObj.set(CONF_VALUE_TAG, o.getString(CONF_VALUE));
            configObj.set("seq", configSeq);
            entry.add(configObj);
            configSeq++;
        }

        // Configuration items are published to the tenant's cluster only for an existing tenant
        // with at least one item; the sender is shut down in finally, and a failure is only
        // logged, so the save goes on.
        if (isNotNew && !entryConf.isEmpty()) {
            // 已有租户的配置项发布到所属集群
            long envId = ((DynamicObject) this.getModel().getValue("cluster")).getLong("id");
            try {
                String tenantAlias = (String) this.getModel().getValue("billno");
                TenantDbConfigDeployer deployer = new TenantDbConfigDeployer(new McDeploySender(envId), tenantAlias);
                try {
                    deployer.setPageConfigMap(entryConf);
                    deployer.doDeploy();
                } finally {
                    deployer.getSender().shutdown();
                }
            } catch (Exception e) {
                LOGGER.error(ResManager.loadKDString("租户配置项发布失败。", "MCTenantFormPlugin_60", "bos-mc-formplugin", new Object[0]), e);
            }
        }

        data.set("billstatus", "1");
        // The audit record for the monitored fields is made before the save call.
        MCAduitLog.saveOp(new DynamicObject[]{data}, monitorFields);

        SaveServiceHelper.save(new DynamicObject[]{data});
        return data;
    }

    /**
     * 对话框关闭的回调事件
     *
     * @param e
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {

        Object returnData = e.getReturnData();
        String actionId = e.getActionId();

        // Each case handles the dialog that was opened with the same action id.
        switch (actionId) {
            case BUTTON_LABEL_ADD:
                this.loadDataCenterData();
                break;
            case BUTTON_ADD_LANG:
                // The chosen languages must all be licensed for the tenant's signature; if any is
                // not, the error lists each as "name(number)" and none is added.
                ListSelectedRowCollection selectRows = (ListSelectedRowCollection) e.getReturnData();
                if (Objects.isNull(selectRows) || selectRows.isEmpty()) {
                    return;
                }
                Object[] ids = selectRows.getPrimaryKeyValues();
                DynamicObjectCollection languages = LanguageService.getLanguages(ids);

                // Collectors.toMap throws on a duplicate key, so two chosen languages sharing a
                // number would end the callback with an exception.
                Map<String, String> langNumbs = languages.stream().collect(Collectors.toMap(o -> o.getString("number"), o -> o.getString("name")));
                long tenantId = Long.parseLong(this.getModel().getValue("id").toString());
                String signature = (String) this.getModel().getValue("signature");
                Map<String, String> noGroupRightList = LanguageService.getNoGroupRightList(tenantId, signature, langNumbs);
                if (!noGroupRightList.isEmpty()) {
                    String msg = noGroupRightList.entrySet().stream()
                            .map(entry -> String.format("%s(%s)", entry.getValue(), entry.getKey()))
                            .collect(Collectors.joining("、"));
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("以下语种暂无相关许可（或许可已过期），请重新设置语言：%s。", "MCTenantFormPlugin_48", "bos-mc-formplugin", new Object[0]), msg));
                    return;
                }

                // Approved languages are appended as plain rows; the default flag stays unset, so
                // setdefault remains the only way to change the default.
                for (DynamicObject lan : languages) {
                    int row = this.getModel().createNewEntryRow("languageentry");
                    this.getModel().setValue("langnumber", lan.get("number"), row);
                    this.getModel().setValue("langname", lan.get("name"), row);
                    this.getModel().setValue("langid", lan.get("id"), row);
                }
                break;
            case BUTTON_ES_BIZ:
                // The ES dialog must return a DynamicObjectCollection; any other return value,
                // such as cancelling, means nothing is published.
                if (!(returnData instanceof DynamicObjectCollection)) {
                    return;
                }
                this.sendESBusiness();
                break;
            case BUTTON_MSG_CHANNEL:
                // The message-channel form is found again by the page id that showMsgChannel
                // cached.
                String pageId = this.getPageCache().get(BUTTON_MSG_CHANNEL);
                IFormView view = this.getView().getView(pageId);
                if (Objects.isNull(view)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无法获取消息渠道配置信息，请重试。", "MCTenantFormPlugin_49", "bos-mc-formplugin", new Object[0]));
                    return;
                }
                // A channel closed in view mode changed nothing, so there is nothing to link or
                // sync.
                if (OperationStatus.VIEW == view.getFormShowParameter().getStatus()) {
                    return;
                }
                long dcId = this.getSelectDcId();
                Long msgChannelId = (Long) view.getModel().getDataEntity().getPkValue();
                // The channel's key is linked to the selected data center and then synchronized to
                // it; a synchronization failure is shown as a message, while the link stays
                // stored.
                DataCenterService.updateMsgChannel(dcId, msgChannelId);
                DataCenter dc = DataCenterService.getDataCenterById(dcId);
                try {
                    SyncDataCenterUpdater.synchronizeMsgChannel(dc, msgChannelId);
                } catch (KDException ex) {
                    this.getView().showMessage(ResManager.loadKDString("同步消息渠道失败", "MCTenantFormPlugin_50", "bos-mc-formplugin", new Object[0]), ex.getMessage(), MessageTypes.Default);
                }
                break;
            case BUTTON_MOVE:
                if (!(returnData instanceof ListSelectedRowCollection)) {
                    return;
                }
                ListSelectedRowCollection data = (ListSelectedRowCollection) returnData;
                if (data.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("未选择租户，请重新操作。", "MCTenantFormPlugin_51", "bos-mc-formplugin", new Object[0]));
                    return;
                }
                // Only the first chosen tenant counts; the data center comes from the grid's focus
                // row, and its name falls back to the id text if reading it fails.
                long targetTenantId = (long) data.get(0).getPrimaryKeyValue();
                long dcId1 = this.getCurrentDcId();
                if (dcId1 == 0) {
                    return;
                }
                String dcName = String.valueOf(dcId1);
                try {
                    dcName = (String) this.getCurrentDcValue("dcname");
                } catch (Exception ex) {
                    LOGGER.error(String.format("Get current dc name error: %s", ex.getClass().getName()));
                }
                Tenant tenant = TenantService.getTenantByTenantID(targetTenantId);

                // The target tenant's own enabled data centers are checked against its region and
                // licence limit before anything is stored.
                if (!oemCheck(BUTTON_MOVE, tenant)) {
                    return;
                }

                JSONObject cache = new JSONObject();
                cache.put("dcId", dcId1);
                cache.put("dcName", dcName);
                cache.put("tenantId", targetTenantId);
                cache.put("tenantNumber", tenant.getBillNo());

                // The payload is kept in the page cache until confirmCallBack reads it under
                // BUTTON_MOVE after the user answers Yes.
                this.getPageCache().put(BUTTON_MOVE, cache.toJSONString());

                this.getView().showConfirm(String.format(ResManager.loadKDString("确认迁移数据中心[%1$s]至租户[%2$s]？\n注：迁移后请务必重新发布集群，否则会导致该数据中心无法访问！", "MCTenantFormPlugin_52", "bos-mc-formplugin", new Object[0]), dcName, tenant.getBillNo()),
                        MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener(BUTTON_MOVE, this));
            default:
        }
    }


    /**
     * 编辑配置项
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only edits to value_tag are mirrored: the first change's new value is written to the
        // value field on the same row.
        String name = e.getProperty().getName();

        if (CONF_VALUE_TAG.equals(name)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            int row = e.getChangeSet()[0].getRowIndex();
            this.getModel().setValue(CONF_VALUE, newValue, row);
        }
    }

    /**
     * 将租户语言设置同步到数据中心
     */
    private void syncLanguage() {

        // Language sync stops when any language row lacks a licence; the message comes from
        // checkLangLicense.
        if (!checkLangLicense()) {
            return;
        }

        // The deployer gets the saved tenant loaded by id, so unsaved language edits on the page
        // are not pushed.
        Tenant tenant = getCurrentTenant();
        if (Objects.isNull(tenant)) {
            return;
        }
        LanguageDeployer pusher = new LanguageDeployer(tenant);
        pusher.push();
        this.getView().showSuccessNotification(ResManager.loadKDString("所有数据中心同步语言成功。", "MCTenantFormPlugin_53", "bos-mc-formplugin", new Object[0]));
    }

    private boolean checkLangLicense() {
        DynamicObjectCollection languages = this.getModel().getEntryEntity("languageentry");
        // An empty language entry passes without any licence lookup.
        if (languages.isEmpty()) {
            return true;
        }
        long tenantId = (long) this.getModel().getValue("id");
        String signature = (String) this.getModel().getValue("signature");
        List<String> msg4lang = new ArrayList<>(languages.size());
        for (DynamicObject language : languages) {
            String number = language.getString("langnumber");
            String name = language.getString("langname");
            // Each row is checked separately against the tenant id and current signature, and
            // every failing language is listed in one message, joined by full-width commas.
            boolean hasRight = LanguageService.hasGroupRight(tenantId, signature, number);
            if (!hasRight) {
                msg4lang.add(String.format("%s(%s)", name, number));
            }
        }

        if (msg4lang.isEmpty()) {
            return true;
        }
        this.getView().showErrorNotification(String.format(ResManager.loadKDString("以下语种暂无相关许可（或许可已过期），请重新设置语言：%s。", "MCTenantFormPlugin_48", "bos-mc-formplugin", new Object[0]), String.join("，", msg4lang)));
        return false;
    }

    /**
     * 检查租户配置项是否重复：有重复时返回以逗号拼接的重复key，否则返回 null
     *
     * @param tenantConf 租户配置集合
     * @return
     */
    private String checkDuplicateKey(DynamicObjectCollection tenantConf) {
        // Keys are trimmed first, so "a" and " a" count as the same key.
        List<String> keysList = tenantConf.stream()
                .map(o -> o.getString(CONF_KEY).trim())
                .collect(Collectors.toList());
        Set<String> set = new HashSet<>(keysList);
        // The disjunction of the list and its own set holds each key once less than it occurs; for
        // example, [a, b, a, a] gives [a, a], reported once as "a", while keys that occur once
        // give nothing and the method returns null.
        List<String> disjunction = (List<String>) (CollectionUtils.disjunction(keysList, set));
        if (!disjunction.isEmpty()) {
            return String.join(",", new HashSet<>(disjunction));
        }
        return null;
    }

    /**
     * Opens the modal business-ES form for the data center; its result returns to closedCallBack
     * under BUTTON_ES_BIZ.
     */
    private void showESBusiness(long dcId) {
        Map<String, Object> para = new HashMap<>(1);
        para.put("formId", "mc_es_biz");
        FormShowParameter fsp = FormShowParameter.createFormShowParameter(para);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("dc", dcId);
        fsp.setCloseCallBack(new CloseCallBack(this, BUTTON_ES_BIZ));
        this.getView().showForm(fsp);
    }

    /**
     * 发送ES业务处理
     */
    private void sendESBusiness() {
        try {
            // 租户信息
            Tenant tenant = this.getCurrentTenant();
            Long envId = (Long) tenant.getCluster().getPkValue();
            ESBizDeployer deployer = new ESBizDeployer(new McDeploySender(envId), tenant.getBillNo());
            try {
                deployer.doDeploy();
            } finally {
                deployer.getSender().shutdown();
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("业务ES配置发布成功。", "MCTenantFormPlugin_54", "bos-mc-formplugin", new Object[0]));
        } catch (Exception ex) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
            String msg = String.format(ResManager.loadKDString("业务ES配置发布失败：%s。", "MCTenantFormPlugin_55", "bos-mc-formplugin", new Object[0]), ex.getMessage());
            Tools.addLog(TABLE_NAME_DC, ResManager.loadKDString("业务ES配置", "MCTenantFormPlugin_56", "bos-mc-formplugin", new Object[0]), msg);
            this.getView().showErrorNotification(msg);
        }
    }

    /**
     * 显示消息渠道
     *
     * @param msgChannelId 消息渠道主键
     */
    private void showMsgChannel(long msgChannelId) {
        // Opens the channel form with the message-channel plugin; an existing channel opens by key
        // in view mode, while id 0 opens a new record.
        BaseShowParameter bsp = new BaseShowParameter();
        bsp.setFormId("msg_channel");
        bsp.getOpenStyle().setShowType(ShowType.Modal);
        bsp.setCloseCallBack(new CloseCallBack(this, BUTTON_MSG_CHANNEL));
        bsp.addCustPlugin("kd.bos.mc.tenant.MCMessageChannelPlugin");
        if (0 != msgChannelId) {
            bsp.setPkId(msgChannelId);
            bsp.setBillStatus(BillOperationStatus.VIEW);
            bsp.setStatus(OperationStatus.VIEW);
        }
        this.getView().showForm(bsp);

        // The page id is cached after the form opens so that closedCallBack can find this view and
        // read the saved channel key.
        String pageId = bsp.getPageId();
        this.getPageCache().put(BUTTON_MSG_CHANNEL, pageId);
    }

    private boolean oemCheck(String label) {
        // Counts only the data centers currently ticked as enabled in the grid, including unsaved
        // changes; a grid row without a parseable id throws here.
        int rowCount = this.getModel().getEntryRowCount(MAIN_LIST);
        List<Long> ids = new ArrayList<>(rowCount);
        for (int i = 0; i < rowCount; i++) {
            long dcId = Long.parseLong((String) this.getModel().getValue(DB_FILED, i));
            if ((Boolean) this.getModel().getValue("isenable", i)) {
                ids.add(dcId);
            }
        }

        return oemCheck0(ids, label, null);
    }

    private boolean oemCheck(String label, Tenant tenant) {

        // For a move, the target tenant's enabled data centers are read from the database instead
        // of from this grid.
        List<Long> ids = DataCenterService.getEnableDCIdListByTenantId(tenant.getId()).stream().map(Long::parseLong).collect(Collectors.toList());

        return oemCheck0(ids, label, tenant);
    }

    private boolean oemCheck0(List<Long> ids, String label, Tenant tenant) {
        // No enabled data centers means no region or licence limit applies.
        if (ids.size() < 1) {
            return true;
        }

        Map<Long, EnvRegion> envRegionMap = CosmicInformationServiceHelper.mergeEnvRegion(ids, rs -> rs);
        EnvRegion envRegion = null;

        // Every enabled data center must share one environment region; the first mismatch shows an
        // error chosen by label and returns false.
        for (EnvRegion value : envRegionMap.values()) {
            if (envRegion == null) {
                envRegion = value;
            }
            if (envRegion != value) {
                switch (label) {
                    case BUTTON_IMAGE_ADD:
                    case BUTTON_PANEL_ADD:
                    case BUTTON_LABEL_ADD:
                        this.getView().showErrorNotification(ResManager.loadKDString("当前环境，不允许新建数据中心。", "MCTenantFormPlugin_37", "bos-mc-formplugin", new Object[0]));
                        break;
                    case BUTTON_COPY:
                        this.getView().showErrorNotification(ResManager.loadKDString("当前环境，不允许复制数据中心。", "MCTenantFormPlugin_64", "bos-mc-formplugin", new Object[0]));
                        break;
                    case BUTTON_MOVE:
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("被迁移的租户“%s”，不允许迁移数据中心。", "MCTenantFormPlugin_65", "bos-mc-formplugin", new Object[0]), tenant.getBillNo()));
                        break;
                    default:
                        this.getView().showErrorNotification(ResManager.loadKDString("当前环境，不允许开启数据中心。", "MCTenantFormPlugin_66", "bos-mc-formplugin", new Object[0]));
                }
                return false;
            }
            // In the OEM region the licensed limit applies: the signature comes from the target
            // tenant for a move, otherwise from the form.
            if (value == EnvRegion.OEM) {
                String signature = BUTTON_MOVE.equals(label)
                        ? tenant.getSignature()
                        : (String) this.getModel().getValue("signature");
                Pair<Long, Boolean> pair = LicenseService.getOemLicEnableDataCenterNum(signature);
                Long enableDcNum = pair.getKey();
                // At or above the limit, adding, copying and moving are refused, because each
                // would add an enabled data center. For example, with a limit of 2 and two
                // enabled, adding is refused; exitsLic picks the message wording.
                if (ids.size() >= enableDcNum) {
                    Boolean exitsLic = pair.getValue();
                    String msg;
                    switch (label) {
                        case BUTTON_IMAGE_ADD:
                        case BUTTON_PANEL_ADD:
                        case BUTTON_LABEL_ADD:
                            msg = exitsLic
                                    ? String.format(ResManager.loadKDString("许可文件中“允许激活的数据中心”分组数量为%d，当前开启%d个，不允许再新建。",
                                    "MCTenantFormPlugin_67", "bos-mc-formplugin", new Object[0]), enableDcNum, ids.size())
                                    : String.format(ResManager.loadKDString("只允许同时开启%d个数据中心，当前已开启%d个，不允许再新建。",
                                    "MCTenantFormPlugin_71", "bos-mc-formplugin", new Object[0]), enableDcNum, ids.size());
                            break;
                        case BUTTON_COPY:
                            msg = exitsLic
                                    ? String.format(ResManager.loadKDString("许可文件中“允许激活的数据中心”分组数量为%d，当前开启%d个，不允许再复制。",
                                    "MCTenantFormPlugin_68", "bos-mc-formplugin", new Object[0]), enableDcNum, ids.size())
                                    : String.format(ResManager.loadKDString("只允许同时开启%d个数据中心，当前已开启%d个，不允许再复制。",
                                    "MCTenantFormPlugin_72", "bos-mc-formplugin", new Object[0]), enableDcNum, ids.size());
                            break;
                        case BUTTON_MOVE:
                            msg = exitsLic
                                    ? String.format(ResManager.loadKDString("被迁移的租户“%s”，许可文件中“允许激活的数据中心”分组数量为%d，该租户中已开启%d个，不允许迁移。",
                                    "MCTenantFormPlugin_69", "bos-mc-formplugin", new Object[0]), tenant.getBillNo(), enableDcNum, ids.size())
                                    : String.format(ResManager.loadKDString("被迁移的租户“%s”，只允许同时开启%d个数据中心，该租户中已开启%d个，不允许迁移。",
                                    "MCTenantFormPlugin_73", "bos-mc-formplugin", new Object[0]), tenant.getBillNo(), enableDcNum, ids.size());
                            break;
                        default:
                            // Saving only keeps the current count, so equal to the limit passes;
                            // with a limit of 2, two enabled pass and three are refused.
                            if (ids.size() == enableDcNum) {
                                return true;
                            }
                            msg = exitsLic
                                    ? String.format(ResManager.loadKDString("许可文件中“允许激活的数据中心”分组数量为%d，当前开启%d个。",
                                    "MCTenantFormPlugin_70", "bos-mc-formplugin", new Object[0]), enableDcNum, ids.size())
                                    : String.format(ResManager.loadKDString("只允许同时开启%d个数据中心，当前已开启%d个。",
                                    "MCTenantFormPlugin_74", "bos-mc-formplugin", new Object[0]), enableDcNum, ids.size());
                    }
                    this.getView().showErrorNotification(msg);
                    return false;
                }


            }
        }

        // All regions matched and no OEM limit was exceeded, so the action may go on.
        return true;
    }


}
