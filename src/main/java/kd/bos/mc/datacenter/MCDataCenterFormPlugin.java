/*
 * Drives the tenant data center edit form: it loads an existing or copied data center into the
 * model, lets the user edit contacts, flags, database entries, ES logging, OLAP links and a data
 * warehouse, then validates and saves it inside a new transaction. Button clicks, property changes
 * and confirm dialogs are chained through callback ids, so one user action often ends in
 * confirmCallBack re-entering saveData or createDB. After a successful save the form pushes OLAP
 * settings to a remote service. It then either opens a synchronization form, asks whether to
 * resynchronize, or reports success to the parent tenant view and closes. Database creation takes
 * a separate path that filters the selected databases, asks for confirmation and hands them to a
 * synchronization form, while the isSetValue flag, shared by propertyChanged and confirmCallBack,
 * keeps a programmatic revert of the ES log switch from prompting again.
 */
package kd.bos.mc.datacenter;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mc.MCDBType;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.common.verify.Verifier;
import kd.bos.mc.common.verify.VerifyException;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.permit.PermissionServiceHelper;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.DbConnectionService;
import kd.bos.mc.service.DbSourceService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.tenant.SyncDataCenterUpdater;
import kd.bos.mc.upgrade.BGUtils;
import kd.bos.mc.utils.DataDesensitizedUtil;
import kd.bos.mc.utils.DbExecHelper;
import kd.bos.mc.utils.MserviceApiUtil;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UserUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 租户数据中心-插件
 */
public class MCDataCenterFormPlugin extends AbstractFormPlugin implements ClickListener, UploadListener, BeforeF7SelectListener {

    /**
     * Model field keys used across the form; the tenant id is read back from the model as a String
     * and parsed to a long in saveData and hasMultiMeta.
     */
    private static final String TENANT_ID = "tenantid";
    private static final String DATACENER_CODE = "code";

    /**
     * Public action ids passed to SyncDataCenterUpdater.getShowParameter; the same strings are
     * matched again in confirmCallBack and closedCallBack, so renaming one here changes which
     * switch cases fire.
     */
    public static final String EXE_DATA_CENTER = "exeDataCenter";
    public static final String EXE_SYNCHRONIZATION = "exeSynchronization";
    public static final String EXE_SYNCHRONIZATION_AUTO = "exeSynchronizationAuto";
    public static final String EXE_ONLY_ADMIN_PHONE = "exeOnlyAdminPhone";
    /**
     * Control keys for the form buttons; BUTTON_CREATE_DB and BUTTON_OK, like IS_DEFAULT and
     * ENABLE_ESLOG, also serve as confirm callback ids.
     */
    private static final String BUTTON_OK = "btnok";
    private static final String BUTTON_UPLOAD = "uploadbtn";
    private static final String BUTTON_CREATE_DB = "createdb";
    private static final String IS_DEFAULT = "isdefault";
    private static final String ENABLE_READONLY = "dbreadonly";
    private static final String BUTTON_ADD_READDB = "addreaddb";
    private static final String BUTTON_ADD_READDB_META = "addreaddbmeta";
    /**
     * Entry grid keys: hasMultiMeta reads the main entries plus either entry B or entry A
     * depending on BG deployment, while saveData always collects all three.
     */
    private static final String MAIN_LIST = "entryentity";
    private static final String META_A_LIST = "entryentitya";
    private static final String META_B_LIST = "entryentityb";
    /**
     * Serves both as the button key and as the model field that holds the ES archive JSON returned
     * by the archive form.
     */
    private static final String BUTTON_ES_ARCHIVE = "eslogarchiveinfo";
    private static final String ES_BASEDATA_LIST = "eslog";
    private static final String ENABLE_ESLOG = "iseslogenable";
    private static final String ES_CLUSTER = "escluster";
    private static final String DATA_CENTER_DOMAIN = "datacenterdomain";
    /**
     * Set to true just before the ES log switch is changed in code, so the propertyChanged event
     * raised by that change skips the confirm dialog; confirmCallBack sets it to the negation of
     * the user's answer.
     */
    private boolean isSetValue;

    private static final String OLAP_LIST = "olap";
    private static final String OLAP_BUDGET = "olapbudget";

    private static final Logger LOGGER = LoggerBuilder.getLogger(MCDataCenterFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // Wires the key file upload, the data warehouse picker filter and click handling; click
        // acts only on the create, OK and ES archive keys, and the other registered keys fall to
        // its default branch.
        Button uploadBtn = this.getControl(BUTTON_UPLOAD);
        uploadBtn.addUploadListener(this);

        BasedataEdit datawarehouseEdit = this.getControl("datawarehouse");
        datawarehouseEdit.addBeforeF7SelectListener(this);
        addClickListeners(BUTTON_OK, BUTTON_CREATE_DB, IS_DEFAULT, ENABLE_READONLY, BUTTON_ES_ARCHIVE);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // 脱敏显示手机号
        String adminPhone = (String) this.getModel().getValue("adminphone");
        // Only an 11-character phone is masked; saveData keeps the stored number whenever the
        // field contains ****, so the masked text is never written back over it.
        if (StringUtils.isNotEmpty(adminPhone) && adminPhone.length() == 11) {
            adminPhone = DataDesensitizedUtil.desensitizedPhoneNumber(adminPhone);
            this.getModel().setValue("adminphone", adminPhone);
        }

        // The create-database button is shown only when the system parameter allows it.
        this.getView().setVisible(SystemParam.getMcDcCreateDb(), BUTTON_CREATE_DB);
    }

