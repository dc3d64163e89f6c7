/*
 * Drives the edit form of a cluster environment record. It reacts to load, bind, field, click and
 * operation events to keep several parts consistent: the configuration-item entry, the blue/green
 * cluster pairing, the Redis and monitor settings, and the pod-check defaults. On load or
 * creation, processData rebuilds the config entry and setEncryptedView masks encrypted values, and
 * then the dirty flag is cleared so later "save first" checks fire only on real edits. Save,
 * upgrade and blue/green toggle go through validators in beforeDoOperation that cancel with a
 * message, and the follow-up work runs from confirmCallBack, closedCallBack or afterDoOperation.
 * The custom parameter originalPkId on the show parameter links a green cluster to its blue one
 * across page reloads, copies and saves.
 */
package kd.bos.mc.environment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mc.MCAddress;
import kd.bos.mc.common.enums.UpgradeType;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.common.utils.FormUtil;
import kd.bos.mc.common.utils.ObjectUtil;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.deploy.MonitorDeployer;
import kd.bos.mc.deploy.exception.DeployTypeException;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.entity.CommonConfEntity;
import kd.bos.mc.entity.EnvironmentEntity;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.permit.PermissionServiceHelper;
import kd.bos.mc.permit.type.PermType;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.upgrade.BGUtils;
import kd.bos.mc.upgrade.UpgradeModel;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.utils.DbExecHelper;
import kd.bos.mc.utils.DynamicObjectUtils;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.mc.utils.MainPageUtils;
import kd.bos.mc.utils.SqlHelper;
import kd.bos.mc.utils.UserUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * Also serves as the F7 listener for the confproperty and greencluster fields, so beforeF7Select
 * below receives both lookups.
 */