    /**
     * 响应按钮事件：建库、保存、ES归档信息
     */
    @Override
    public void click(EventObject evt) {
        final Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Both database-related branches first inspect the status of the database entries via
        // MCDataCenterDbPlugin; when a matching status is found the action is deferred to
        // confirmCallBack, which runs createDB or saveData(false) only on a Yes answer.
        switch (key) {
            case BUTTON_CREATE_DB:
                if (MCDataCenterDbPlugin.checkHasTargetStatus(this.getView(), "0")) {
                    // 有分库的连接状态仍在检测中
                    getView().showConfirm(ResManager.loadKDString("部分分库的连接状态仍在检测中\n继续执行可能导致已有数据丢失，请确认。", "MCDataCenterFormPlugin_49", "bos-mc-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("running_confirm"));
                    break;
                }
                createDB();
                break;
            case BUTTON_OK:
                // Status "1" on any entry brings up the not-fully-created confirm; without such an
                // entry the save runs at once.
                boolean execute = MCDataCenterDbPlugin.checkHasTargetStatus(this.getView(), "1");
                if (execute) {
                    getView().showConfirm(ResManager.loadKDString("数据库还未完全创建完毕，确认不创建？", "MCDataCenterFormPlugin_4", "bos-mc-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(key, this));
                    break;
                }
                saveData(false);
                break;
            case BUTTON_ES_ARCHIVE:
                showESArchive();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the mc_es_archive form modally, passing any saved archive JSON as its data parameter;
     * closedCallBack stores what that form returns back into the same field.
     */
    private void showESArchive() {
        Map<String, Object> para = new HashMap<>(1);
        para.put("formId", "mc_es_archive");
        FormShowParameter fsp = FormShowParameter.createFormShowParameter(para);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        String esArchive = (String) this.getModel().getValue(BUTTON_ES_ARCHIVE);
        if (StringUtils.isNotEmpty(esArchive)) {
            fsp.setCustomParam("data", esArchive);
        }
        fsp.setCloseCallBack(new CloseCallBack(this, BUTTON_ES_ARCHIVE));
        getView().showForm(fsp);
    }

    /**
     * 上传云之家key文件
     */
    @SuppressWarnings("unchecked")
    @Override
    public void upload(UploadEvent evt) {
        // The first uploaded entry may arrive either as a map holding the URL under url or as a
        // plain URL string; any other type leaves the URL empty.
        String url = StringUtils.getEmpty();
        if (evt.getUrls()[0] instanceof Map) {
            final Map<String, String> map = (Map<String, String>) evt.getUrls()[0];
            url = map.get("url");
        } else if (evt.getUrls()[0] instanceof String) {
            url = (String) evt.getUrls()[0];
        }

        final TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // The temp file is copied one byte at a time into memory and stored Base64-encoded in
        // keyfile; a read failure is logged and reported as a key file parse error, and the tip
        // notification after the block is shown in either case.
        try (InputStream inputStream = cache.getInputStream(url)) {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            int len;
            while ((len = inputStream.read()) != -1) {
                outStream.write(len);
            }
            outStream.flush();
            byte[] fileBytes = outStream.toByteArray();
            String keyStr = Base64.getEncoder().encodeToString(fileBytes);
            this.getModel().setValue("keyfile", keyStr);
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            this.getView().showErrMessage(ResManager.loadKDString("解析Key文件", "MCDataCenterFormPlugin_5", "bos-mc-formplugin", new Object[0]),
                    ResManager.loadKDString("解析云之家Key文件失败！", "MCDataCenterFormPlugin_6", "bos-mc-formplugin", new Object[0]));
        }
        this.getView().showTipNotification(ResManager.loadKDString("当前版本不支持解析云之家key文件，请转至苍穹平台操作。", "MCDataCenterFormPlugin_7", "bos-mc-formplugin", new Object[0]));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Any answer other than Yes, including Cancel or No, counts as a refusal in every branch
        // below.
        final boolean yes = evt.getResult().equals(MessageBoxResult.Yes);
        String key = evt.getCallBackId();
        switch (key) {
            // A No to switching the default center unticks the box again; that setValue fires
            // propertyChanged with false, which does not prompt.
            case IS_DEFAULT:
                // 取消默认中心
                if (!yes) {
                    this.getModel().setValue(IS_DEFAULT, false);
                }
                break;
            case ENABLE_ESLOG:
                // On Cancel the switch is flipped back while isSetValue is true, so
                // propertyChanged does not ask again; on OK the flag is cleared and the new value
                // stays.
                this.isSetValue = !yes;
                if (!yes) {
                    this.getModel().setValue(ENABLE_ESLOG, !(Boolean) this.getModel().getValue(ENABLE_ESLOG));
                }
                break;
            case EXE_SYNCHRONIZATION:
            // These ids arrive after saveData has already committed, so refusing still ends in the
            // success message and close. Accepting reloads the center by id and opens the
            // synchronization form; a missing center or any other failure is logged, written to
            // the operation log with the center id and shown as an error.
            case EXE_SYNCHRONIZATION_AUTO:
            case EXE_ONLY_ADMIN_PHONE:
                if (!yes) {
                    showSuccessAndClose();
                    return;
                }
                Object centerId = getModel().getValue("centerid");
                try {
                    DataCenter dc = DataCenterService.getDataCenterById((Long) centerId);
                    if (Objects.isNull(dc)) {
                        throw new Exception(ResManager.loadKDString("数据中心不存在", "MCDataCenterFormPlugin_8", "bos-mc-formplugin", new Object[0]));
                    }
                    this.getView().showForm(SyncDataCenterUpdater.getShowParameter(key, dc, this));
                } catch (Exception e) {
                    LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                    String failure = String.format(ResManager.loadKDString("同步数据中心[%d]失败", "MCDataCenterFormPlugin_10", "bos-mc-formplugin", new Object[0]), centerId);
                    Tools.addLog("mc_datacenter_entity", ResManager.loadKDString("同步数据中心", "MCDataCenterFormPlugin_9", "bos-mc-formplugin", new Object[0]),
                            failure);
                    this.getView().showErrorNotification(failure);

                }
                break;
            // getCreateDbDataCenter rebuilds the list through getExecDbList, so the databases are
            // filtered again at this point rather than taken from the confirm text; any exception
            // is logged and shown with its message.
            case BUTTON_CREATE_DB:
                if (!yes) {
                    break;
                }
                try {
                    DataCenter dc = getCreateDbDataCenter();
                    this.getView().showForm(SyncDataCenterUpdater.getShowParameter(MCDataCenterFormPlugin.EXE_DATA_CENTER, dc, new MCDataCenterDbPlugin()));
                    Tools.addLog("mc_datacenter_entity", ResManager.loadKDString("提交建库", "MCDataCenterFormPlugin_11", "bos-mc-formplugin", new Object[0]),
                            String.format(ResManager.loadKDString("数据中心[%s]开始执行建库", "MCDataCenterFormPlugin_12", "bos-mc-formplugin", new Object[0]), dc.getDcName()));
                } catch (Exception e) {
                    LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                    Tools.addLog("mc_datacenter_entity", ResManager.loadKDString("提交建库", "MCDataCenterFormPlugin_11", "bos-mc-formplugin", new Object[0]),
                            ResManager.loadKDString("建库失败", "MCDataCenterFormPlugin_13", "bos-mc-formplugin", new Object[0]));
                    // 提示消息：创建失败
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("建库错误：%s。", "MCDataCenterFormPlugin_14", "bos-mc-formplugin", new Object[0]), e.getMessage()));
                }
                break;
            case BUTTON_OK:
                // 保存数据中心
                if (yes) {
                    saveData(false);
                }
                break;
            // Re-entry after the data warehouse change prompt; passing true skips that prompt on
            // the second pass through saveData.
            case "modifyDataWarehouseConfirm":
                if (yes) {
                    saveData(true);
                }
                break;
            // Re-entry after the warning that some connection checks are still running; createDB
            // then repeats its own meta check and confirmation.
            case "running_confirm":
                if (yes) {
                    createDB();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        switch (e.getActionId()) {
            case EXE_SYNCHRONIZATION:
            case EXE_SYNCHRONIZATION_AUTO:
            case EXE_ONLY_ADMIN_PHONE:
                showSuccessAndClose();
                break;
            case BUTTON_ES_ARCHIVE:
                // A null return, such as closing the archive form without confirming, keeps the
                // previous archive info.
                if (Objects.isNull(e.getReturnData())) {
                    return;
                }
                this.getModel().setValue(BUTTON_ES_ARCHIVE, JSONObject.toJSONString(e.getReturnData()));
                break;
            default:
                break;
        }
    }

    /**
     * The message says created when the form was opened without dcId or as a copy, otherwise
     * modified; for a copy it also writes a copy log entry if the source id still resolves to a
     * center. The notification and form action go to the parent view only when one exists, and
     * this view always closes.
     */
    private void showSuccessAndClose() {
        Object dataCenterId = this.getView().getFormShowParameter().getCustomParam("dcId");
        Boolean isCopy = (Boolean) this.getView().getFormShowParameter().getCustomParam("isCopy");
        if (isCopy) {
            DataCenter dc = DataCenterService.getDataCenterById(Long.parseLong(String.valueOf(dataCenterId)));
            if (Objects.nonNull(dc)) {
                Tools.addLog("mc_tenants", ResManager.loadKDString("数据中心复制", "MCDataCenterFormPlugin_55", "bos-mc-formplugin", new Object[0]),
                        String.format(ResManager.loadKDString("数据中心[%s]复制成功。", "MCDataCenterFormPlugin_56", "bos-mc-formplugin", new Object[0]), dc.getDcName()));
            }
        }
        // Example: opened with dcId 12 and isCopy false gives the modified text; opened with no
        // dcId, or with isCopy true, gives the created text.
        boolean isNew = Objects.isNull(dataCenterId) || isCopy;
        IFormView tenantView = this.getView().getParentView();
        if (Objects.nonNull(tenantView)) {
            String message = String.format(ResManager.loadKDString("%s数据中心成功，请重新发布集群。", "MCDataCenterFormPlugin_15", "bos-mc-formplugin", new Object[0]),
                    isNew ? ResManager.loadKDString("创建", "MCDataCenterFormPlugin_16", "bos-mc-formplugin", new Object[0]) :
                            ResManager.loadKDString("修改", "MCDataCenterFormPlugin_17", "bos-mc-formplugin", new Object[0]));
            tenantView.showSuccessNotification(message, 2000);
            this.getView().sendFormAction(tenantView);
        }
        this.getView().close();
    }

    /**
     * Returns the trimmed text, or an empty string for null or any value that is not a String.
     */
    private String trimString(Object companyName) {
        String str = "";
        if (companyName instanceof String) {
            str = ((String) companyName).trim();
        }
        return str;
    }

    /**
     * Builds a transient DataCenter for database creation from the form name and id; an unsaved
     * form gets an id parsed from StringUtils.randomNumber(15). getExecDbList may throw, which
     * confirmCallBack turns into an error notification.
     */
    private DataCenter getCreateDbDataCenter() throws Exception {
        DataCenter dataCenter = new DataCenter();
        dataCenter.setDcName((String) MCDataCenterFormPlugin.this.getModel().getValue("dbcentername"));
        Long centerId = (Long) MCDataCenterFormPlugin.this.getModel().getValue("centerid");
        if (centerId != null) {
            dataCenter.setCenterId(centerId);
        } else {
            dataCenter.setCenterId(Long.valueOf(StringUtils.randomNumber(15)));
        }
        dataCenter.setDataBaseList(getExecDbList(this.getView()));
        return dataCenter;
    }

    /**
     * Runs the checks in order and returns the message of the first one that fails, or an empty
     * string when all pass; saveData shows a non-empty result as a tip and stops.
     */
    private String validate() {
        try {
            // 编码和名称为必填！
            String number = (String) this.getModel().getValue(DATACENER_CODE);
            String name = (String) this.getModel().getValue("dbcentername");
            Verifier.isEmpty(ResManager.loadKDString("请填写数据中心名称与编码。",
                    "MCDataCenterFormPlugin_21", "bos-mc-formplugin", new Object[0]),
                    number, name);
            // 手机和邮箱 至少一个
            String phone = (String) MCDataCenterFormPlugin.this.getModel().getValue("adminphone");
            String email = (String) MCDataCenterFormPlugin.this.getModel().getValue("adminemail");
            Verifier.isAllEmpty(ResManager.loadKDString("请填写管理员手机号或邮箱。",
                    "MCDataCenterFormPlugin_48", "bos-mc-formplugin", new Object[0]),
                    phone, email);
            // 当前中心是否已启用
            long id = (long) this.getModel().getValue("centerid");
            // Enabled centers are rejected here, matching afterCreateNewData, which opens them
            // read-only.
            Verifier.isTrue(ResManager.loadKDString("启用中的数据中心不可编辑，请先禁用。",
                    "MCDataCenterFormPlugin_22", "bos-mc-formplugin", new Object[0]),
                    DataCenterService.getDataCenterEnable(id));
            // 数据中心编码是否已经存在
            Verifier.isTrue(ResManager.loadKDString("数据中心编码已存在，请检查。",
                    "MCDataCenterFormPlugin_23", "bos-mc-formplugin", new Object[0]),
                    DataCenterService.isExistNumber(number, id));
            // 分库中是否存在多个元数据库
            Verifier.isTrue(ResManager.loadKDString("分库中存在多个元数据库，请检查分库信息。",
                    "MCDataCenterFormPlugin_24", "bos-mc-formplugin", new Object[0]),
                    hasMultiMeta());

            // For the cloud checks the returned text is both the message and the condition passed
            // to isTrue: a non-empty result fails validation with that same text.
            String pbt = MCDataCenterYzjPlugin.yzjPublicValidate(this.getModel());
            Verifier.isTrue(pbt, StringUtils.isNotEmpty(pbt));
            String pvt = MCDataCenterYzjPlugin.yzjPrivateValidate(this.getModel());
            Verifier.isTrue(pvt, StringUtils.isNotEmpty(pvt));
        } catch (VerifyException e) {
            return e.getMessage();
        }
        return StringUtils.getEmpty();
    }

    /**
     * 保存数据中心
     *
     * @param confirmed 是否已确认修改轻数仓
     */
    private void saveData(boolean confirmed) {
        // 保存数据校验
        String tips = validate();
        if (StringUtils.isNotEmpty(tips)) {
            this.getView().showTipNotification(tips);
            return;
        }
        Long centerId = (Long) this.getModel().getValue("centerid");
        // Starts from the stored center when the id resolves, else from a new one, so fields the
        // form does not set keep their stored values.
        DataCenter dataCenter = getDataCenter(centerId);
        dataCenter.setCode((String) this.getModel().getValue(DATACENER_CODE));
        dataCenter.setDcName((String) this.getModel().getValue("dbcentername"));
        // 保存云之家参数
        MCDataCenterYzjPlugin.saveData(this.getModel(), dataCenter);
        //管理员电话修改需要同步
        boolean sync4AdminPhone = false;

        // 管理员手机
        Object adminPhone = this.getModel().getValue("adminphone");
        if (adminPhone != null) {
            String newPhone = trimString(adminPhone);
            String oriPhone = dataCenter.getAdminPhone();
            // Only an existing center whose phone changed asks for resynchronization later; a
            // center without an id never does.
            if (Objects.nonNull(dataCenter.getCenterId()) && !newPhone.equals(oriPhone)) {
                sync4AdminPhone = true;
            }
            // 手机号为脱敏显示时，保留原手机号且不触发同步
            if (newPhone.contains("****")) {
                newPhone = oriPhone;
                sync4AdminPhone = false;
            }
            // Strips the first +86 prefix together with an optional hyphen, e.g. "+86-123" becomes
            // "123".
            dataCenter.setAdminPhone(newPhone.replaceFirst("\\+86(-?)", ""));
        }
        // 管理员邮箱
        Object adminEmail = this.getModel().getValue("adminemail");
        if (adminEmail != null) {
            dataCenter.setAdminEmail(trimString(adminEmail));
        }
        // 运维手机
        Object userPhone = this.getModel().getValue("userphone");
        if (userPhone != null) {
            dataCenter.setUserPhone(trimString(userPhone));
        }
        Object outSystemFlag = this.getModel().getValue("outsystemflag");
        if (outSystemFlag != null) {
            dataCenter.setOutSystemFlag(trimString(outSystemFlag));
        }
        // 版本
        Object version = this.getModel().getValue("version");
        if (version != null) {
            dataCenter.setVersion(trimString(version));
        }
        // 默认中心
        Object isDefault = this.getModel().getValue(IS_DEFAULT);
        if (isDefault != null) {
            Boolean defaultValue = (Boolean) isDefault;
            dataCenter.setDefault(defaultValue);
        }
        // 读库启用
        Object dbReadOnly = this.getModel().getValue(ENABLE_READONLY);
        if (dbReadOnly != null) {
            Boolean dbReadOnlyValue = (Boolean) dbReadOnly;
            dataCenter.setDbReadOnly(dbReadOnlyValue);
        }

        // 同步数据中心标识
        Object isSynchorized = this.getModel().getValue("issynchorized");
        if (isSynchorized != null) {
            dataCenter.setSynchronize((Boolean) isSynchorized);
        }

        // DTS是否启用
        Object isDtsEnable = this.getModel().getValue("isdtsenable");
        if (isDtsEnable != null) {
            dataCenter.setDtsEnable((Boolean) isDtsEnable);
        }

        // 数据中心域名
        Object dcDomain = this.getModel().getValue(DATA_CENTER_DOMAIN);
        if (dcDomain != null) {
            dataCenter.setDcDomain(dcDomain.toString().trim());
        }

        Object dw = this.getModel().getValue("datawarehouse");
        // A cleared warehouse counts as id 0.
        long currentDwId = Objects.isNull(dw) ? 0L : ((DynamicObject) dw).getLong("id");
        long oriDwId = dataCenter.getDataWarehouse();
        // Example: stored warehouse 5 and form value 7, or cleared to 0, prompts; a stored 0 never
        // prompts. The prompt returns without saving, and a Yes re-enters through
        // modifyDataWarehouseConfirm with confirmed true.
        if (0 != oriDwId && currentDwId != oriDwId && !confirmed) {
            this.getView().showConfirm(ResManager.loadKDString("修改后，已经保存到轻数仓的数据将无法正常使用，确定修改吗？", "MCDataCenterFormPlugin_50", "bos-mc-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("modifyDataWarehouseConfirm", this));
            return;
        }

        // Stops the save when the chosen warehouse is already bound to a different center; the
        // comparison needs a known current id, so a center without one skips it.
        DynamicObject dc = DataCenterService.getByDataWarehouse(currentDwId);
        Long currentDcId = dataCenter.getCenterId();
        if (Objects.nonNull(dc) && Objects.nonNull(currentDcId) && dc.getLong("id") != currentDcId) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("该轻数仓已被数据中心[%s]绑定。", "MCDataCenterFormPlugin_51", "bos-mc-formplugin", new Object[0]), dc.get("number")));
            return;
        }

        dataCenter.setDataWarehouse(currentDwId);
        // 数据库列表
        try {
            // Main entries alone must pass checkMustConfig; meta A entries are added before
            // checkMetaConfig, which runs only for an existing center not yet synchronized; meta B
            // and archive entries are appended after both checks. Any exception becomes a tip and
            // the save stops.
            List<DataBase> dbList = MCDataCenterDbPlugin.getSaveDBList(this.getView(), MAIN_LIST);
            DbSourceService.checkMustConfig(dbList);
            dbList.addAll(MCDataCenterDbPlugin.getSaveDBList(this.getView(), META_A_LIST));
            Object id = this.getModel().getValue("centerid");
            if (Objects.nonNull(id) && !DataCenterService.hasSynchronized((Long) id)) {
                DbSourceService.checkMetaConfig(dbList);
            }
            dbList.addAll(MCDataCenterDbPlugin.getSaveDBList(this.getView(), META_B_LIST));

            dbList.addAll(MCDataCenterDbPlugin.getArchiveDbList(this.getView()));
            dataCenter.setDataBaseList(dbList);
        } catch (Exception e) {
            this.getView().showTipNotification(e.getMessage());
            return;
        }
        // 关联es日志
        DynamicObjectCollection eslogs = (DynamicObjectCollection) this.getModel().getValue(ES_BASEDATA_LIST);
        // At most 12 ES logs may be linked; 13 or more stops the save.
        if (eslogs.size() >= 13) {
            this.getView().showTipNotification(ResManager.loadKDString("已超出最大可关联ES日志数量，最多可关联12个ES日志。", "MCDataCenterFormPlugin_27", "bos-mc-formplugin", new Object[0]));
            return;
        }
        // Ids are joined with commas and the trailing one removed, e.g. 4 and 9 give "4,9";
        // setDataCenterValue splits this string back when loading.
        StringBuilder eslogids = new StringBuilder();
        if (!eslogs.isEmpty()) {
            for (DynamicObject eslogid : eslogs) {
                eslogids.append(eslogid.get("fbasedataid_id")).append(',');
            }
            dataCenter.setEsLogIds(org.apache.commons.lang3.StringUtils.removeEnd(eslogids.toString(), ","));
        } else {
            dataCenter.setEsLogIds("");
        }
        boolean isEslogEnable = (Boolean) this.getModel().getValue(ENABLE_ESLOG);
        dataCenter.setEsLogEnable(isEslogEnable);

        // 关联OLAP
        DynamicObject olap = (DynamicObject) this.getModel().getValue(OLAP_LIST);
        if (Objects.nonNull(olap)) {
            // A single OLAP id is stored as a string; a missing OLAP link is stored as an empty
            // string, and missing budget or ES cluster links as 0.
            dataCenter.setOlapIds(String.valueOf(olap.getLong("id")));
        } else {
            dataCenter.setOlapIds(StringUtils.getEmpty());
        }

        DynamicObject olapBudget = (DynamicObject) this.getModel().getValue(OLAP_BUDGET);
        if (Objects.nonNull(olapBudget)) {
            dataCenter.setOlapBudget(olapBudget.getLong("id"));
        } else {
            dataCenter.setOlapBudget(0L);
        }

        dataCenter.setEsLogArchiveInfo((String) this.getModel().getValue(BUTTON_ES_ARCHIVE));// ES存储日志，保存归档信息。

        DynamicObject esCluster = (DynamicObject) this.getModel().getValue(ES_CLUSTER);
        if (Objects.nonNull(esCluster)) {
            dataCenter.setEsCluster(esCluster.getLong("id"));
        } else {
            dataCenter.setEsCluster(0L);
        }

        // Evaluated before the transaction, so it sees the center ahead of this save.
        boolean changedSys = MCDataCenterDbPlugin.checkChangedSys(dataCenter);
        String tenantId = (String) this.getModel().getValue(TENANT_ID);
        // The save, the id write-back, the log entry and the archive data save share one new
        // transaction; any failure marks it for rollback, logs it, shows the error and returns
        // before the post-save steps.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                DataCenterService.saveDataCenter(dataCenter, Long.parseLong(tenantId));
                // Writes the saved id back so the later steps, and any further save from this
                // form, address the same center.
                this.getModel().setValue("centerid", dataCenter.getCenterId());
                Tools.addLog("mc_datacenter_entity", ResManager.loadKDString("保存", "MCDataCenterFormPlugin_28", "bos-mc-formplugin", new Object[0]),
                        String.format(ResManager.loadKDString("保存数据中心[%s]成功", "MCDataCenterFormPlugin_29", "bos-mc-formplugin", new Object[0]), dataCenter.getDcName()));
                MCDataCenterDbPlugin.saveArchiveData(this.getView(), dataCenter.getCenterId());
            } catch (Exception e1) {
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e1));
                tx.markRollback();
                this.getView().showErrMessage(ResManager.loadKDString("保存数据中心错误： ", "MCDataCenterFormPlugin_43", "bos-mc-formplugin", new Object[0]), e1.getMessage());
                Tools.addLog("mc_datacenter_entity", ResManager.loadKDString("保存", "MCDataCenterFormPlugin_28", "bos-mc-formplugin", new Object[0]),
                        String.format(ResManager.loadKDString("保存数据中心[%s]失败", "MCDataCenterFormPlugin_30", "bos-mc-formplugin", new Object[0]), dataCenter.getDcName()));
                return;
            }
        }

        String datacenterId = String.valueOf(this.getModel().getValue("centerid"));
        // The version check only warns; the rest of the flow continues.
        boolean needUpgrade = DataCenterService.compareDCVersions(datacenterId, tenantId);
        if (needUpgrade) {
            this.getView().showMessage(ResManager.loadKDString("经检测，发现该数据中心版本较低，需升级后才能正常使用，请及时升级！", "MCDataCenterFormPlugin_53", "bos-mc-formplugin", new Object[0]));
        }

        // OLAP数据同步
        syncOlapData();

        // 预算同步
        syncOlapBudgetData();

        // Only one follow-up runs, in this order: an unsynchronized center opens the auto
        // synchronization form at once, then a system library change or an admin phone change asks
        // first; each path ends in showSuccessAndClose through confirmCallBack or closedCallBack.
        if (!dataCenter.isHasSynchronize()) {
            this.getView().showForm(SyncDataCenterUpdater.getShowParameter(EXE_SYNCHRONIZATION_AUTO, dataCenter, this));
            return;
        }
        if (changedSys) {
            this.getView().showConfirm(ResManager.loadKDString("系统库实例已变更，是否需要重新同步？", "MCDataCenterFormPlugin_32", "bos-mc-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(EXE_SYNCHRONIZATION_AUTO, this));
            return;
        }

        if (sync4AdminPhone) {
            this.getView().showConfirm(ResManager.loadKDString("管理员电话已修改，是否需要重新同步？", "MCDataCenterFormPlugin_33", "bos-mc-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(EXE_ONLY_ADMIN_PHONE, this));
            return;
        }

        showSuccessAndClose();
    }

    /**
     * Pushes the general OLAP link to the remote service; an empty link sends nothing.
     */
    private void syncOlapData() {
        final DynamicObject olap = (DynamicObject) this.getModel().getValue(OLAP_LIST);
        _syncOlapData(olap, "cm");
    }

    /**
     * Builds a JSON payload with the OLAP server address, port, user, decoded password and current
     * user id, fetches an access token for the center's tenant alias and cluster service URL, then
     * calls the budget or the general update endpoint chosen by type; any other type sends
     * nothing. Errors are only logged, so a failed sync never undoes or blocks the save that
     * already committed.
     */
    private void _syncOlapData(final DynamicObject olap, String type) {
        if (Objects.nonNull(olap)) {
            Map<String, Object> data = new HashMap<>();
            data.put("serveraddress", olap.getString("ip"));
            data.put("port", olap.getString("port"));
            data.put("username", olap.getString("username"));
            data.put("password", Encrypters.decode(olap.getString("password")));
            data.put("userId", RequestContext.get().getCurrUserId());
            Long centerId = (Long) this.getModel().getValue("centerid");

            String tenantAlias = DataCenterService.getTenantNumByDCId(centerId);
            String mserviceUrl = EnvironmentService.getMserviceUrl(DataCenterService.getCluster(centerId));
            try {
                String accessToken = MserviceApiUtil.getAccessToken(mserviceUrl, tenantAlias,
                        String.valueOf(centerId), false);
                String resp = "";
                if ("budget".equals(type)) {
                    resp = MserviceApiUtil.updateOlapBudget(mserviceUrl, tenantAlias, accessToken,
                            JSONObject.toJSONString(data));
                } else if ("cm".equals(type)) {
                    resp = MserviceApiUtil.updateOlap(mserviceUrl, tenantAlias, accessToken,
                            JSONObject.toJSONString(data));
                }

                LOGGER.info(String.format("sync olap resp: %s", resp));
            } catch (Exception e) {
                LOGGER.error(
                        String.format("sync olap data error: %s ", ExceptionUtils.getExceptionStackTraceMessage(e)));
            }
        }
    }

    /**
     * Same push as syncOlapData, for the budget OLAP link.
     */
    private void syncOlapBudgetData() {
        final DynamicObject olap = (DynamicObject) this.getModel().getValue(OLAP_BUDGET);
        _syncOlapData(olap, "budget");
    }

    @Override
    public void afterBindData(EventObject e) {
        // Guest users see the form without the save, create and other editing controls listed
        // here.
        if (UserUtils.isGuestUser()) {
            this.getView().setVisible(false, BUTTON_OK, BUTTON_CREATE_DB, IS_DEFAULT, "isdtsenable", "yunzhijiagroup", "choicegroup", BUTTON_UPLOAD, "issynchorized", "logintype");
        }
    }

    /**
     * 初始化新数据(加载租户信息)
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter fsp = getView().getFormShowParameter();
        Object tenantId = fsp.getCustomParams().get("tenantId");
        Boolean isCopy = (Boolean) fsp.getCustomParam("isCopy");
        // A missing tenantId stops initialisation with a tip, before the status is set below.
        if (Objects.isNull(tenantId)) {
            this.getView().showTipNotification(ResManager.loadKDString("没租户信息，非法操作。", "MCDataCenterFormPlugin_34", "bos-mc-formplugin", new Object[0]));
            return;
        }
        this.getModel().setValue(TENANT_ID, tenantId);
        boolean dcEnable = false;
        Object dcId = fsp.getCustomParams().get("dcId");
        // For an edit or copy the stored center fills the model, the cloud plugin loads its own
        // fields, and the synchronization flag is cached for the page. An enabled center opens
        // read-only unless it is being copied, and editing also needs tenant modify permission.
        if (Objects.nonNull(dcId)) {
            DataCenter dc = DataCenterService.getDataCenterById(Long.parseLong(dcId.toString()));
            if (Objects.nonNull(dc)) {
                setDataCenterValue(dc, isCopy);
                MCDataCenterYzjPlugin.setData(this.getModel(), dc);
                this.getPageCache().put("hasynchronized", String.valueOf(dc.isHasSynchronize()));
                dcEnable = !isCopy && dc.isEnable();
            }
        }
        boolean editable = PermissionServiceHelper.tenantModify() && !dcEnable;
        this.getView().setStatus(editable ? OperationStatus.EDIT : OperationStatus.VIEW);
    }

    private void setDataCenterValue(DataCenter dataCenter, boolean isCopy) {
        // In copy mode centerid, contacts and warehouse are not copied; code and name get
        // DC_COPY_SUFFIX, e.g. code DC01 becomes DC01_copy, and the copy never starts as default.
        if (isCopy) {
            this.getModel().setValue("code", dataCenter.getCode() + DC_COPY_SUFFIX);
            this.getModel().setValue("dbcentername", dataCenter.getDcName() + DC_COPY_SUFFIX);
            this.getModel().setValue(IS_DEFAULT, false);
        } else {
            this.getModel().setValue("centerid", dataCenter.getCenterId());
            this.getModel().setValue(DATACENER_CODE, dataCenter.getCode());
            this.getModel().setValue("dbcentername", dataCenter.getDcName());
            this.getModel().setValue(IS_DEFAULT, dataCenter.isDefault());
            this.getModel().setValue("adminphone", dataCenter.getAdminPhone());
            if (dataCenter.getAdminEmail() != null) {
                this.getModel().setValue("adminemail", dataCenter.getAdminEmail());
            }
            long dwId = dataCenter.getDataWarehouse();
            this.getModel().setValue("datawarehouse", dwId);
            // The loaded warehouse id is also kept in the page cache.
            this.getPageCache().put("datawarehouse", String.valueOf(dwId));
        }
        this.getModel().setValue("issynchorized", dataCenter.isSynchronize());
        if (dataCenter.getUserPhone() != null) {
            this.getModel().setValue("userphone", dataCenter.getUserPhone());
        }
        this.getModel().setValue("dbreadonly", dataCenter.isDbReadOnly());
        this.getModel().setValue("isdtsenable", dataCenter.isDtsEnable());
        this.getModel().setValue(DATA_CENTER_DOMAIN, dataCenter.getDcDomain());
        // The stored comma list is parsed back into ids for the multi-select ES log field; an
        // entry that is not a number throws NumberFormatException.
        if (StringUtils.isNotEmpty(dataCenter.getEsLogIds())) {
            String[] esLogIds = dataCenter.getEsLogIds().split(",");
            List<Long> ids = new ArrayList<>(esLogIds.length);
            for (String esLogId : esLogIds) {
                ids.add(Long.parseLong(esLogId));
            }
            this.getModel().setValue(ES_BASEDATA_LIST, ids.toArray(new Long[0]));
        }
        this.getModel().setValue(ES_CLUSTER, dataCenter.getEsCluster());
        this.getModel().setValue(ENABLE_ESLOG, dataCenter.isEsLogEnable());

        if (StringUtils.isNotEmpty(dataCenter.getOlapIds())) {
            final String olapIds = dataCenter.getOlapIds();
            // Only the first id of the stored list is loaded into the single OLAP field.
            String[] split = olapIds.split(",");
            this.getModel().setValue(OLAP_LIST, Long.parseLong(split[0]));
        }

        // A budget id of 0 means no link and leaves the field empty.
        if (dataCenter.getOlapBudget() != 0) {
            this.getModel().setValue(OLAP_BUDGET, dataCenter.getOlapBudget());
        }

        this.getModel().setValue(BUTTON_ES_ARCHIVE, dataCenter.getEsLogArchiveInfo());
    }

    /**
     * 属性值更改
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        switch (name) {
            case IS_DEFAULT:
                Boolean newValue = (Boolean) (e.getChangeSet()[0].getNewValue());
                // Turning default on prompts only when the tenant already has a default center; a
                // No comes back through confirmCallBack and unticks the box.
                if (newValue) {
                    // 查询默认数据中心，做交互验证
                    String tenantId = (String) MCDataCenterFormPlugin.this.getModel().getValue(TENANT_ID);
                    DynamicObject dc = DataCenterService.getDefaultDataCenter(tenantId);
                    if (Objects.isNull(dc)) {
                        return;
                    }
                    String tips = String.format(ResManager.loadKDString("当前租户默认数据中心：%1$s(%2$s)，是否切换？", "MCDataCenterFormPlugin_35", "bos-mc-formplugin", new Object[0]),
                            dc.get("name"), dc.get("number"));
                    this.getView().showConfirm(tips, MessageBoxOptions.YesNo, new ConfirmCallBackListener(name));
                }
                break;
            case ENABLE_READONLY:
                // Read-only databases can be added only while this switch is on.
                boolean enable = (boolean) this.getModel().getValue(ENABLE_READONLY);
                this.getView().setVisible(enable, BUTTON_ADD_READDB, BUTTON_ADD_READDB_META);
                break;
            case ENABLE_ESLOG:
                final Boolean enableEs = (Boolean) (e.getChangeSet()[0].getNewValue());
                final DynamicObject esObject = (DynamicObject) this.getModel().getValue(ES_CLUSTER);
                // A set flag means the change came from code, so no prompt is shown. Enabling
                // without an ES cluster is reverted at once with a tip, setting the flag before
                // the revert so it does not prompt.
                if (!this.isSetValue) {
                    if (enableEs && Objects.isNull(esObject)) {
                        this.getView().showTipNotification(ResManager.loadKDString("启用ES存储日志未生效，请填写ES集群。", "MCDataCenterFormPlugin_36", "bos-mc-formplugin", new Object[0]));
                        this.isSetValue = true;
                        this.getModel().setValue(ENABLE_ESLOG, false);
                        return;
                    }
                    this.getView().showConfirm(
                            ResManager.loadKDString("请谨慎启用/禁用ES存储日志！", "MCDataCenterFormPlugin_37", "bos-mc-formplugin", new Object[0]),
                            ResManager.loadKDString("切换日志存储方式后，将导致新日志在新数据库中重新建表存储，历史日志无法自动完成迁移与合并。", "MCDataCenterFormPlugin_38", "bos-mc-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                            new ConfirmCallBackListener(ENABLE_ESLOG, this));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reports whether more than one database among the main entries and the deployment's meta
     * entries carries the sys.meta id; an empty tenant id or no databases gives false. Example:
     * two entries each listing sys.meta give true, one gives false.
     */
    private boolean hasMultiMeta() {
        String tenantId = (String) this.getModel().getValue(TENANT_ID);
        if (StringUtils.isEmpty(tenantId)) {
            return false;
        }
        boolean bgDeploy = BGUtils.isBGDeploy(Long.parseLong(tenantId));
        String metaEntry = bgDeploy ? META_B_LIST : META_A_LIST;
        List<DataBase> dbs = MCDataCenterDbPlugin.getDataBases(this.getView(), MAIN_LIST, metaEntry);
        if (dbs.isEmpty()) {
            return false;
        }
        List<DataBase> metaDbs = new ArrayList<>(dbs.size());
        for (DataBase db : dbs) {
            List<String> ids = db.getIds();
            if (Objects.isNull(ids) || !ids.contains("sys.meta")) {
                continue;
            }
            metaDbs.add(db);
        }
        return metaDbs.size() > 1;
    }

    /**
     * Falls back to a new, empty DataCenter when the id does not resolve.
     */
    private DataCenter getDataCenter(Long centerId) {
        DataCenter dataCenter = DataCenterService.getDataCenterById(centerId);
        if (Objects.isNull(dataCenter)) {
            dataCenter = new DataCenter();
        }
        return dataCenter;
    }

    /**
     * Rejects several meta databases first, then lists each database to be created with its
     * instance and ids in one confirm; the creation itself starts in confirmCallBack under
     * BUTTON_CREATE_DB. Exceptions from getExecDbList, such as unsupported types or nothing left
     * to create, become a tip.
     */
    private void createDB() {
        if (hasMultiMeta()) {
            this.getView().showTipNotification(ResManager.loadKDString("分库中存在多个元数据库，请检查分库信息。", "MCDataCenterFormPlugin_39", "bos-mc-formplugin", new Object[0]));
            return;
        }

        try {
            List<DataBase> execDbList = getExecDbList(this.getView());
            List<String> descList = new ArrayList<>(execDbList.size());
            for (DataBase db : execDbList) {
                descList.add(String.format(ResManager.loadKDString("数据库[%1$s], 包含分库标识[%2$s]", "MCDataCenterFormPlugin_52", "bos-mc-formplugin", new Object[0]),
                        db.getDbinstance(), String.join(",", db.getIds())));
            }
            this.getView().showConfirm(ResManager.loadKDString("以下数据库将会被新建。若目标库已被使用，可能导致已有数据丢失，请谨慎操作！", "MCDataCenterFormPlugin_42", "bos-mc-formplugin", new Object[0]),
                    String.join("\n", descList), MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener(BUTTON_CREATE_DB, this));
        } catch (Exception e) {
            this.getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * Keeps only selected databases that are not read-only, not marked existing, have a connection
     * config and are not reported by DbExecHelper.dbExistsIgnoredFailed. Kept databases whose type
     * cannot be created are still collected, and after the loop one exception names all such
     * types; an empty result throws instead. Example: of three selected, one read-only and one
     * without a connection are skipped, and the third is returned if its type supports creation.
     */
    private static List<DataBase> getExecDbList(IFormView view) throws Exception {
        List<DataBase> dataBaseList = MCDataCenterDbPlugin.getSelectedDatabase(view);
        List<DataBase> execDbList = new ArrayList<>(dataBaseList.size());
        final Set<String> unsupportedTypes = new HashSet<>();
        for (DataBase db : dataBaseList) {
            // 排除只读数据库、已存在的数据库及无连接配置的数据库
            if (!db.isReadOnly() && !db.isExist()) {
                DynamicObject conn = DbConnectionService.getDbConnection(db.getDbId());
                if (Objects.isNull(conn) || DbExecHelper.dbExistsIgnoredFailed(db)) {
                    continue;
                }
                execDbList.add(db);
                MCDBType mcdbType = DbConnectionService.getMCDBType(db.getDbId());
                if (!mcdbType.isSupportedCreate()) {
                    unsupportedTypes.add(mcdbType.getDbName());
                }
            }
        }
        if (!unsupportedTypes.isEmpty()) {
            throw new Exception(String.format(ResManager.loadKDString("暂不支持[%s]数据库进行建库操作。",
                    "MCDataCenterFormPlugin_40", "bos-mc-formplugin", new Object[0]),
                    String.join(",", unsupportedTypes)));
        }
        if (execDbList.isEmpty()) {
            throw new Exception(ResManager.loadKDString("当前分库实例已存在，不可执行建库操作。", "MCDataCenterFormPlugin_41", "bos-mc-formplugin", new Object[0]));
        }
        return execDbList;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Limits the data warehouse picker list to warehouses not used by any data center; other
        // show parameter types are left unfiltered.
        FormShowParameter fsp = e.getFormShowParameter();
        if (fsp instanceof ListShowParameter) {
            ListShowParameter listShowParameter = (ListShowParameter) fsp;
            List<Long> ids = DataCenterService.getUsedDataWareHouseId();
            QFilter qFilter = new QFilter("id", "not in", ids);
            listShowParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    /**
     * Appended to code and name when a center is opened for copying.
     */
    public static final String DC_COPY_SUFFIX = "_copy";
}