public class EnvironmentFormPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

    /**
     * Used where a transaction or an upgrade callback fails: the stack trace is logged while the
     * user only sees a short notice.
     */
    private static final Logger LOGGER = LoggerBuilder.getLogger(EnvironmentFormPlugin.class);

    /**
     * 菜单-保存
     */
    private static final String BAR_SAVE = "bar_save";
    /**
     * 菜单-升级
     */
    private static final String BAR_UPGRADE = "bar_upgrade";
    /**
     * 菜单-升级历史
     */
    private static final String BAR_UPGRADE_HISTORY = "bar_upgrade_history";
    /**
     * 菜单-版本记录
     */
    private static final String BAR_VERSION_RECORD = "bar_version_record";
    /**
     * 菜单-蓝绿切换
     */
    private static final String BAR_BG_CLUSTER_TOGGLE = "bar_bg_cluster_toggle";
    /**
     * 菜单-同步项目
     */
    private static final String BAR_SYNC_PROJECT = "btnsyncproj";

    /**
     * Callback id of the yes/no box shown by beforeBgClusterToggle; confirmCallBack runs
     * bgClusterToggle only when this id comes back with Yes.
     */
    private static final String CALLBACK_BG_CLUSTER_TOGGLE = "execBgClusterToggle";
    /**
     * 刷新列表
     */
    private static final String CALLBACK_UPGRADE = "execRefreshList";


    /**
     * 权限码对应界面控件key
     */
    private static final Map<String, String[]> PERM_KEY_MAP = new HashMap<String, String[]>() {
        // Needed because the double-brace initializer creates an anonymous HashMap subclass, which
        // is serializable.
        private static final long serialVersionUID = 2253680305247402814L;
        {
            // A normal user holding the update permission gets the upgrade and sync-project
            // buttons back in setControlPropertyByUserType.
            put(PermType.CLUSTER_UPDATE.getCode(), new String[]{BAR_UPGRADE, BAR_SYNC_PROJECT});
            // The modify permission reveals save and the blue/green toggle; a normal user with
            // neither code keeps all four buttons hidden.
            put(PermType.CLUSTER_MODIFY.getCode(), new String[]{BAR_SAVE, BAR_BG_CLUSTER_TOGGLE});
        }
    };


    /**
     * Label and panel of the blue/green switch; setBgClusterProperty shows both only when the
     * cluster is blue/green-enabled or is itself green.
     */
    private static final String LBL_SWITCH = "lbl_switch";

    private static final String PNL_SWITCH = "switch";
    private static final String PNL_BLUE = "pnl_blue";
    private static final String PNL_GREEN = "pnl_green";

    /**
     * Buttons inside the two switch panels; setSwitchActive gives the active one white text and
     * the other black.
     */
    private static final String BTN_BLUE = "btn_blue";
    private static final String BTN_GREEN = "btn_green";

    /**
     * Colours for setSwitchActive: the active panel takes blue or green, the inactive one white.
     */
    private static final String COLOR_WHITE = "#FFFFFF";
    private static final String COLOR_BLACK = "#000000";
    private static final String COLOR_BLUE = "#1E90FF";
    private static final String COLOR_GREEN = "#32CD32";

    /*
     * Monitor配置
     */
    private static final String VIEW_MONITOR_CONFIG = "monitorconfig";
    /**
     * Model field holding the full monitor configuration as JSON text, while VIEW_MONITOR_CONFIG
     * only shows its url; clearing the shown url in propertyChanged also clears this JSON.
     */
    private static final String ENTITY_MONITOR_CONFIG = "entitymonitorconfig";

    /**
     * Hooks up the F7 lookups and the click sources; a key not registered here never reaches
     * beforeF7Select, click or itemClick.
     */
    @Override
    public void registerListener(EventObject e) {

        // 注册F7事件
        BasedataEdit userEdit = (BasedataEdit) this.getControl("confproperty");
        userEdit.addBeforeF7SelectListener(this);
        BasedataEdit greenCluster = (BasedataEdit) this.getControl("greencluster");
        greenCluster.addBeforeF7SelectListener(this);

        // Both switch panels are registered as click sources, which is how click() reloads between
        // the blue and the green record.
        addClickListeners("redisselect", PNL_BLUE, PNL_GREEN, VIEW_MONITOR_CONFIG);
        // Item clicks from the main toolbar, the tab control and the sync-project button all end
        // up in itemClick.
        addItemClickListeners("tbmain", "tabap", BAR_SYNC_PROJECT);
    }

    /**
     * 加载数据后处理配置项，并设置加密项显示******
     */
    @Override
    public void afterLoadData(EventObject e) {
        // processData must run first so that the rows it appends for must-inherit configs are
        // masked by setEncryptedView too.
        processData();
        this.setEncryptedView();
        String instance = (String) this.getModel().getValue("dbinstance");
        // Re-tests the stored monitor instance so dbstatus shows whether it can be reached now,
        // not the saved flag.
        this.checkDbInstance(instance);
        String configString = (String) this.getModel().getValue(ENTITY_MONITOR_CONFIG);
        // Only the url of the stored monitor JSON is shown; the JSON itself stays in
        // ENTITY_MONITOR_CONFIG.
        if (StringUtils.isNotEmpty(configString)) {
            JSONObject object = JSON.parseObject(configString);
            this.getModel().setValue(VIEW_MONITOR_CONFIG, object.getString("url"));
        }
        initPodCheckParams();
        // The setValue calls above mark the model dirty; clearing the flag stops the switch panels
        // and upgradeValidate from demanding a save right after opening.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        processData();
        this.setEncryptedView();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // originalPkId is present when reloadPage created a blank record from a green cluster
        // whose blue cluster is missing, so the new record starts as a blue/green-enabled cluster.
        if (customParams.containsKey("originalPkId")) {
            this.getModel().setValue("bgcluster", Boolean.TRUE);
        }
        initPodCheckParams();
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        // 修改标题名
        this.changeFormTitle();
        this.setBgClusterProperty();
        this.setControlPropertyByUserType();
        this.setMonitorDbProperty();
        this.setZkProperty();
        setAdvancedParamsPanelVisible();
        this.setKdCloudPanelVisible();

        // Changes only the display format of the interval field so the number is shown with a
        // seconds unit.
        Map<String, Object> prop = new HashMap<>(1);
        Map<String, Object> item = new HashMap<>(1);
        prop.put("df", ResManager.loadKDString("##秒", "EnvironmentFormPlugin_45", "bos-mc-formplugin"));
        item.put("item", prop);
        this.getView().updateControlMetadata("interval", item);
    }

    @Override
    public void afterCopyData(EventObject e) {
        processData();
        this.setEncryptedView();
        // Copying is how a green cluster is made from a blue one (reloadPage with a green target
        // invokes copy), so the copy is flagged green and cannot itself be blue/green-enabled.
        this.getModel().setValue("isgreencluster", Boolean.TRUE);
        this.getModel().setValue("bgcluster", Boolean.FALSE);
        initPodCheckParams();
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {

        String key = evt.getOperationKey();

        // Only the entry delete button is checked; every other item passes untouched.
        if(!"buttonapdel".equals(key)){
            return;
        }

        // Exceptions here only jump to the catch, which shows the message and cancels the click so
        // that no row is deleted.
        try {
            EntryGrid list = this.getControl("entryentity");
            int[] rows = list.getSelectRows();
            if(rows.length == 0){
            	// 请先选择需要删除的配置项。
                throw new Exception(ResManager.loadKDString("请先选择需要删除的配置项。", "EnvironmentFormPlugin_50", "bos-mc-formplugin"));
            }
            // Every selected row is checked for the must-inherit rule.
            for (int row : rows) {
                Object info = this.getModel().getValue("confproperty",row);
                if(Objects.isNull(info)){
                	//配置项继承信息不存在，请刷新页面重新操作。
                    throw new Exception(ResManager.loadKDString("配置项继承信息不存在，请刷新页面重新操作。", "EnvironmentFormPlugin_51", "bos-mc-formplugin"));
                }

                DynamicObject commonConf = (DynamicObject)info;

                int inherit = commonConf.getInt("inheritnature");

                // inheritnature 1 marks a must-inherit config; processData would add such a row
                // back on the next load in any case.
                if(1 == inherit){
                	//该配置在公共配置项中设置了【必须继承】属性，无法删除。
                    throw new Exception(ResManager.loadKDString("该配置在公共配置项中设置了【必须继承】属性，无法删除。", "EnvironmentFormPlugin_52", "bos-mc-formplugin"));
                }
            }

        } catch (Exception e) {
            this.getView().showTipNotification(e.getMessage());
            evt.setCancel(true);
        }
    }

    @Override
    public void click(EventObject e) {
        Control ctrl = (Control) e.getSource();
        String key = ctrl.getKey();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        switch (key) {
            case "redisselect":
                FormShowParameter parameter = new FormShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCloseCallBack(new CloseCallBack(this, key));
                parameter.setFormId("redis_select");
                this.getView().showForm(parameter);
                break;
            case PNL_BLUE:
                // Switching reloads the page, which would drop unsaved edits, so a dirty model
                // blocks the switch.
                if (this.getModel().getDataChanged()) {
                    this.getView().showTipNotification(ResManager.loadKDString("数据内容已发生更改，请先保存后再继续操作。", "EnvironmentFormPlugin_1", "bos-mc-formplugin"));
                    return;
                }
                // Only a green record can switch to blue; on a blue record this click does
                // nothing.
                if (this.isGreenCluster()) {
                    long clusterId = DynamicObjectUtils.getPkValue(dataEntity);
                    long blueClusterId;
                    // Id 0 means the green record is an unsaved copy, so its blue cluster is the
                    // originalPkId that reloadPage stored before copying.
                    if (clusterId == 0L) {
                        blueClusterId = (long) this.getView().getFormShowParameter().getCustomParam("originalPkId");
                    } else {
                        blueClusterId = BGUtils.getBlueClusterId(clusterId);
                    }
                    // Passes the current id as the origin; FALSE means that a missing blue cluster
                    // leads to a new blank record rather than a copy.
                    this.reloadPage(blueClusterId, clusterId, Boolean.FALSE);
                }
                break;
            case PNL_GREEN:
                if (this.getModel().getDataChanged()) {
                    this.getView().showTipNotification(ResManager.loadKDString("数据内容已发生更改，请先保存后再继续操作。", "EnvironmentFormPlugin_1", "bos-mc-formplugin"));
                    return;
                }
                // Only a blue record can switch to green; greenClusterId is 0 when no green
                // cluster is linked, and reloadPage then copies this record into a new green
                // cluster for users who are not guests.
                if (!this.isGreenCluster()) {
                    long greenClusterId = DynamicObjectUtils.getPkValue(dataEntity, "greencluster");
                    long clusterId = DynamicObjectUtils.getPkValue(dataEntity);
                    this.reloadPage(greenClusterId, clusterId, Boolean.TRUE);
                }
                break;
             case  VIEW_MONITOR_CONFIG:
                 // Opens the monitor config dialog seeded with the stored JSON; its result arrives
                 // in closedCallBack under the monitor_config id.
                 FormShowParameter fsp = new FormShowParameter();
                 fsp.setFormId("monitor_config");
                 fsp.getOpenStyle().setShowType(ShowType.Modal);
                 fsp.setCloseCallBack(new CloseCallBack(this, "monitor_config"));
                 fsp.setCustomParam("monitorConfig", this.getModel().getValue(ENTITY_MONITOR_CONFIG));
                 this.getView().showForm(fsp);
                 break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent e) {

        String itemKey = e.getItemKey();

        switch (itemKey) {
            case BAR_SAVE:
                // 处理zookeeper根路径
                String root = this.getModel().getDataEntity().getString("zkrootpath");
                this.getModel().setValue("zkrootpath",root);
                this.getView().updateView();
                break;
            case BAR_SYNC_PROJECT: // 同步项目
                syncProject();
                break;
            case BAR_UPGRADE_HISTORY: // 升级历史
            	showUpgradeHistory();
                break;
            case BAR_VERSION_RECORD: // 版本记录
            	showVersionRecord();
                break;
            default:
                break;
        }
    }



    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

        String name = e.getProperty().getName();
        FormShowParameter fsp = e.getFormShowParameter();
        switch (name) {
            case "greencluster":
                // A green cluster cannot have a green cluster of its own, so its lookup is refused
                // before it opens.
                if (this.isGreenCluster()) {
                    e.setCancel(true);
                    // 绿集群不能选择配置绿集群。
                    this.getView().showErrorNotification(ResManager.loadKDString("绿集群不能选择配置绿集群。", "EnvironmentFormPlugin_2", "bos-mc-formplugin"));
                    return;
                }
                if (fsp instanceof ListShowParameter) {
                    // 过滤掉已经被选择的环境
                    ListShowParameter listShowParameter = (ListShowParameter) fsp;
                    // Offers only green clusters that BGUtils does not report as already chosen,
                    // so a green cluster is not offered for a second pairing.
                    QFilter filter = new QFilter("isgreencluster", "=", true);
                    filter.and("id", "not in", BGUtils.getChosenGreenClusterId());
                    // 若为普通用户，增加有权限的环境过滤
                    if (UserUtils.isNormalUser()){
                        List<Long> clusterPerm = PermissionServiceHelper.getClusterPerm();
                        filter.and("id", "in", clusterPerm);
                    }
                    listShowParameter.getListFilterParameter().setFilter(filter);
                    listShowParameter.setCustomParam("chooseGreenCluster", Boolean.TRUE.toString());

                }
                break;
            case "confproperty":
                // 过滤已经存在的配置项
                int count = this.getModel().getEntryRowCount("entryentity");
                int currRow = this.getModel().getEntryCurrentRowIndex("entryentity");
                Set<Long> configSet = new HashSet<>();
                for (int i = 0; i < count; i++) {
                    if (i != currRow) {
                        Object o = this.getModel().getValue("confproperty", i);
                        if (o != null) {
                            DynamicObject dynamicObject = (DynamicObject) o;
                            configSet.add(dynamicObject.getLong("id"));
                        }
                    }
                }

                if (fsp instanceof ListShowParameter) {
                    QFilter filter = new QFilter("id", "not in", configSet);
                    // Must-inherit configs are never offered, since processData adds them
                    // automatically.
                    filter.and("inheritnature", "=", "0");
                    ((ListShowParameter) fsp).getListFilterParameter().setFilter(filter);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        Object source = e.getSource();
        // Only field edits are checked; the switch covers the two upgrade-mode checkboxes.
        if (source instanceof FieldEdit) {
            FieldEdit field = (FieldEdit) source;
            String key = field.getFieldKey();
            Object value = e.getValue();

            switch (key) {
                case "bgcluster":
                    // Cancelling alone would leave the checkbox showing the user's click, so each
                    // rejection also refreshes the field from the model.
                    if (this.isGreenCluster()) {
                        e.setCancel(true);
                        this.getView().updateView("bgcluster");
                        //绿集群无法启用蓝绿升级。
                        this.getView().showErrorNotification(ResManager.loadKDString("绿集群无法启用蓝绿升级。", "EnvironmentFormPlugin_3", "bos-mc-formplugin"));
                        return;
                    }
                    DynamicObject dataEntity = this.getModel().getDataEntity();
                    // pkValue is 0 for an unsaved record, and blue/green needs a saved id.
                    // Example: ticking the box on a new record with gray upgrade off passes the
                    // gray check and is rejected here.
                    Long pkValue = (Long) dataEntity.getPkValue();
                    boolean newValue = ObjectUtil.parseBoolean(value);
                    boolean isEnableGray = dataEntity.getBoolean("grayupgrade");
                    if (newValue && isEnableGray) {
                        e.setCancel(true);
                        this.getView().updateView("bgcluster");
                    	//灰度升级和蓝绿升级不可同时开启。
                        this.getView().showErrorNotification(ResManager.loadKDString("灰度升级和蓝绿升级不可同时开启。", "EnvironmentFormPlugin_4", "bos-mc-formplugin"));
                        break;
                    }
                    if (newValue && pkValue.equals(0L)) {
                        e.setCancel(true);
                        this.getView().updateView("bgcluster");
                        //请先保存集群信息再启用蓝绿升级。
                		this.getView().showTipNotification(ResManager.loadKDString("请先保存集群信息再启用蓝绿升级。", "EnvironmentFormPlugin_5", "bos-mc-formplugin"));
                        break;
                    }
                    // Both enabling and disabling are blocked while a blue/green upgrade of this
                    // cluster is running.
                    if (UpgradeUtil.isBGUpdating(pkValue)) {
                        e.setCancel(true);
                        this.getView().updateView("bgcluster");
                    	//集群正在升级中，不可切换启用状态。
                        this.getView().showErrorNotification(ResManager.loadKDString("集群正在升级中，不可切换启用状态。", "EnvironmentFormPlugin_6", "bos-mc-formplugin"));
                        break;
                    }
                    // Any non-empty message from the data-centre check cancels the change and is
                    // shown as it is.
                    String warmMsg = BGUtils.checkDcASettings(pkValue);
                    if (StringUtils.isNotEmpty(warmMsg)) {
                        e.setCancel(true);
                        this.getView().updateView("bgcluster");
                        this.getView().showErrorNotification(warmMsg);
                    }
                    break;
                case "grayupgrade":
                    // Gray and blue/green upgrade exclude each other in both directions; this side
                    // reads the blue/green flag already in the model.
                    boolean isBgCluster = (boolean) this.getModel().getValue("bgcluster");
                    if (ObjectUtil.parseBoolean(value) && isBgCluster) {
                        e.setCancel(true);
                        this.getView().updateView("grayupgrade");
                    	//灰度升级和蓝绿升级不可同时开启。
                        this.getView().showErrorNotification(ResManager.loadKDString("灰度升级和蓝绿升级不可同时开启。", "EnvironmentFormPlugin_4", "bos-mc-formplugin"));
                        return;
                    }
                    if (isGreenCluster()) {
                        e.setCancel(true);
                        this.getView().updateView("grayupgrade");
                    	//绿集群无法启用灰度升级。
                        this.getView().showErrorNotification(ResManager.loadKDString("绿集群无法启用灰度升级。", "EnvironmentFormPlugin_7", "bos-mc-formplugin"));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // valueName is the large-text value column; its tag field holds the full text, and the
        // branches below keep the two in sync.
        LargeTextEdit valueName = (LargeTextEdit) this.getControl("value");
        // 获取发生更改的字段
        String propName = e.getProperty().getName();
        // 获取发生更改的行
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // 获取新值
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propName) {
            case "value":
                // Copies an edited value into the tag field of the same row; the default branch
                // does the reverse.
                this.getModel().setValue(valueName.getTagFieldKey(), newValue, rowIndex);
                break;
            case "confproperty":
                // 获取是否加密字段
                if (Objects.nonNull(newValue)) {
                    // Choosing a config item copies its encryption flag and default value into the
                    // row; an encrypted default is masked rather than shown.
                    boolean isEncrypt = ((DynamicObject) newValue).getBoolean("isencrypt");
                    this.getModel().setValue("isencrypt", isEncrypt, rowIndex);
                    // 如果已经加密则设置value字段为***
                    if (isEncrypt) {
                        this.getModel().setValue("value", "******", rowIndex);
                    } else {
                        Object value = ((DynamicObject) newValue).get("value");
                        this.getModel().setValue("value", value, rowIndex);
                    }
                }
                break;
            case "zookeeper":
                // 获取 zookeeper配置
                DynamicObject zk = (DynamicObject) this.getModel().getValue("zookeeper");
                if (Objects.nonNull(zk)) {
                    this.getModel().setValue("zkurl",zk.getString("url"));
                    this.getModel().setValue("zkrootpath",zk.getString("rootpath"));
                    this.getModel().setValue("zkusername",zk.getString("username"));
                    this.getModel().setValue("zkpassword",zk.getString("password"));
                }
                break;
            case "monitordb":
                // A new monitor database makes the old instance name meaningless, so it is cleared
                // and marked unverified (status 0) until a new instance is checked.
                boolean isDbNotNull = (newValue != null);
                this.getView().setEnable(isDbNotNull, "dbinstance");
                this.getView().setVisible(isDbNotNull, "dbstatus");
                this.getModel().setValue("dbinstance", StringUtils.getEmpty());
                this.getModel().setValue("dbstatus", "0");
                break;
            case "dbinstance":
                // Every instance edit tests the connection again and updates dbstatus.
                this.checkDbInstance(String.valueOf(newValue));
                break;
            case "redisselect":    // 当清空 redis选择 时，清空后台数据
                // Clearing the summary text also clears the three Redis references set by
                // closedCallBack, so the stored data matches what is shown.
                if(newValue == null || StringUtils.isBlank(newValue.toString())) {
                    this.getModel().setValue("redisalgo", null);
                    this.getModel().setValue("rediscache", null);
                    this.getModel().setValue("redissession", null);
                }
                break;
            case VIEW_MONITOR_CONFIG:     // 当取消 monitor 配置时，清空配置
                String monitorConfig = (String) this.getModel().getValue(VIEW_MONITOR_CONFIG);
                if (StringUtils.isEmpty(monitorConfig)) {
                    this.getModel().setValue(ENTITY_MONITOR_CONFIG, null);
                }
                break;
            case "isusekdcloud":
                this.setKdCloudPanelVisible();
                break;
            default:
                if (valueName.getTagFieldKey().equals(propName)) {
                    this.getModel().setValue(valueName.getKey(), newValue, rowIndex);
                }
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate op = (FormOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // 保存、蓝绿切换、升级
        switch (operateKey) {
            case "save":
                try {
                    // saveValidate returns empty to let the save go on, a text beginning with
                    // showConfirm: to ask the user, or other text to show as a tip; a thrown
                    // exception becomes an error notice.
                    String tips = this.saveValidate();
                    if(StringUtils.isEmpty(tips)){
                        // 检验通过
                        return;
                    }
                    args.setCancel(true);
                    // The save is cancelled here and done again from confirmCallBack under
                    // BAR_SAVE if the user agrees; the text after the first colon is the question
                    // shown.
                    if(tips.contains("showConfirm")){
                        this.getView().showConfirm(tips.split(":")[1], MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BAR_SAVE, this));
                    } else {
                        this.getView().showTipNotification(tips);
                    }
                } catch (Exception e) {
                    args.setCancel(true);
                    this.getView().showErrorNotification(e.getMessage());
                }
                break;
            case "bgclustertoggle":
                // beforeBgClusterToggle cancels the operation in every case; the toggle itself
                // runs only from the confirm callback.
                this.beforeBgClusterToggle(args);
                break;
            case "upgrade":
                // Any non-empty message from upgradeValidate cancels the upgrade; an empty one
                // lets afterDoOperation start the upgrade flow.
                String tips = this.upgradeValidate();
                if(StringUtils.isEmpty(tips)){
                    // 检验通过
                    return;
                }
                args.setCancel(true);
                this.getView().showTipNotification(tips);
                break;
            default:
                break;

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "syncblueconfigs":
                // 绿转蓝，同步配置
                this.syncBlueConfigs();
                break;
            case "save":
                // A freshly saved green cluster is bound to the blue cluster it was copied from;
                // originalPkId is null or 0 when the page was opened without a blue origin.
                if(this.isGreenCluster()){
                    Long originalId = (Long) this.getView().getFormShowParameter().getCustomParam("originalPkId");
                    if (originalId != null && originalId > 0L) {
                        BGUtils.bgClusterBind(this.getModel().getDataEntity(), originalId);
                    }
                }
                // After saving, each encrypted row whose value is still plain text gets the mask
                // in both value and tag so the secret stays off the screen; ciphertext values are
                // left as they are.
                DynamicObjectCollection cfs = this.getModel().getEntryEntity("entryentity");
                for (DynamicObject cf : cfs) {
                    boolean isEncrypt = cf.getBoolean("isencrypt");
                    if(!isEncrypt){
                        continue;
                    }

                    String value = cf.getString("value");
                    if(CommonUtils.isCipherText(value)){
                        continue;
                    }
                    // 明文替换
                    cf.set("value", "******");
                    cf.set("value_tag", "******");
                }
                // Masking edits the model, so the dirty flag is reset to keep the form counted as
                // saved.
                this.getModel().setDataChanged(false);
                break;
            case "upgrade":
                // Reached only after upgradeValidate in beforeDoOperation let the operation
                // through.
                this.upgrade();
                break;
            default:
                break;
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {

        String actionId = e.getActionId();
        switch (actionId) {
            case "redisselect":
                // Null return data means the Redis dialog was closed without a choice, and the
                // stored references stay unchanged.
                Map<String, Object> returnData = (Map<String, Object>) this.getView().getReturnData();
                if (Objects.isNull(returnData)) {
                    return;
                }
                DynamicObject redisAlgo = (DynamicObject) returnData.get("redisalgo");
                DynamicObject redisCache = (DynamicObject) returnData.get("rediscache");
                DynamicObject redisSession = (DynamicObject) returnData.get("redissession");
                // Builds one label and name per chosen Redis role, with ';' after each. Example:
                // only algo 'a' chosen gives 'redis algo:a;', which removeEnd turns into 'redis
                // algo:a'.
                StringBuilder redisSelect = new StringBuilder();
                if (Objects.nonNull(redisAlgo)) {
                    redisSelect.append("redis algo:").append(redisAlgo.getString("name")).append(';');
                }
                if (Objects.nonNull(redisCache)) {
                    redisSelect.append(ResManager.loadKDString("redis缓存:", "EnvironmentFormPlugin_8", "bos-mc-formplugin")).append(redisCache.getString("name")).append(';');
                }
                if (Objects.nonNull(redisSession)) {
                    redisSelect.append(ResManager.loadKDString("redis会话:", "EnvironmentFormPlugin_9", "bos-mc-formplugin")).append(redisSession.getString("name"));
                }

                // Stores all three references even when null, so a role left empty in the dialog
                // is cleared here as well.
                this.getModel().setValue("redisalgo", redisAlgo);
                this.getModel().setValue("rediscache", redisCache);
                this.getModel().setValue("redissession", redisSession);

                String redisInfo = org.apache.commons.lang3.StringUtils.removeEnd(redisSelect.toString(),";");
                this.getModel().setValue("redisselect", redisInfo);
                break;
            // Comes back from the upgrade window; a map whose success is false shows its msg, or a
            // generic text if msg is blank.
            case CALLBACK_UPGRADE:
                Object updateResult = e.getReturnData();
                if (updateResult instanceof Map) {
                    Map<String, Object> result = (Map<String, Object>) updateResult;
                    boolean isSuccess = (boolean) result.get("success");
                    if (!isSuccess) {
                        String msg = Objects.toString(result.get("msg"), "");
                        if (StringUtils.isBlank(msg)) {
                            msg = ResManager.loadKDString("升级异常，详情请查看日志。", "EnvironmentFormPlugin_10", "bos-mc-formplugin");
                        }
                        this.getView().showErrorNotification(msg);
                    }
                }
                // Whatever the result, a parent list view is refreshed so it shows the current
                // upgrade state.
                IFormView parentView = this.getView().getParentView();
                if (parentView instanceof IListView) {
                    parentView.invokeOperation("refresh");
                }
                break;
            case "monitor_config":
               // An empty return means the dialog was cancelled, and the stored config is left
               // untouched.
               String configString = (String)e.getReturnData();
               if (StringUtils.isNotEmpty(configString)) {
                  JSONObject object = JSON.parseObject(configString);
                  this.getModel().setValue(ENTITY_MONITOR_CONFIG, configString);
                  this.getModel().setValue(VIEW_MONITOR_CONFIG, object.getString("url"));
               }
               break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);

        String callBackId = e.getCallBackId();
        MessageBoxResult result = e.getResult();
        switch (callBackId){
            case BAR_SAVE:
                if(MessageBoxResult.Yes.equals(result)){

                    // Saves the whole data entity directly through the operation service once the
                    // user accepted the warning, and reports the outcome here because the form
                    // operation itself was cancelled.
                    DynamicObject dataEntity = this.getModel().getDataEntity(true);
                    OperationResult operationResult = OperationServiceHelper.executeOperate("save", "mc_environment_entity", new DynamicObject[] { dataEntity }, OperateOption.create());

                    if (operationResult == null) {
                        //保存异常，详情请查看日志。
                        this.getView().showErrorNotification(ResManager.loadKDString("保存异常，详情请查看日志。", "EnvironmentFormPlugin_55", "bos-mc-formplugin"));
                    } else if (!operationResult.isSuccess()) {
                        this.getView().showOperationResult(operationResult);
                    } else {
                        if (StringUtils.isNotEmpty(operationResult.getMessage())){
                            this.getView().showSuccessNotification(operationResult.getMessage());
                        } else {
                        	// 保存成功。
                            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "EnvironmentFormPlugin_53", "bos-mc-formplugin"));
                        }
                    }
                }
                break;
            case CALLBACK_BG_CLUSTER_TOGGLE:
                if(MessageBoxResult.Yes.equals(result)){
                    this.bgClusterToggle();
                }
                break;
            default:
                // Production upgrade confirmations carry their parameters in the callback id built
                // by showUpgradeDetermine, so any id with this prefix is routed to
                // upgrade(String).
                if(MessageBoxResult.Yes.equals(result) && callBackId.startsWith("prod_upgrade")){
                    this.upgrade(callBackId);
                }
                break;
        }
    }



    /**
     * 同步项目
     */
    private void syncProject() {
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        // The resource settings form needs a saved id, passed to it as text under envId.
        if (pkValue == null || (long) pkValue == 0L) {
        	//请初始化集群后再同步信息。
            this.getView().showErrorNotification(ResManager.loadKDString("请初始化集群后再同步信息。", "EnvironmentFormPlugin_12", "bos-mc-formplugin"));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        long envId = (long) pkValue;
        parameter.getCustomParams().put("envId", String.valueOf(envId));
        parameter.setFormId("mc_resource_settings");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }

    private void syncBlueConfigs() {

        Long envId = (Long) this.getModel().getDataEntity().getPkValue();
        // Only a saved green cluster with a blue partner can sync; an id of 0 on either side stops
        // here with a tip.
        if(envId == 0L){
        	// 新增绿集群无需同步配置。
            this.getView().showTipNotification(ResManager.loadKDString("新增绿集群无需同步配置。", "EnvironmentFormPlugin_13", "bos-mc-formplugin"));
            return;
        }
        long blueClusterId = BGUtils.getBlueClusterId(envId);
        if(blueClusterId == 0L){
        	// 绿集群未被引用，无法进同步。
            this.getView().showTipNotification(ResManager.loadKDString("绿集群未被引用，无法进同步。", "EnvironmentFormPlugin_14", "bos-mc-formplugin"));
            return;
        }

        // Runs the copy in a new transaction of its own; on failure it is marked for rollback and
        // the method returns before the success notice.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                LOGGER.info(ResManager.loadKDString("开始执行蓝绿集群切换","EnvironmentFormPlugin_15", "bos-mc-formplugin"));
                BGUtils.syncBlueConfigs(blueClusterId, envId);
                this.getView().invokeOperation("refresh");
                LOGGER.info(ResManager.loadKDString("蓝绿集群切换成功", "EnvironmentFormPlugin_16", "bos-mc-formplugin"));
            } catch (Exception e) {
                tx.markRollback();
                this.getView().showErrorNotification(ResManager.loadKDString("同步配置失败，请查看相关日志信息。", "EnvironmentFormPlugin_17", "bos-mc-formplugin"));
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                return;
            }
        }
        // Reached only when the transaction block finished without an exception.
        this.getView().showSuccessNotification(ResManager.loadKDString("同步配置成功。", "EnvironmentFormPlugin_18", "bos-mc-formplugin"));
    }

    private void bgClusterToggle() {
        long clusterId = (Long) this.getModel().getDataEntity(true).getPkValue();
        try {
            // Any failure of the toggle is shown and logged; the page is refreshed only on
            // success.
            BGUtils.execBGClusterToggle(clusterId);
            this.getView().invokeOperation("refresh");
        	// 蓝绿集群切换成功。
            this.getView().showSuccessNotification(ResManager.loadKDString("蓝绿集群切换成功。", "EnvironmentFormPlugin_19", "bos-mc-formplugin"));
        } catch (Exception ex) {
            this.getView().showErrorNotification(ex.getMessage());
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
        }
    }

    private void upgrade() {
        boolean isBgDeploy = (boolean) this.getModel().getValue("bgcluster");
        // A blue/green cluster upgrades with the META model and the blue/green type; any other
        // cluster uses ALL with the general type.
        if (isBgDeploy) {
            this.showUpgradeDetermine(UpgradeModel.META, UpgradeType.BLUE_GREEN);
        } else {
            this.showUpgradeDetermine(UpgradeModel.ALL, UpgradeType.GENERAL);
        }
    }

    private void showUpgradeDetermine(UpgradeModel upgradeModel, UpgradeType upgradeType) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        long clusterId = dataEntity.getLong("id");
        String envType = EnvironmentService.getEnvType(clusterId);
        // Production environments need an explicit Yes first; all others go straight on to
        // upgrade.
        if (EnvironmentEntity.EnvType.PRODUCT.getValue().equals(envType)){
            // 回调标识携带集群id、升级模式与升级类型
            String callBackId = String.format("%s-%s-%s-%s", "prod_upgrade", clusterId, JSON.toJSONString(upgradeModel),JSON.toJSONString(upgradeType));
            ConfirmCallBackListener listener = new ConfirmCallBackListener(callBackId, this);
        	// 当前环境为生产环境，是否确认升级？
            this.getView().showConfirm(ResManager.loadKDString("当前环境为生产环境，是否确认升级？", "EnvironmentFormPlugin_20", "bos-mc-formplugin"), MessageBoxOptions.YesNo, listener);
            return;
        }
        upgrade(dataEntity, clusterId, upgradeType);
    }

    private void showNewUpgradeWindow(long envId, UpgradeType upgradeType) {
        JSONObject dcInfo = EnvironmentService.getEnableDcInfo(envId);
        // With no enabled data centre there is nothing to upgrade, so the window is not opened.
        if (dcInfo.isEmpty()) {
        	// 该集群无启用的数据中心。
            this.getView().showErrorNotification(ResManager.loadKDString("该集群无启用的数据中心。", "EnvironmentFormPlugin_21", "bos-mc-formplugin"));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mc_upgrade");
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("envId", envId);
        parameter.setCustomParam("upgradeType", upgradeType.getCode());
        // The enabled data-centre ids go to the upgrade form as one comma-joined string, and their
        // versions as the JSON object under dcVersions.
        Set<String> dcIds = dcInfo.getObject("dcIds", new TypeReference<Set<String>>() {});
        parameter.setCustomParam("allDcIds", String.join(",", dcIds));
        parameter.setCustomParam("dcVersions", dcInfo.getJSONObject("dcVersions"));
        // Closing the window reports back under CALLBACK_UPGRADE, which shows failures and
        // refreshes the parent list.
        parameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_UPGRADE));
        this.getView().showForm(parameter);
    }

    private void showUpgradeHistory() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        long clusterId = dataEntity.getLong("id");
        // History is keyed by the saved cluster id, so an unsaved record (id 0) is refused.
        if(clusterId == 0L) {
        	// 请初始化集群后再查看升级历史。
            this.getView().showErrorNotification(ResManager.loadKDString("请初始化集群后再查看升级历史。", "EnvironmentFormPlugin_22", "bos-mc-formplugin"));
            return;
        }

        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId("mc_upgrade_history");
        parameter.setCustomParam("clusterId", clusterId);
        parameter.setCustomParam("cluster_name", dataEntity.getString("name"));
        parameter.setCustomParam("cluster_number", dataEntity.getString("number"));
        parameter.setCustomParam("service_url", dataEntity.getString("serviceurl"));
        this.getView().showForm(parameter);
    }

    private void showVersionRecord() {
        long clusterId = (long) this.getModel().getDataEntity(true).getPkValue();
        long blueClusterId;
        // 绿集群取对应蓝集群的租户
        if (this.isGreenCluster()) {
            if (clusterId == 0L) {
                blueClusterId = (long) this.getView().getFormShowParameter().getCustomParam("originalPkId");
            } else {
                blueClusterId = BGUtils.getBlueClusterId(clusterId);
            }
        } else {
            blueClusterId = clusterId;
        }
        List<Long> tenantIds = TenantService.getTenantIds(blueClusterId);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("tenantIds", tenantIds);
        //版本记录
        parameter.setCaption(ResManager.loadKDString("版本记录", "EnvironmentFormPlugin_23", "bos-mc-formplugin"));
        parameter.setFormId("mc_version_records");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }

    /**
     * 保存环境配置前验证
     */
    private String saveValidate() throws Exception{

        // Checks run in a fixed order and the first failure wins: permission, edit lock, zookeeper
        // path, config-centre reachability, advanced configs and cloud info, then the monitor
        // database warnings, which only ask for confirmation.
        boolean hasModifyPerm = PermissionServiceHelper.clusterModify();
        if (!hasModifyPerm) {
            //当前用户无该集群的修改权限。
            throw new Exception(ResManager.loadKDString("当前用户无该集群的修改权限。", "EnvironmentFormPlugin_24", "bos-mc-formplugin"));
        }

        DynamicObject data = this.getModel().getDataEntity();
        long pkId = (long) data.getPkValue();

        // Only saved records are locked. The lock is closed when the try block ends, so it is held
        // just long enough to see whether another holder has it at this moment.
        if (pkId != 0L) {
            try (DLock dLock = DLock.create("environment_save_" + pkId)) {
                // 检查是否有其他用户正在编辑该集群
                if (!dLock.tryLock()) {
                    // 当前存在用户正在编辑该集群，请稍后重试。
                    return ResManager.loadKDString("当前存在用户正在编辑该集群，请稍后重试。", "EnvironmentSavePlugin_1", "bos-mc-formplugin");
                }
            }
        }

        String zkRootPath = data.getString("zkrootpath");
        // A chosen zookeeper reference overrides the typed root path. Example: 'kd/root' is
        // rejected, while '/kd/root' or an empty path passes.
        if (Objects.nonNull(data.get("zookeeper"))) {
            zkRootPath = data.getDynamicObject("zookeeper").getString("rootpath");
        }
        if (StringUtils.isNotEmpty(zkRootPath) && !zkRootPath.startsWith("/")) {
        	// 配置ZK根路径必须以'/'开头。
            return ResManager.loadKDString("配置ZK根路径必须以'/'开头。", "EnvironmentSavePlugin_2", "bos-mc-formplugin");
        }

        try {
            // A DeployTypeException means more or fewer than one config-centre service is chosen
            // and becomes a tip; any other failure is rethrown and shown as an error by
            // beforeDoOperation.
            if (!McDeploySender.createEnvDeployService(data).isAvailable()) {
            	// 配置中心服务不可用，请检查。
                return ResManager.loadKDString("配置中心服务不可用，请检查。", "EnvironmentFormPlugin_56", "bos-mc-formplugin");
            }
        } catch (DeployTypeException e) {
        	// 请选择其中一种配置中心服务(ZooKeeper或Nacos)。
            return ResManager.loadKDString("请选择其中一种配置中心服务(ZooKeeper或Nacos)。", "EnvironmentFormPlugin_47", "bos-mc-formplugin");
        } catch (Throwable e) {
            // 配置中心服务连接失败：%s。
            throw new Exception(String.format(ResManager.loadKDString("配置中心服务连接失败：%s。", "EnvironmentFormPlugin_49", "bos-mc-formplugin"), e.getMessage()), e);
        }

        // Throws with its own message when an advanced config row is invalid.
        this.checkAdvanceConfigs();

        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        if(!EnvironmentService.checkKdCloudOperationsInfo(data)){
            // 所选集群启用了金蝶云苍穹容器服务，请先完善相关的金蝶云平台信息。
            return ResManager.loadKDString("所选集群启用了金蝶云苍穹容器服务，请先完善相关的金蝶云平台信息。", "EnvironmentFormPlugin_38", "bos-mc-formplugin");
        }

        DynamicObject monitorDb = dataEntity.getDynamicObject("monitordb");
        // Without a monitor database the remaining checks do not apply and the save passes.
        if (Objects.isNull(monitorDb)) {
            return StringUtils.getEmpty();
        }
        // The warnings from here on return a showConfirm: text, so the user can still save after
        // confirming.
        String instance = dataEntity.getString("dbinstance");
        if(StringUtils.isEmpty(instance)){
            // Monitor数据库未配置实例名，是否继续？
            return "showConfirm:" + ResManager.loadKDString("Monitor数据库未配置实例名，是否继续？", "EnvironmentFormPlugin_28", "bos-mc-formplugin");
        }
        // Refreshes dbstatus right before it is read: 1 means the instance could be reached.
        this.checkDbInstance(instance);
        String dbStatus = dataEntity.getString("dbstatus");
        if (!"1".equals(dbStatus)) {
            // Monitor数据库配置实例名不存在，是否继续？
            return "showConfirm:" + ResManager.loadKDString("Monitor数据库配置实例名不存在，是否继续？", "EnvironmentFormPlugin_29", "bos-mc-formplugin");
        }

        // 检查数据库中的存储过程
        SqlHelper sqlHelper = new SqlHelper(monitorDb);
        // The procedure check runs against the configured instance with an empty schema; a
        // reported problem or an exception both become confirmable warnings rather than blocking
        // the save.
        DataBase db = new DataBase();
        db.setDbinstance(instance);
        db.setDbschema(StringUtils.getEmpty());
        try {
            String error = DbExecHelper.checkProcedures(sqlHelper, db);
            if(StringUtils.isNotEmpty(error)) {
                // %s，是否继续？
                return "showConfirm:" + String.format(ResManager.loadKDString("%s，是否继续？", "EnvironmentFormPlugin_30", "bos-mc-formplugin"), error);
            }
        } catch (Exception ex) {
            LOGGER.error("check monitor procedure error.", ex);
            return "showConfirm:" + String.format(ResManager.loadKDString("存储过程检查异常，%s，是否继续？", "EnvironmentFormPlugin_54", "bos-mc-formplugin"), ex.getMessage());
        }
        return StringUtils.getEmpty();
    }

    private void checkAdvanceConfigs() throws Exception{

        // When the advanced panel is hidden, its rows are not validated at all.
        if (!SystemParam.isShowAdvancedParamsPanel()) {
            return;
        }
        DynamicObjectCollection advanceConfigs = this.getModel().getEntryEntity("advanceconfig");
        for (DynamicObject advanceConfig : advanceConfigs) {
            String advanceValue = advanceConfig.getString("advancevalue");
            // Rows with an empty value skip the per-key checks but still count in the duplicate
            // check below.
            if(StringUtils.isEmpty(advanceValue)){
                continue;
            }
            String advanceKey = advanceConfig.getString("advancekey");
            // Example: 'a,b' passes because the ASCII comma is not in the forbidden set, while
            // 'a;b' fails.
            if ("mc.upgrade.prioritydm".equals(advanceKey) && priorityDmValidation(advanceValue)) {
            	//配置项[%s]中,若需要优先执行多个dm包请用','进行分隔。
                throw new Exception(String.format(ResManager.loadKDString("配置项[%s]中,若需要优先执行多个dm包请用','进行分隔。", "EnvironmentFormPlugin_25", "bos-mc-formplugin"), "mc.upgrade.prioritydm"));
            }
            // Building the address or testing its socket may throw; any Throwable is reported
            // together with the address.
            if ("mc.upload.server".equals(advanceKey)) {
                try {
                    new MCAddress(advanceValue).isValidSocket();
                } catch (Throwable throwable) {
                	//nginx服务地址:%s 无法链接,请检查地址是否正确。
                    throw new Exception(String.format(ResManager.loadKDString("nginx服务地址:%s 无法链接,请检查地址是否正确。", "EnvironmentFormPlugin_26", "bos-mc-formplugin"), advanceValue), throwable);
                }
            }
        }

        // Example: keys a, b, a, a give 'a,a', because every repeat after the first one is listed.
        String duplicateKey = this.checkDuplicateKey(advanceConfigs);
        if (StringUtils.isNotEmpty(duplicateKey)) {
        	//配置项[%s]重复,请删除多余配置项。
            throw new Exception(String.format(ResManager.loadKDString("配置项[%s]重复,请删除多余配置项。", "EnvironmentFormPlugin_27", "bos-mc-formplugin"), duplicateKey));
        }

    }



    private void beforeBgClusterToggle(BeforeDoOperationEventArgs e) {
        // The form operation is always cancelled first; the toggle only starts from
        // confirmCallBack after a Yes.
        e.setCancel(true);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        boolean isBgDeploy = dataEntity.getBoolean("bgcluster");
        if (!isBgDeploy) {
            this.getView().showErrorNotification(ResManager.loadKDString("集群未配置蓝绿升级信息，无法进行蓝绿集群切换。", "EnvironmentFormPlugin_32", "bos-mc-formplugin"));
            return;
        }
        long clusterId = dataEntity.getLong("id");
        // A settings problem reported by BGUtils takes priority over the running-upgrade check.
        String msg = BGUtils.checkBGSettings(clusterId);
        if (StringUtils.isNotEmpty(msg)) {
            this.getView().showErrorNotification(msg);
        } else if (UpgradeUtil.isBGUpdating(BGUtils.isExistGreenCluster(clusterId))) {
        	//环境正在执行蓝绿升级，不允许执行蓝绿切换。
            this.getView().showErrorNotification(ResManager.loadKDString("环境正在执行蓝绿升级，不允许执行蓝绿切换。", "EnvironmentFormPlugin_33", "bos-mc-formplugin"));
        } else {
            ConfirmCallBackListener listener = new ConfirmCallBackListener(CALLBACK_BG_CLUSTER_TOGGLE, this);
        	//确定要切换蓝绿集群吗？
            this.getView().showConfirm(ResManager.loadKDString("确定要切换蓝绿集群吗？", "EnvironmentFormPlugin_34", "bos-mc-formplugin"), MessageBoxOptions.YesNo, listener);
        }
    }

    /**
     * Returns the first failing reason, or empty when the upgrade may go on; the checks for
     * unsaved, dirty, no permission, running upgrade and missing cloud info come before the
     * blue/green ones.
     */
    private String upgradeValidate() {
        DynamicObject data = this.getModel().getDataEntity(true);
        long clusterId = data.getLong("id");
        String tips = "";
        if (clusterId == 0L) {
        	//请初始化集群后再进行升级。
            return ResManager.loadKDString("请初始化集群后再进行升级。", "EnvironmentFormPlugin_35", "bos-mc-formplugin");
        } else if (this.getModel().getDataChanged()) {
        	//数据内容已发生更改，请先保存后再继续操作。
            return ResManager.loadKDString("数据内容已发生更改，请先保存后再继续操作。", "EnvironmentFormPlugin_1", "bos-mc-formplugin");
        } else if (!PermissionServiceHelper.clusterUpdate()) {
        	//当前用户无该集群的升级权限。
            return ResManager.loadKDString("当前用户无该集群的升级权限。", "EnvironmentFormPlugin_37", "bos-mc-formplugin");
        }else if (UpgradeUtil.isUpdating(clusterId)) {
            //环境正在升级中，无法操作，请升级结束后重试。
            return ResManager.loadKDString("环境正在升级中，无法操作，请升级结束后重试。", "EnvironmentFormPlugin_42", "bos-mc-formplugin");
        }else if(!EnvironmentService.checkKdCloudOperationsInfo(data)){
            // 所选集群启用了金蝶云苍穹容器服务，请先完善相关的金蝶云平台信息再进行升级。
            return ResManager.loadKDString("所选集群启用了金蝶云苍穹容器服务，请先完善相关的金蝶云平台信息再进行升级。", "EnvironmentFormPlugin_38", "bos-mc-formplugin");
        }
        if (this.isGreenCluster()){
            // 绿集群无法单独进行升级。
            return ResManager.loadKDString("绿集群无法单独进行升级。", "EnvironmentFormPlugin_41", "bos-mc-formplugin");
        }

        // Clusters that are not blue/green-enabled need no further checks.
        if (!data.getBoolean("bgcluster")) {
            return StringUtils.getEmpty();
        }
        // 蓝绿
        if (UpgradeUtil.isBGUpdating(clusterId)) {
            // 当前集群正在进行蓝绿升级中，请双击集群查看升级进度。
            return ResManager.loadKDString("当前集群正在进行蓝绿升级中，请双击集群查看升级进度。", "EnvironmentFormPlugin_39", "bos-mc-formplugin");
        }
        // Blue/green clusters also need valid data-centre settings and a linked green cluster.
        String msg = BGUtils.checkDcBSettings(clusterId);
        if (StringUtils.isNotEmpty(msg)) {
            return msg;
        }

        if (Objects.isNull(data.get("greencluster"))) {
        	// 该集群未配置绿集群。
            return ResManager.loadKDString("该集群未配置绿集群。", "EnvironmentFormPlugin_40", "bos-mc-formplugin");
        }
        // tips is still empty here, so passing every check returns an empty string.
        return tips;
    }

    private DynamicObject[] getOtherMustInheritConfigs(Set<Long> exclude) {
        // Loads every leaf config item marked must-inherit whose id is not already in the entry;
        // processData adds one row for each.
        return BusinessDataServiceHelper.load("common_conf_entity", EntityUtils.getAllFieldStr(CommonConfEntity.class), new QFilter[]{new QFilter("inheritnature", "=", "1"), new QFilter("isleaf", "=", true), new QFilter("id", "not in", exclude)});
    }

    /**
     * 判断是否是绿集群
     */
    private boolean isGreenCluster(){
        // Unboxes the model flag, so the field must hold a Boolean.
        return (boolean) this.getModel().getValue("isgreencluster");
    }

    private String checkDuplicateKey(DynamicObjectCollection advanceConfigs) {
        Set<String> keys = new HashSet<>();
        List<String> repeats = new ArrayList<>();
        for (DynamicObject x : advanceConfigs) {
            String key = x.getString("advancekey");
            // A key already seen is recorded again on every repeat, so three copies of one key
            // list it twice.
            if(keys.contains(key)){
                repeats.add(key);
            }
            keys.add(key);
        }
        return repeats.isEmpty() ? StringUtils.getEmpty() : String.join(",", repeats);
    }

    /**
     * 校验优先执行的dm包规则是否正确
     * @param str 配置值
     * @return 含有非法分隔符时返回true
     */
    private boolean priorityDmValidation(String str){
        // One character from this set counts as an illegal separator; letters, digits, the ASCII
        // comma, dash and underscore are not in it, so names separated only by commas pass.
        String regEx = "[`~!@#$%^&*()+=|{}\':;\\[\\].<>/?！￥…（）—【】‘；：”“’。，、？]";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(str);
        // find() is enough, because one hit anywhere in the value makes it invalid.
        return matcher.find();
    }


    /**
     * 整理配置项分录：去除无引用的配置项，补全值，并加入其他必须继承的配置项
     */
    private void processData() {

        // 去除被删除，又没被引用的配置项
        DynamicObjectCollection envConfigs = this.getModel().getEntryEntity("entryentity");
        // Rows without a config item are dropped first; the loop below reads confproperty of every
        // row and would fail on null.
        envConfigs.removeIf(ec -> Objects.isNull(ec.get("confproperty")));

        // 为空查询对应的默认值
        Set<Long> mustCmfIds = new HashSet<>(envConfigs.size());
        for (DynamicObject ec : envConfigs) {
            DynamicObject cmf = (DynamicObject) ec.get("confproperty");
            // An empty row value falls back to the config item's default, and an empty tag then
            // copies the row value, so both start filled.
            String cmfValue = cmf.getString("value");
            // 写入标签值与普通值
            String value = ec.getString("value");
            if(StringUtils.isEmpty(value)){
                ec.set("value", cmfValue);
            }
            String valueTag = ec.getString("value_tag");
            if(StringUtils.isEmpty(valueTag)){
                ec.set("value_tag", ec.getString("value"));
            }
            String inherit = cmf.getString("inheritnature");
            // Records the must-inherit configs already present so only the missing ones are added.
            if ("1".equals(inherit)) {
                mustCmfIds.add(cmf.getLong("id"));
            }
        }

        // 加载那些其他必须继承的配置项
        DynamicObject[] otherMustInheritConfigs = getOtherMustInheritConfigs(mustCmfIds);

        // Example: the entry holds must-inherit A and normal B, and the table has must-inherit
        // leaves A and C; one new row for C is created, with C's default in both value and tag.
        for (DynamicObject ic : otherMustInheritConfigs) {
            int row = this.getModel().createNewEntryRow("entryentity");
            Object value = ic.get("value");
            this.getModel().setValue("value", value, row);
            this.getModel().setValue("value_tag", value, row);
            this.getModel().setValue("confproperty", ic.get("id"), row);
            this.getModel().setValue("isdelete", Boolean.FALSE, row);
        }

    }

    /**
     * 加载完成后遍历所有配置项，设置isencrypt是否显示加密视图
     */
    private void setEncryptedView() {
        // Loads the id and encryption flag of every config item and matches them to each row by
        // confproperty_id, so every row is compared with every item.
        DynamicObjectCollection commonCol = QueryServiceHelper.query("common_conf_entity", "id, isencrypt", null);
        DynamicObjectCollection evnCol = (DynamicObjectCollection) this.getModel().getValue("entryentity");
        for (int i = 0; i < evnCol.size(); i++) {
            for (DynamicObject commonObj : commonCol) {
                if (commonObj.getLong("id") == evnCol.get(i).getLong("confproperty_id")) {
                    boolean isEncrypt = commonObj.getBoolean("isencrypt");

                    // A row that was encrypted but whose item no longer is has its value cleared,
                    // so the mask is not kept as a real value.
                    if (evnCol.get(i).getBoolean("isencrypt") && !isEncrypt) {
                        this.getModel().setValue("value", "", i);
                    }
                    this.getModel().setValue("isencrypt", isEncrypt, i);
                    // An encrypted row always shows the mask, whatever its stored value.
                    if (isEncrypt) {
                        this.getModel().setValue("value", "******", i);
                    }
                }
            }
        }
    }

    /**
     * 设置 switch 样式
     * @param panel switch-panel
     * @param btn  switch-button
     * @param value 背景色
     * @param otherPanel 其他 switch-panel
     * @param otherBtn 其他 switch-button
     */
    private void setSwitchActive(String panel, String btn, Object value, String otherPanel, String otherBtn) {

        // Example: for the green side, pnl_green gets the green background and pnl_blue white,
        // btn_green white text and btn_blue black.
        switchStyleControl("bc", value, panel);
        switchStyleControl("bc", COLOR_WHITE, otherPanel);

        switchStyleControl("fc", COLOR_WHITE, btn);
        switchStyleControl("fc", COLOR_BLACK, otherBtn);

    }

    /**
     * 控制 switch 样式变更
     * @param property bc-背景色，fc-前景色
     * @param value 颜色值
     * @param ctrlKey 控制 key
     */
    private void switchStyleControl(String property, Object value, String ctrlKey) {
        // Sends one style property per call as control metadata.
        Map<String, Object> style = new HashMap<>(1);
        style.put(property, value);
        this.getView().updateControlMetadata(ctrlKey, style);
    }

    private void reloadPage(long pkId, long originalPkId, Boolean isGreenCluster) {

        // Opens pkId when it names an existing record; otherwise guests only get a tip, and other
        // users get a new record from the long, boolean overload.
        if(pkId > 0L && QueryServiceHelper.exists("mc_environment_entity", pkId)){
            this.reloadPage(pkId, originalPkId);
            return;
        }

        boolean isGuest = UserUtils.isGuestUser();
        if (isGuest){

            // The tip names what is missing: on the green switch the blue cluster has no green
            // one, on the blue switch the green cluster has no blue one.
            String msg = ResManager.loadKDString("该集群未配置绿集群。", "EnvironmentFormPlugin_40", "bos-mc-formplugin");
            if(!isGreenCluster){
                msg = ResManager.loadKDString("该绿集群未关联蓝集群。", "EnvironmentFormPlugin_46", "bos-mc-formplugin");
            }
            this.getView().showTipNotification(msg);
            return;
        }
        this.reloadPage(originalPkId, isGreenCluster);
    }

    private void reloadPage(long pkId, long originalPkId) {
        // Stores the origin id on the current show parameter before reloading; afterCreateNewData,
        // click, showVersionRecord and afterDoOperation read it back.
        this.getView().getFormShowParameter().setCustomParam("originalPkId", originalPkId);
        boolean isGuest = UserUtils.isGuestUser();
        FormUtil.reload(this.getView(),  pkId, !isGuest);
    }

    private void reloadPage(long originalPkId, boolean isGreenCluster) {
        this.getView().getFormShowParameter().setCustomParam("originalPkId", originalPkId);
        // A green target copies the current record, which afterCopyData then flags green; a blue
        // target creates a blank record, which afterCreateNewData marks as blue/green-enabled.
        if(isGreenCluster){
            this.getView().invokeOperation("copy");
        } else {
            FormUtil.createNewData(this.getView());
        }
    }

    private void checkDbInstance(String instance) {
        // A blank instance is marked 0 without any connection attempt; only a KDException counts
        // as unreachable, and other exceptions reach the caller.
        if(StringUtils.isBlank(instance)) {
            this.getModel().setValue("dbstatus", "0");
            return;
        }
        try {
            DynamicObject db = (DynamicObject) this.getModel().getValue("monitordb");
            MonitorDeployer.isConnectable(db, instance);
            this.getModel().setValue("dbstatus", "1");
        } catch (KDException e) {
            this.getModel().setValue("dbstatus", "0");
        }
    }

    /**
     * 修改标题名
     */
    private void changeFormTitle() {
        // Uses the localized name; an empty name leaves the default title.
        String title = ((OrmLocaleValue) this.getModel().getValue("name")).getLocaleValue();
        if (StringUtils.isNotEmpty(title)) {
            MainPageUtils.setFormTitle(this.getView(),title);
        }

    }

    /**
     * 设置蓝绿集群相关属性
     */
    private void setBgClusterProperty() {
        // Starts from the plain-cluster layout and then adjusts it; with blue/green disabled
        // system-wide, every related field and the switch are hidden.
        this.getView().setVisible(Boolean.TRUE, "bgcluster", BAR_UPGRADE);
        this.getView().setVisible(Boolean.FALSE, "syncblueconfigs", BAR_BG_CLUSTER_TOGGLE);
        if(!SystemParam.isBgDeployEnable()){
            this.getView().setVisible(Boolean.FALSE, "bgcluster","greencluster", PNL_SWITCH, LBL_SWITCH);
        } else {
            boolean isBgDeploy = (boolean) this.getModel().getValue("bgcluster");
            boolean isGreen = this.isGreenCluster();
            // A cluster that is neither blue/green-enabled nor green hides the switch; a green one
            // hides its own upgrade button and checkbox and offers config sync, and a blue one
            // offers the toggle.
            if(!isBgDeploy && !isGreen) {
                this.getView().setVisible(Boolean.FALSE, PNL_SWITCH, LBL_SWITCH);
            } else {
                this.getView().setVisible(Boolean.TRUE, PNL_SWITCH, LBL_SWITCH);
                if(isGreen) {
                    this.getView().setVisible(Boolean.FALSE, "bgcluster", BAR_UPGRADE);
                    this.getView().setVisible(Boolean.TRUE, "syncblueconfigs");
                    this.setSwitchActive(PNL_GREEN, BTN_GREEN, COLOR_GREEN, PNL_BLUE, BTN_BLUE);
                } else {
                    this.getView().setVisible(Boolean.TRUE, BAR_BG_CLUSTER_TOGGLE);
                    this.setSwitchActive(PNL_BLUE, BTN_BLUE, COLOR_BLUE, PNL_GREEN, BTN_GREEN);
                }
            }
        }
    }

    /**
     * 根据用户权限设置控件属性
     */
    private void setControlPropertyByUserType(){
        // 若为普通用户，只显示有权限的操作
        if (UserUtils.isNormalUser()) {
            // Example: a normal user holding only the update code sees upgrade and sync-project
            // again, while save and the toggle stay hidden.
            this.getView().setVisible(Boolean.FALSE, BAR_SAVE, BAR_BG_CLUSTER_TOGGLE, BAR_UPGRADE, BAR_SYNC_PROJECT);
            // 获取集群操作权限
            List<String> clusterPermDetail = PermissionServiceHelper.getClusterPermDetail();
            // 集群权限与动作关联
            List<String[]> collect = PERM_KEY_MAP.entrySet().stream()
                    .filter(e -> clusterPermDetail.contains(e.getKey()))
                    .map(Map.Entry::getValue).collect(Collectors.toList());
            collect.forEach(s -> this.getView().setVisible(Boolean.TRUE, s) );
        }

        // 游客用户，所有操作不可用
        if (UserUtils.isGuestUser()) {
            // Guests lose every action, including the add and delete buttons of both entries; this
            // runs after the normal-user branch and overrides it.
            this.getView().setVisible(Boolean.FALSE, BAR_SAVE, BAR_UPGRADE, BAR_BG_CLUSTER_TOGGLE, BAR_SYNC_PROJECT,
                                        "buttonapnew", "buttonapdel", "addadvance", "deleteadvence");
        }
    }

    /**
     * Same rule as the monitordb branch of propertyChanged, applied on bind without clearing any
     * values.
     */
    private void setMonitorDbProperty() {
        DynamicObject monitorDb = (DynamicObject) this.getModel().getValue("monitordb");
        boolean isDbNotNull = (monitorDb != null);
        this.getView().setEnable(isDbNotNull, "dbinstance");
        this.getView().setVisible(isDbNotNull, "dbstatus");
    }

    private void setZkProperty() {
        DynamicObject zookeeper = (DynamicObject) this.getModel().getValue("zookeeper");
        String zkUrl = (String) this.getModel().getValue("zkurl");
        // original is true for records that hold a typed zookeeper url but no reference; they keep
        // the four plain fields, and all others show only the reference field.
        boolean original = Objects.isNull(zookeeper) && StringUtils.isNotEmpty(zkUrl);
        this.getView().setVisible(original, "zkurl", "zkrootpath", "zkusername", "zkpassword");
        this.getView().setVisible(!original, "zookeeper");
    }

    private void setAdvancedParamsPanelVisible() {
        this.getView().setVisible(SystemParam.isShowAdvancedParamsPanel(),"tabpageap1");
    }

    private void setKdCloudPanelVisible() {
        boolean isUseKdCloud = (boolean) this.getModel().getValue("isusekdcloud");

        Tab tab = this.getControl("tabap");
        String currentTab = tab.getCurrentTab();
        // The current tab is moved away from kdcloud before that tab is hidden, so the user is not
        // left on a hidden tab.
        if("kdcloud".equals(currentTab) && !isUseKdCloud){
            tab.activeTab("config");
        }

        this.getView().setVisible(isUseKdCloud,"kdcloud");
    }

    /**
     * Advanced config rows override the retry and interval fields; keys are trimmed, blank keys
     * skipped, and defaults then fill any value that is still 0.
     */
    private void initPodCheckParams() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection configs = dataEntity.getDynamicObjectCollection("advanceconfig");
        if (configs == null || configs.isEmpty()) {
            initPodCheckParams(dataEntity);
            return;
        }

        for (DynamicObject config : configs) {
            String key = config.getString("advancekey");
            if (StringUtils.isBlank(key)) {
                continue;
            }
            key = key.trim();
            Object value = config.get("advancevalue");
            if ("mc.upgrade.restart.podcheck.retrytimes".equals(key)) {
                // Example: a row 'mc.upgrade.restart.podcheck.retrytimes' with '5' sets
                // retry_times to 5; with no interval row and interval 0, the default 20 is applied
                // afterwards.
                this.getModel().setValue("retry_times", ObjectUtil.parseInt(value));
            } else if ("mc.upgrade.restart.podcheck.interval".equals(key)) {
                this.getModel().setValue("interval", ObjectUtil.parseInt(value));
            }
        }
        initPodCheckParams(dataEntity);
    }

    private void initPodCheckParams(DynamicObject dataEntity) {
        int retryTimes = dataEntity.getInt("retry_times");
        // Zero counts as unset, so 0 is replaced by the defaults: 10 retries and an interval of
        // 20.
        if (retryTimes == 0) {
            this.getModel().setValue("retry_times", 10);
        }
        int interval = dataEntity.getInt("interval");
        if (interval == 0) {
            this.getModel().setValue("interval", 20);
        }
    }

    private void upgrade(DynamicObject dataEntity, long clusterId, UpgradeType upgradeType) {
        boolean isEnableGray = dataEntity.getBoolean("grayupgrade");
        // Gray upgrade takes priority and opens its own flow; otherwise the upgrade window opens
        // for the given type.
        if (isEnableGray) {
            UpgradeUtil.showGrayUpgrade(this, clusterId);
            return;
        }
        this.showNewUpgradeWindow(clusterId, upgradeType);
    }

    private void upgrade(String callBackId) {
        // The parts follow the format built in showUpgradeDetermine; a malformed id or a type that
        // cannot be parsed falls into the catch, which shows a parameter error and logs the id.
        String[] split = callBackId.split("-");
        try {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            long envId = Long.parseLong(split[1]);
            UpgradeType upgradeType = JSON.parseObject(split[3], UpgradeType.class);
            this.upgrade(dataEntity, envId, upgradeType);
        } catch (Exception ex) {
            //%s参数异常，请检查日志。
            this.getView().showErrorNotification(String.format(
                    ResManager.loadKDString("%s参数异常，请检查日志。", "EnvironmentFormPlugin_44", "bos-mc-formplugin"), "prod_upgrade"));
            LOGGER.error(callBackId + " error", ex);
        }
    }
}
