/*
 * Serves the cluster list page: it sets which toolbar buttons each role and cluster permission can
 * see, adds tenant counts and upgrade state to each page of rows, and turns clicks into flows for
 * publishing, upgrades, upgrade termination, deletion, blue-green switching, broadcasts and
 * version export. Most flows run in two stages: beforeDoOperation checks that one row is selected
 * and cancels on failure, then afterDoOperation or itemClick opens a form or confirm box. Confirm
 * boxes carry their payload in the callback id, which confirmCallBack splits apart. Upgrade
 * termination also passes the cluster id through the page cache key upgrade-unlock-cache.
 */
package kd.bos.mc.environment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.ksql.util.StringUtil;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mc.auditlog.Log;
import kd.bos.mc.auditlog.MCAduitLog;
import kd.bos.mc.auditlog.OpenrateTypeEnum;
import kd.bos.mc.common.enums.UpgradeType;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.FileDownloadUtil;
import kd.bos.mc.common.utils.FormUtil;
import kd.bos.mc.common.utils.ObjectUtil;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.core.env.version.TenantInfo;
import kd.bos.mc.core.env.version.VersionDetail;
import kd.bos.mc.core.env.version.VersionRecord;
import kd.bos.mc.deploy.EnvironmentDeployer;
import kd.bos.mc.deploy.exception.UnsupportedNacosException;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.entity.EnvironmentEntity;
import kd.bos.mc.marker.Marker;
import kd.bos.mc.marker.Markers;
import kd.bos.mc.mode.AuditLogInfo;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.mode.MCFile;
import kd.bos.mc.mode.Pair;
import kd.bos.mc.permit.PermissionService;
import kd.bos.mc.permit.PermissionServiceHelper;
import kd.bos.mc.permit.cache.PermCacheMrg;
import kd.bos.mc.permit.type.PermType;
import kd.bos.mc.service.ConfCompareService;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.upgrade.BGUtils;
import kd.bos.mc.upgrade.KdCloudOperationInfo;
import kd.bos.mc.upgrade.KdCloudOperationService;
import kd.bos.mc.upgrade.PatchXmlUtil;
import kd.bos.mc.upgrade.UpdateException;
import kd.bos.mc.upgrade.UpgradeModel;
import kd.bos.mc.upgrade.UpgradeStateSender;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.upgrade.UpgradeVersionService;
import kd.bos.mc.upgrade.enums.UpgradeStatusEnum;
import kd.bos.mc.upgrade.framework.UpgradeShutdownFactory;
import kd.bos.mc.upgrade.gray.GrayAppUtils;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.utils.FileUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UpgradeLogUtil;
import kd.bos.mc.utils.UserUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

/**
 * 集群列表
 */
public class EnvironmentListPlugin extends AbstractListPlugin {

    /**
     * Close-callback action id given to the upgrade forms. closedCallBack reacts only to this id:
     * it shows any failure message from the returned map and then reloads the list.
     */
    private static final String CCB_REFRESH = "refresh_env_list";

    /**
     * Key of the list control; every selection read and every refresh in this class goes through
     * it.
     */
    private static final String BILL_LIST = "billlistap";// 列表名称

    /**
     * Also reused as the confirm callback id for deletion, so the confirm box raised after the
     * donothing operation routes back to deleteCluster.
     */
    private static final String BTN_DEL = "tbldel"; // 删除按钮标识

    private static final String BROADCAST_HISTORY = "broadcasthistory";

    private static final String BTN_MSG_BROADCAST = "msgbroadcast";

    private static final String BUTTON_BAR_UPLOAD = "barupload";

    /**
     * Fields handed to the audit buffer when a cluster is soft-deleted, so the audit entry tracks
     * changes to these three fields.
     */
    private static final String[] monitorFields = new String[]{"name", "number", "enable"};

    private static final Logger LOGGER = LoggerBuilder.getLogger(EnvironmentListPlugin.class);

    /**
     * Maps each cluster permission code to the toolbar item keys it unlocks for normal users.
     * afterBindData hides all those items first, then shows again each list whose code the user
     * holds. CLUSTER_VIEW maps to an empty list because no button depends on it; the view
     * permission is checked on the number hyperlink instead. The map is an anonymous HashMap
     * subclass filled by an instance initializer, which is why it declares a serialVersionUID.
     */
    private static final Map<String, List<String>> PERM_KEY_MAP = new HashMap<String, List<String>>() {

        private static final long serialVersionUID = -6782808986239573513L;

        {
            put(PermType.CLUSTER_VIEW.getCode(), new ArrayList<>());
            put(PermType.CLUSTER_DELETE.getCode(), Lists.newArrayList(BTN_DEL));
            put(PermType.CLUSTER_DEPLOY.getCode(), Lists.newArrayList("deploy2zk"));
            put(PermType.CLUSTER_UPDATE.getCode(), Lists.newArrayList("upgrade","grayupgrade","bgdeploy","bizupgrade", "upgrade_datacenter", BUTTON_BAR_UPLOAD, "unlock","pre_upgrade"));
            put(PermType.CLUSTER_BROADCAST.getCode(), Lists.newArrayList(BTN_MSG_BROADCAST, BROADCAST_HISTORY));
            put(PermType.CLUSTER_MODIFY.getCode(), Lists.newArrayList("editgreencluster", "bgclustertoggle"));
        }
    };

    /**
     * Registers this plugin for toolbar clicks. The keys handled in itemClick (publishing, unlock,
     * upgrade log, broadcast history, option) only take effect through this listener.
     */
    @Override
    public void registerListener(EventObject e) {
        Toolbar bar = getControl("toolbarap");
        bar.addItemClickListener(this);
    }

    /**
     * Sets button visibility by role, and the order matters. upgrade_log is shown only to
     * non-admins. Guests lose the write buttons. Normal users lose every permission-gated button,
     * then get back the buttons their cluster permissions grant. setBGButtonVisible runs last, so
     * the blue-green buttons stay hidden when blue-green deployment is off or the user is a guest,
     * even if a permission showed them again.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setVisible(!UserUtils.isAdmin(), "upgrade_log");
        if (UserUtils.isGuestUser()) {
            // grayupgrade and broadcasthistory are not in this list; setBGButtonVisible hides the
            // blue-green items for guests.
            this.getView().setVisible(Boolean.FALSE, "tblnew", BTN_DEL, "deploy2zk", "upgrade", "upgrade_datacenter",
                    BUTTON_BAR_UPLOAD, "unlock", BTN_MSG_BROADCAST,"pre_upgrade");
        }
        if (UserUtils.isNormalUser()) {
            this.getView().setVisible(Boolean.FALSE, "tblnew", BTN_DEL, "deploy2zk", "upgrade","grayupgrade","bgdeploy","bizupgrade",
                    "pre_upgrade", "upgrade_datacenter", BUTTON_BAR_UPLOAD, "unlock", BTN_MSG_BROADCAST, BROADCAST_HISTORY,
                    "editgreencluster", "bgclustertoggle");
            // Permission codes the user holds; a code missing here leaves its buttons hidden.
            // Example: a user with only CLUSTER_BROADCAST sees msgbroadcast and broadcasthistory
            // but not upgrade or tbldel.
            List<String> clusterPermDetail = PermissionServiceHelper.getClusterPermDetail();
            for (Map.Entry<String, List<String>> entry : PERM_KEY_MAP.entrySet()) {
                String perm = entry.getKey();
                List<String> ops = entry.getValue();
                if (clusterPermDetail.contains(perm)) {
                    this.getView().setVisible(Boolean.TRUE, ops.toArray(new String[0]));
                    // Only the CLUSTER_UPDATE list contains upgrade, so holding that permission
                    // hides upgrade_log again for a normal user.
                    if (ops.contains("upgrade")) {
                        this.getView().setVisible(Boolean.FALSE, "upgrade_log");
                    }
                }
            }

        }
        setBGButtonVisible();
    }

    /**
     * 过滤掉绿集群
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // Adds list filters only when the form was not opened with the custom param
        // chooseGreenCluster set to true; a missing param parses as false. In that case green
        // clusters are excluded and normal users are limited to the cluster ids from
        // getClusterPerm. With the param set to true neither filter is added, so green clusters
        // and clusters outside the user's permission both appear.
        boolean formBlueCluster = Boolean
                .parseBoolean((String) getView().getFormShowParameter().getCustomParam("chooseGreenCluster"));
        if (!formBlueCluster) {
            e.addCustomQFilter(new QFilter("isgreencluster", "=", false));
            if (UserUtils.isNormalUser()) {
                List<Long> clusterPerm = PermissionServiceHelper.getClusterPerm();
                e.addCustomQFilter(new QFilter("id", "in", clusterPerm));
            }
        }
    }

    /**
     * Fills display-only values before rows reach the client. tenantcount comes from one batched
     * query and defaults to 0 for clusters with no counted tenants. enable is overridden to 2 when
     * a plain cluster is upgrading, or to 3 when a blue-green cluster's green partner is
     * upgrading. These overrides change only the packaged page; nothing is saved. An empty or null
     * page returns early, so no query runs with an empty id list.
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        DynamicObjectCollection coll = e.getPageData();
        if (coll == null || coll.isEmpty()) {
            return;
        }
        Map<Long, Integer> clusterMap = this.getTenantCount4Env(coll);
        for (DynamicObject dyObj : coll) {
            long envId = dyObj.getLong("id");
            if (Objects.nonNull(clusterMap.get(envId))) {
                dyObj.set("tenantcount", clusterMap.get(envId));
            } else {
                dyObj.set("tenantcount", 0);
            }
            //如果是蓝绿集群的蓝集群:查看绿集群是否在升级中
            if (BGUtils.isBGDeploy(envId)) {
                // A result of 0 means no green partner, so a blue-green cluster without one keeps
                // its stored enable value.
                long greenEnvId = BGUtils.isExistGreenCluster(envId);
                if (greenEnvId != 0 && UpgradeUtil.isBGUpdating(greenEnvId)) {
                    dyObj.set("enable", 3);
                }
            } else {
                if (UpgradeUtil.isUpdating(envId)) {
                    dyObj.set("enable", 2);
                }
            }
        }
    }

    /**
     * Handles toolbar items directly, reading the current selection once at the start. Each branch
     * checks its own permission and selection, and returns after showing a message when a check
     * fails.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        BillList bill = this.getControl(BILL_LIST);
        ListSelectedRowCollection list = bill.getSelectedRows();
        switch (itemKey) {
            case "deploy2zk":
            case "deploy2nacos":
                // 发布资源管理配置
                boolean hasDeployPerm = PermissionServiceHelper.clusterDeploy();
                if (!hasDeployPerm) {
                    this.getView().showErrorNotification(ResManager
                            .loadKDString("当前用户无该集群的发布权限。", "EnvironmentListPlugin_11", "bos-mc-formplugin"));
                    return;
                }
                // Drops cached data for the cluster entity and its related config entities, so the
                // deployers built below read the current saved settings.
                this.clearDataEntityCache();
                Object[] pks = list.getPrimaryKeyValues();
                if (pks.length == 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择要发布的环境。", "EnvironmentListPlugin_12", "bos-mc-formplugin"));
                    return;
                }
                try {
                    // Primary keys are cast straight to Long. deploy2zk leaves deployType null;
                    // only deploy2nacos forces NACOS for every selected cluster.
                    List<Long> ids = new ArrayList<>(pks.length);
                    for (Object o : pks) {
                        ids.add((Long) o);
                    }
                    McDeploySender.McDeployType deployType = null;
                    if ("deploy2nacos".equals(itemKey)) {
                        deployType = McDeploySender.McDeployType.NACOS;
                    }
                    deploy(ids, deployType, false);
                } catch (UnsupportedNacosException e) {
                    // deploy raises this when some clusters cannot produce a comparison and
                    // nothing was confirmed yet. The item key becomes the callback id, so
                    // confirmCallBack can rerun deploy for the same selection with confirmed set
                    // to true.
                    this.getView().showConfirm(
                            ResManager.loadKDString("部分集群暂不支持发布对比功能，是否继续？", "EnvironmentListPlugin_85",
                                    "bos-mc-formplugin"),
                            e.getMessage(), MessageBoxOptions.YesNo, ConfirmTypes.Default,
                            new ConfirmCallBackListener(itemKey));
                } catch (Exception e) {
                    LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                    this.getView()
                            .showErrorNotification(String.format(
                                    ResManager.loadKDString("执行发布失败：%s。", "EnvironmentListPlugin_13", "bos-mc-formplugin"),
                                    e.getMessage()));
                }
                break;
            case "upgrade_datacenter":
            case "unlock":
                boolean hasUpgradePerm = PermissionServiceHelper.clusterUpdate();
                if (!hasUpgradePerm) {
                    this.getView().showErrorNotification(ResManager
                            .loadKDString("当前用户无该集群的升级权限。", "EnvironmentListPlugin_3", "bos-mc-formplugin"));
                    return;
                }
                // upgrade_datacenter and unlock share the permission check above.
                // upgrade_datacenter breaks out of the case inside this block, so the code after
                // it runs only for unlock.
                if ("upgrade_datacenter".equals(itemKey)) {
                    ListSelectedRowCollection selectedRows = getSelectedRowList();
                    if (!isChoseListItem(list, getTipUpgradeEmpty(), getTipUpgradeMore())) {
                        return;
                    }
                    Long clusterId = (Long) selectedRows.get(0).getPrimaryKeyValue();
                    // Clusters with gray upgrade or a blue-green plan must use those flows, so the
                    // datacenter-level upgrade form is refused for them.
                    if (GrayAppUtils.enableGrayUpgrade(clusterId)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("该集群已启用灰度升级，请以集群维度进行升级。", "EnvironmentListPlugin_15", "bos-mc-formplugin"));
                        return;
                    }
                    if (BGUtils.isBGDeploy(clusterId)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("该集群已配置蓝绿升级方案，请通过蓝绿方案升级。", "EnvironmentListPlugin_16", "bos-mc-formplugin"));
                        return;
                    }
                    showUpgradeDatacenter();
                    break;
                }
                String emptyMsg = ResManager.loadKDString("请选择需要升级终止的环境。", "EnvironmentListPlugin_17", "bos-mc-formplugin");
                String largeSizeMsg = String
                        .format(ResManager.loadKDString("%1$s升级终止%2$s属于危险操作，不支持批量终止，请选择一个需要终止的环境执行操作。", "EnvironmentListPlugin_83", "bos-mc-formplugin"), "\"", "\"");
                if (!isChoseListItem(list, emptyMsg, largeSizeMsg)) {
                    return;
                }
                // For a blue-green cluster, termination targets the green partner when one exists,
                // because upgrade(Long, ...) also runs blue-green upgrades against the green
                // cluster. getCurrUpdateId then supplies the running update id, which unlock
                // treats as possibly empty.
                Long envId = (Long) list.get(0).getPrimaryKeyValue();
                if (envId != null && envId > 0) {
                    if (BGUtils.isBGDeploy(envId)) {
                        long greenEnvId = BGUtils.isExistGreenCluster(envId);
                        if (greenEnvId != 0) {
                            envId = greenEnvId;
                        }
                    }
                    String updateId = UpdateService.getCurrUpdateId(envId);
                    unlock(envId, updateId);
                } else {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("无法获取此环境ID。", "EnvironmentListPlugin_20", "bos-mc-formplugin"));
                }
                break;
            case "upgradelog":
            case "upgrade_log":
                // Both keys open the history form. Unlike most actions here, it accepts zero, one
                // or many selected rows.
                showUpgradeHistory(list);
                break;
            case "broadcasthistory": //广播历史
                if (!PermissionServiceHelper.clusterBroadcast()) {
                    this.getView().showErrorNotification(ResManager
                            .loadKDString("当前用户无该集群的消息广播权限。", "EnvironmentListPlugin_21", "bos-mc-formplugin"));
                    return;
                }
                // The id string holds each selected cluster and its green partner, so the history
                // covers broadcasts to either.
                String envIds = getSelectedItemPkStr(list);
                showBroadcastHistoryList(envIds);
                break;
            case "option":
                showUpgradeOption(list);
                break;
            default:
                break;
        }
    }

    /**
     * Publishes configuration in two phases. First every deployer is asked for its compare list.
     * Clusters whose deployer throws UnsupportedNacosException are collected and, unless
     * confirmed, reported together in one exception before anything is published. If any cluster
     * shows differences, the lists are stored and a comparison tab opens instead of publishing.
     * Only when there are no differences do all deployers run in order and have their reports
     * shown. Other exceptions reach the caller, which displays them.
     */
    private void deploy(List<Long> ids, McDeploySender.McDeployType deployType, boolean confirmed) throws Exception {
        Map<Long, List<Pair<String, String>>> compareMap = new HashMap<>(ids.size()); // 对比结果
        Map<Long, String> envIdNumberMap = new HashMap<>(ids.size()); // 集群number
        DynamicObject[] deployInfo = EnvironmentService.getDeployInfo(ids);
        // 执行
        List<EnvironmentDeployer> deployers = initDeployers(deployInfo, deployType);
        List<String> unsupportedMsgList = new ArrayList<>(deployInfo.length);
        for (EnvironmentDeployer deployer : deployers) {
            DynamicObject env = deployer.getEnv();
            long envId = env.getLong("id");
            String envNumber = env.getString("number");
            try {
                // The number is recorded before getCompareList, so a cluster that throws still has
                // a number for its message line. The map also holds green clusters added by
                // initDeployers.
                envIdNumberMap.put(envId, envNumber);
                List<Pair<String, String>> compareList = deployer.getCompareList();
                if (!compareList.isEmpty()) {
                    compareMap.put(envId, compareList);
                }
            } catch (UnsupportedNacosException e) {
                unsupportedMsgList.add(String.format(
                        ResManager.loadKDString("集群[%1$s]：%2$s", "EnvironmentListPlugin_86", "bos-mc-formplugin"),
                        envNumber, e.getMessage()));
            }
        }
        // When confirmed is true, unsupported clusters are just left out of compareMap and still
        // take part in publishing below.
        if (!unsupportedMsgList.isEmpty() && !confirmed) {
            throw new UnsupportedNacosException(String.join("\n", unsupportedMsgList));
        }

        if (!compareMap.isEmpty()) {
            // Key of the stored comparison, derived from the ordered id list. The same ids in the
            // same order give the same key, so deleting first replaces an earlier comparison for
            // that selection. Example: ids [1, 2] give 31 * (31 + 1) + 2 = 994.
            String fileHash = String.valueOf(Arrays.hashCode(ids.toArray()));
            ConfCompareService.delete(fileHash);
            ConfCompareService.save(fileHash, ids, compareMap, envIdNumberMap);
            showCompareForm(fileHash, ids, deployType);
        } else {
            List<String> deployMessages = new ArrayList<>(ids.size());
            for (EnvironmentDeployer deployer : deployers) {
                // Each deployer publishes and then reports; showDeployMessage treats an empty
                // report as success. An exception here stops the remaining deployers and reaches
                // the caller.
                deployer.doDeploy();
                deployMessages.add(deployer.doReport());
            }
            // Only the numbers of the selected ids are named in the message. Green clusters
            // published alongside them add reports but no numbers.
            List<String> envNumbers = new ArrayList<>(ids.size());
            for (Long id : ids) {
                envNumbers.add(envIdNumberMap.get(id));
            }
            showDeployMessage(this.getView(), envNumbers, deployMessages);
        }
    }

    /**
     * Builds one deployer per cluster. A blue-green cluster with a green cluster set also gets a
     * second deployer for the green one, placed right after it and using the same type. Blue-green
     * settings are checked before that green deployer is added; a non-empty check message throws
     * and aborts the whole batch, so nothing is returned or published. The method is static and
     * uses no plugin state.
     */
    static List<EnvironmentDeployer> initDeployers(DynamicObject[] deployInfo, McDeploySender.McDeployType deployType)
            throws Exception {
        List<EnvironmentDeployer> deployers = new ArrayList<>(deployInfo.length);
        for (DynamicObject env : deployInfo) {
            Long envId = (Long) env.getPkValue();
            // Without a type given, each cluster publishes to its own kind of configuration centre.
            McDeploySender.McDeployType envDeployType = Objects.isNull(deployType) ? McDeploySender.getDeployType(envId) : deployType;
            deployers.add(new EnvironmentDeployer(env, envDeployType));
            // A blue-green cluster with no green cluster set publishes only itself.
            if (env.getBoolean("bgcluster")) {
                DynamicObject green = env.getDynamicObject("greencluster");
                if (!Objects.isNull(green)) {
                    //蓝绿发布时校验蓝绿设置
                    String bgMsg = BGUtils.checkBGSettings(envId);
                    if (StringUtils.isNotEmpty(bgMsg)) {
                        throw new Exception(
                                String.format(ResManager.loadKDString("执行发布绿集群失败：%s", "EnvironmentListPlugin_22", "bos-mc-formplugin"),
                                        bgMsg));
                    } else {
                        //发布绿集群
                        deployers.add(new EnvironmentDeployer(green, envDeployType));
                    }
                }
            }
        }
        return deployers;
    }

    /**
     * Counts the publish as successful only when every deployer report is empty. Otherwise the
     * empty reports are removed from the passed list itself and the rest are shown one per line.
     * An operation log entry naming the clusters is written in both cases.
     */
    static void showDeployMessage(IFormView view, List<String> envNumbers, List<String> deployMessages) {
        boolean success = true;
        for (String msg : deployMessages) {
            if (StringUtils.isNotEmpty(msg)) {
                success = false;
            }
        }
        if (success) {
            view.showSuccessNotification(String.format(
                    ResManager.loadKDString("集群[%s]发布成功。", "EnvironmentListPlugin_23", "bos-mc-formplugin"),
                    String.join(",", envNumbers)));
        } else {
            deployMessages.removeIf(StringUtils::isEmpty);
            view.showMessage(
                    ResManager.loadKDString("部分集群发布有提示，请关注。", "EnvironmentListPlugin_24", "bos-mc-formplugin"),
                    String.join("\n", deployMessages), MessageTypes.Default);
        }
        Tools.addLog("mc_environment_entity",
                ResManager.loadKDString("发布集群", "EnvironmentListPlugin_25", "bos-mc-formplugin"), String
                        .format(ResManager.loadKDString("集群[%s]发布成功", "EnvironmentListPlugin_78", "bos-mc-formplugin"),
                                String.join(",", envNumbers)));
    }

    /**
     * Opens the comparison list in a new tab, filtered to rows saved under the file key, with the
     * ids, deploy type and this page's id passed as custom params.
     */
    private void showCompareForm(String file, List<Long> ids, McDeploySender.McDeployType deployType) {
        ListShowParameter fsp = new ListShowParameter();
        fsp.setBillFormId("mc_conf_compare");
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setCaption(ResManager.loadKDString("发布对比", "EnvironmentListPlugin_26", "bos-mc-formplugin"));
        fsp.setCustomParam("file", file);
        fsp.setCustomParam("pageId", this.getView().getPageId());
        fsp.setCustomParam("ids", ids);
        fsp.setCustomParam("deployType", deployType);
        fsp.setCloseCallBack(new CloseCallBack(this, "deploy2zk"));
        ListFilterParameter lfp = new ListFilterParameter();
        lfp.setFilter(new QFilter("file", "=", file));
        fsp.setListFilterParameter(lfp);
        this.getView().showForm(fsp);
    }

    /**
     * A double-click shows the live upgrade log when the cluster has upgrade data in the RUNNING
     * state; for a blue-green cluster, its green partner is checked instead. Otherwise nothing
     * happens.
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent e) {
        Long envId = (Long) e.getCurrentListSelectedRow().getPrimaryKeyValue();
        if (envId == null) {
            return;
        }
        //如果是蓝绿集群，看绿集群是否在升级中
        if (BGUtils.isBGDeploy(envId)) {
            long greenEnvId = BGUtils.isExistGreenCluster(envId);
            if (greenEnvId != 0) {
                envId = greenEnvId;
            }
        }
        String result = UpgradeUtil.getUpgradeData(envId);
        if (StringUtil.isEmpty(result)) {
            return;
        }
        showUpgradeProcess(result);
    }

    /**
     * Handles only the CCB_REFRESH callback from the upgrade forms. A returned map with success
     * false shows its msg, or a generic upgrade-failure text when msg is missing or blank. The
     * list is reloaded whatever was returned, so beforePackageData recalculates the upgrading
     * state.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        if (StringUtils.isNotEmpty(actionId) && actionId.equals(CCB_REFRESH)) {
            Object returnData = e.getReturnData();
            if (returnData instanceof Map) {
                Map<String, Object> result = (Map<String, Object>) returnData;
                boolean isSuccess = (boolean) result.get("success");
                if (!isSuccess) {
                    String msg = Objects.toString(result.get("msg"), "");
                    if (StringUtils.isBlank(msg)) {
                        msg = ResManager
                                .loadKDString("升级异常，详情请查看日志。", "EnvironmentListPlugin_27", "bos-mc-formplugin");
                    }
                    this.getView().showErrorNotification(msg);
                }
            }
            BillList list = this.getControl(BILL_LIST);
            list.refresh();
        }
    }

    /**
     * Runs only when the user pressed Yes. The switch handles fixed ids. The prefix checks after
     * it handle ids that carry a payload: upgrade-unlock-determine plus an update id,
     * execBGClusterToggle plus a cluster id, and prod_upgrade plus the encoded upgrade request.
     * None of the fixed ids starts with those prefixes, so only one branch acts per callback.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent ex) {
        if (!ex.getResult().equals(MessageBoxResult.Yes)) {
            return;
        }
        String callBackId = ex.getCallBackId();
        switch (callBackId) {
            case "deploy2zk":
            case "deploy2nacos":
                // Reads the selection again at confirm time and deploys with confirmed set to
                // true, so clusters that cannot compare no longer block the publish.
                BillList bill = this.getControl(BILL_LIST);
                ListSelectedRowCollection list = bill.getSelectedRows();
                List<Long> envIds = list.stream().map(r -> (Long) r.getPrimaryKeyValue()).collect(Collectors.toList());
                try {
                    McDeploySender.McDeployType deployType = "deploy2nacos".equals(callBackId) ? McDeploySender.McDeployType.NACOS : null;
                    deploy(envIds, deployType, true);
                } catch (Exception e) {
                    LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                    this.getView()
                            .showErrorNotification(String.format(
                                    ResManager.loadKDString("执行发布失败：%s。", "EnvironmentListPlugin_13", "bos-mc-formplugin"),
                                    e.getMessage()));
                }
                break;
            case BTN_DEL:
                deleteCluster();
                break;
            default:
                break;
        }
        if (callBackId.startsWith("upgrade-unlock-determine")) {
            unlock(callBackId);
        } else if (callBackId.startsWith("execBGClusterToggle")) {
            execBGClusterToggle(callBackId);
        } else if (callBackId.startsWith("prod_upgrade")) {
            upgrade(callBackId);
        }
    }

    /**
     * Ignored when the list is open as a lookup. A tenantcount link opens the tenant list for the
     * focused row in place of the default action. A number link is cancelled with a tip for normal
     * users without cluster view permission, and proceeds for everyone else.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        if (isLookUp()) {
            return;
        }
        String filedName = args.getHyperLinkClickEvent().getFieldName();
        if (filedName.equals("tenantcount")) {
            args.setCancel(true);
            // Uses the focused row rather than the selection, so the tenants shown belong to the
            // row whose link was clicked.
            Long envId = (Long) ((BillList) getControl("billlistap")).getFocusRowPkId();
            if (envId == null) {
                return;
            }
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setBillFormId("mc_tenants");
            showParameter.setCustomParam("envId", String.valueOf(envId));
            getView().showForm(showParameter);
        } else if ("number".equals(filedName)) {
            if (UserUtils.isNormalUser() && !PermissionServiceHelper.clusterView()) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager
                        .loadKDString("当前用户无集群查看权，请联系管理员进行授权操作。", "EnvironmentListPlugin_28", "bos-mc-formplugin"));
            }
        }
    }

    /**
     * Checks operations before they run; a failed check calls setCancel so the operation stops
     * there. Most checks require exactly one selected row. donothing carries the delete flow: it
     * only checks here, and the deletion waits for the confirm raised in afterDoOperation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate op = (FormOperate) e.getSource();
        String operateKey = op.getOperateKey();
        switch (operateKey) {
            case "copy":
                beforeCopy(op, e);
                break;
            case "bgclustertoggle":
                // Only the selection count is checked here; the blue-green checks for switching
                // run later in bgClusterToggle.
                ListSelectedRowCollection selectedRows = getSelectedRowList();
                if (!isChoseListItem(selectedRows,
                        ResManager.loadKDString("请选择需要切换的集群。", "EnvironmentListPlugin_29", "bos-mc-formplugin"),
                        ResManager.loadKDString("不支持多个集群同时切换。", "EnvironmentListPlugin_30", "bos-mc-formplugin"))) {
                    e.setCancel(true);
                }
                break;
            case "upgrade":
            case "bgdeploy":
            case "bizupgrade":
            case "grayupgrade":
                beforeDoUpgrade(operateKey, e);
                break;
            case "donothing":
                selectedRows = getSelectedRowList();
                if (!isChoseListItem(selectedRows,
                        ResManager.loadKDString("请选择要删除的集群。", "EnvironmentListPlugin_31", "bos-mc-formplugin"),
                        ResManager.loadKDString("不支持删除多个集群。", "EnvironmentListPlugin_32", "bos-mc-formplugin"))) {
                    e.setCancel(true);
                    return;
                }
                boolean hasDelPerm = PermissionServiceHelper.clusterDelete();
                if (!hasDelPerm) {
                    this.getView().showErrorNotification(ResManager
                            .loadKDString("当前用户无该集群的删除权限。", "EnvironmentListPlugin_33", "bos-mc-formplugin"));
                    e.setCancel(true);
                }
                break;
            case BTN_MSG_BROADCAST:
                selectedRows = getSelectedRowList();
                if (!isChoseListItem(selectedRows,
                        ResManager.loadKDString("请选择需要广播的集群。", "EnvironmentListPlugin_34", "bos-mc-formplugin"),
                        ResManager.loadKDString("不支持多个集群同时广播。", "EnvironmentListPlugin_35", "bos-mc-formplugin"))) {
                    e.setCancel(true);
                    return;
                }
                boolean hasBroadCastPerm = PermissionServiceHelper.clusterBroadcast();
                if (!hasBroadCastPerm) {
                    this.getView().showErrorNotification(ResManager
                            .loadKDString("当前用户无该集群的消息广播权限。", "EnvironmentListPlugin_21", "bos-mc-formplugin"));
                    e.setCancel(true);
                }
                break;
            case "versions_history":
                selectedRows = getSelectedRowList();
                if (!isChoseListItem(selectedRows,
                        ResManager.loadKDString("请选择需要查看版本记录的集群。", "EnvironmentListPlugin_37", "bos-mc-formplugin"),
                        ResManager.loadKDString("不支持同时查看多个集群版本。", "EnvironmentListPlugin_38", "bos-mc-formplugin"))) {
                    e.setCancel(true);
                }
                break;
            case "export_versions":
                beforeExportVersions(e);
                break;
            case "pre_upgrade":
                beforePreUpgrade(e);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the follow-up UI for operations that passed beforeDoOperation. The upgrade keys all
     * lead to showGrayUpgradeForm or showUpgradeDetermine, and either may first ask for production
     * confirmation. donothing raises the delete confirm, whose callback id BTN_DEL leads to
     * deleteCluster.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        ListSelectedRowCollection list;
        switch (operateKey) {
            case "bgdeploy":
                list = getSelectedRowList();
                if (list != null && list.size() == 1) {
                    showUpgradeDetermine(UpgradeModel.META,UpgradeType.BLUE_GREEN);
                }
                break;
            case "bgclustertoggle":
                bgClusterToggle();
                break;
            case "upgrade":
                showUpgradeDetermine();
                break;
            case "grayupgrade":
                showGrayUpgradeForm();
                break;
            case "bizupgrade":
                showUpgradeDetermine(UpgradeModel.PRE_INS_DATA, UpgradeType.BUSINESS_DATA);
                break;
            case "donothing":
                this.getView().showConfirm(ResManager.loadKDString("确定要删除该集群吗？", "EnvironmentListPlugin_41", "bos-mc-formplugin"),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener(BTN_DEL, this));
                break;
            case BTN_MSG_BROADCAST:
                list = getSelectedRowList();
                if (list != null && list.size() == 1) {
                    showMessageBroadCastPage((Long) list.get(0).getPrimaryKeyValue());
                }
                break;
            case "versions_history":
                showVersionRecord();
                break;
            case "export_versions":
                exportVersions();
                break;
            case "upload":
                showPatchUpload();
                break;
            case "pre_upgrade":
                preUpgrade(getSelectedRowList());
                break;
            case "pre_upgrade_record":
                preUpgradeRecord(getSelectedRowList());
                break;
            default:
                break;
        }
    }

    /**
     * When the bill is opened as a copy (custom param iscopy is true), the source primary key is
     * kept as originalPkId. This is the path beforeCopy leaves open for a blue-green cluster that
     * has no green partner yet. Guests always get the bill in view status.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        Map<String, Object> customParams = e.getParameter().getCustomParams();
        //复制绿集群
        if (Objects.nonNull(customParams.get("iscopy"))) {
            boolean isCopy = (boolean) customParams.get("iscopy");
            if (isCopy) {
                long originalPkId = (long) e.getParameter().getPkId();
                e.getParameter().setCustomParam("originalPkId", originalPkId);
            }
        }
        if (UserUtils.isGuestUser()) {
            e.getParameter().setBillStatus(BillOperationStatus.VIEW);
            e.getParameter().setStatus(OperationStatus.VIEW);
        }
    }

    /**
     * Hides the blue-green buttons when the system parameter turns blue-green deployment off or
     * the user is a guest. It is called at the end of afterBindData, so it overrides visibility
     * set earlier.
     */
    private void setBGButtonVisible() {
        if (!SystemParam.isBgDeployEnable() || UserUtils.isGuestUser()) {
            this.getView().setVisible(Boolean.FALSE, "editgreencluster", "bgclustertoggle", "bgdeploy", "bizupgrade");
        }
    }

    /**
     * 返回选中集群及其绿集群的id拼接字符串
     */
    private String getSelectedItemPkStr(ListSelectedRowCollection list) {
        // Example: selecting cluster 5, whose green partner is 9, and cluster 7, which has none,
        // gives "5,9,7". A green id of 0 is skipped.
        List<String> envIds = new ArrayList<>(list.size());
        for (ListSelectedRow row : list) {
            String envId = String.valueOf(row.getPrimaryKeyValue());
            if (StringUtils.isNotBlank(envId)) {
                envIds.add(envId);
            }
            long greenClusterId = BGUtils.isExistGreenCluster(Long.valueOf(envId));
            if (greenClusterId != 0) {
                envIds.add(String.valueOf(greenClusterId));
            }
        }
        return String.join(",", envIds);
    }

    /**
     * Returns true only when exactly one row is selected. An empty selection shows emptyNotify and
     * more than one shows largeSizeNotify; both return false without throwing.
     */
    private boolean isChoseListItem(ListSelectedRowCollection list, String emptyNotify, String largeSizeNotify) {
        if (list.isEmpty()) {
            this.getView().showTipNotification(emptyNotify);
            return false;
        } else if (list.size() > 1) {
            this.getView().showTipNotification(largeSizeNotify);
            return false;
        }
        return true;
    }

    /**
     * Soft-deletes the first selected cluster and returns its name from before the rename. Checks
     * run in order: the record must exist, it must not be upgrading, and it must hold no usable
     * tenants. Each failure throws with a message that deleteCluster shows. The row is kept but
     * disabled, and the timestamp is appended to name and number, so the stored values no longer
     * match the former ones.
     */
    private String deleteEnvironment() {
        BillList bill = this.getControl(BILL_LIST);
        ListSelectedRowCollection list = bill.getSelectedRows();
        Object pk = list.get(0).getPrimaryKeyValue();
        Long envId = Long.valueOf(String.valueOf(pk));
        DynamicObject env = BusinessDataServiceHelper.loadSingle(envId, "mc_environment_entity");
        if (Objects.isNull(env)) {
            throw new IllegalArgumentException(ResManager
                    .loadKDString("当前集群数据不存在。", "EnvironmentListPlugin_43", "bos-mc-formplugin"));
        }
        if (UpgradeUtil.isUpdating(envId)) {
            throw new UpdateException(ResManager
                    .loadKDString("当前集群正在升级中，无法删除。", "EnvironmentListPlugin_44", "bos-mc-formplugin"));
        }
        if (EnvironmentService.containsTenant(envId)) {
            throw new IllegalArgumentException(ResManager
                    .loadKDString("当前集群下存在可使用租户，请删除租户后再删除集群。", "EnvironmentListPlugin_45", "bos-mc-formplugin"));
        }
        env.set("enable", "0");
        // The timestamp has its colons removed and is appended to both name and number. Name is
        // capped at 100 characters and number at 60.
        String timeStamp = DateUtils.getTime().replace(":", "");
        int nameMaxLength = 100;
        int numbMaxLength = 60;
        String envName = env.getString("name");
        env.set("name", append(env.getString("name"), nameMaxLength, timeStamp));
        env.set("number", append(env.getString("number"), numbMaxLength, timeStamp));
        // Buffers a delete audit entry covering the monitored fields before the record is saved.
        MCAduitLog.customOpBuffer(new Log() {
            @Override
            public AuditLogInfo customAuditLogInfo(AuditLogInfo auditLogInfo) {
                auditLogInfo.setOpname(OpenrateTypeEnum.DEL.getCode());
                auditLogInfo.setModifycontent(ResManager.loadKDString("删除", "EnvironmentListPlugin_75", "bos-mc-formplugin"));
                return auditLogInfo;
            }
        }, new DynamicObject[]{env}, true, monitorFields);
        SaveServiceHelper.save(new DynamicObject[]{env});
        List<Long> ids = new ArrayList<>();
        ids.add(envId);
        // Runs after the save, so cluster permissions for this id are removed once the disabled
        // record is stored.
        PermissionService.cleanClusterPerm(ids);
        return envName;
    }

    /**
     * Appends appendStr and keeps the result within maxLength by cutting the end of origin.
     * Example with maxLength 60 and a 15-character suffix: a 40-character origin is below 45 and
     * becomes 55 characters. A 50-character origin gives diff 10 and keeps its first 50 - (15 -
     * 10) = 45 characters, for 60 in total. An origin longer than maxLength gives a negative diff
     * and is cut the same way, to 45.
     */
    private String append(String origin, int maxLength, String appendStr) {
        if (origin.length() < maxLength - appendStr.length()) {
            return origin + appendStr;
        }
        int diff = maxLength - origin.length();
        return origin.substring(0, origin.length() - (appendStr.length() - diff)) + appendStr;
    }

    /**
     * Forced upgrade termination, run after the user confirms. The cluster id comes from the page
     * cache entry written by unlock(long, String), and the update id from the end of the callback
     * id. The cloud-platform unlock, the restart marker release and endUpdate share one try block,
     * so a failure is logged and recorded without stopping the later steps. Those steps are the
     * shutdown helper and the forced release of the upgrade lock. The success message is therefore
     * shown even when the first part failed.
     */
    private void unlockCluster(String callBackId) {
        String envId = this.getPageCache().get("upgrade-unlock-cache");
        try {
            long clusterId = Long.parseLong(envId);
            Environment env = EnvironmentService.getEnvironment(clusterId);
            // Only clusters with isusekdcloud have platform operations to unlock; other clusters
            // skip this step.
            if (env != null && env.getIsusekdcloud()) {
                HashMap<String, KdCloudOperationInfo> operations = KdCloudOperationService.getKdCloudOperationService().loadKdCloudOperationsInfo(env);
                KdCloudOperationService.getKdCloudOperationService().unlockCluster(operations, null);
                LOGGER.info(ResManager.loadKDString("解除金蝶云平台的应用锁定成功", "EnvironmentListPlugin_46", "bos-mc-formplugin"));
            }
            Marker marker = Markers.restartMarker(clusterId);
            marker.forceRelease();
            UpgradeStateSender sender = new UpgradeStateSender(clusterId);
            sender.endUpdate();
        } catch (Exception e) {
            LOGGER.info(ResManager.loadKDString("尝试解除金蝶云平台的应用锁定失败。", "EnvironmentListPlugin_47", "bos-mc-formplugin"));
            Tools.addLog("mc_environment_entity",
                    ResManager.loadKDString("升级终止", "EnvironmentListPlugin_18", "bos-mc-formplugin"),
                    ResManager.loadKDString("尝试解除金蝶云平台的应用锁定失败。", "EnvironmentListPlugin_47", "bos-mc-formplugin"));
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        // Example: the callback id upgrade-unlock-determine123 leaves 123 for the shutdown helper.
        // A bare prefix leaves an empty string, and a value of 0 also skips the helper.
        String upgradeId = callBackId.replace("upgrade-unlock-determine", "");
        if (StringUtils.isNotBlank(upgradeId) && !StringUtils.equals(upgradeId, "0")) {
            // 执行升级终止
            UpgradeShutdownFactory.getHelper().execute(ObjectUtil.parseLong(upgradeId));
        }
        // Uses the same key that unlock(long, String) probes with tryLock.
        DLock.forceUnlock("bos/mc/upgrade-lock-" + envId);
        LOGGER.info(ResManager.loadKDString("释放环境升级分布式锁成功", "EnvironmentListPlugin_48", "bos-mc-formplugin"));
        LOGGER.info(ResManager.loadKDString("升级终止成功。", "EnvironmentListPlugin_49", "bos-mc-formplugin"));
        this.getView().showSuccessNotification(ResManager.loadKDString("升级终止成功。", "EnvironmentListPlugin_49", "bos-mc-formplugin"));
        Tools.addLog("mc_environment_entity",
                ResManager.loadKDString("升级终止", "EnvironmentListPlugin_18", "bos-mc-formplugin"),
                ResManager.loadKDString("升级终止成功。", "EnvironmentListPlugin_49", "bos-mc-formplugin"));
    }

    /**
     * Opens the broadcast history list, passing the comma-separated cluster ids from
     * getSelectedItemPkStr as envIds.
     */
    private void showBroadcastHistoryList(String envIds) {
        ListShowParameter lsp = new ListShowParameter();
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        lsp.setBillFormId("broadcast_history");
        lsp.setCustomParam("envIds", envIds);
        this.getView().showForm(lsp);
    }

    /**
     * Opens the broadcast form as a modal for a single cluster id.
     */
    private void showMessageBroadCastPage(Long envId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("message_broadcast");
        showParameter.setCustomParam("envId", envId);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the version records dialog for the tenants of the one selected cluster. Any other
     * selection size returns silently, since beforeDoOperation already reported it.
     */
    private void showVersionRecord() {
        ListSelectedRowCollection list = getSelectedRowList();
        if (list == null || list.size() != 1) {
            return;
        }
        long clusterId = ObjectUtil.parseLong(list.get(0).getPrimaryKeyValue());
        List<Long> tenantIds = TenantService.getTenantIds(clusterId);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("tenantIds", tenantIds);
        parameter.setCaption(ResManager.loadKDString("版本记录", "EnvironmentListPlugin_79", "bos-mc-formplugin"));
        parameter.setFormId("mc_version_records");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }

    /**
     * Path for the plain upgrade button, passing UpgradeModel.ALL and UpgradeType.GENERAL.
     */
    private void showUpgradeDetermine() {
        showUpgradeDetermine(UpgradeModel.ALL,UpgradeType.GENERAL);
    }

    /**
     * Opens the upgrade form for the cluster, or refuses when getEnableDcInfo returns no enabled
     * datacenters. dcIds is joined into one comma-separated allDcIds string, and dcVersions is
     * passed on as JSON. Closing the form triggers CCB_REFRESH, so the list picks up the new
     * upgrade state.
     */
    private void showNewUpgradeWindow(long envId, UpgradeModel upgradeModel, UpgradeType upgradeType) {
        JSONObject dcInfo = EnvironmentService.getEnableDcInfo(envId);
        if (dcInfo.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("该集群无启用的数据中心。", "EnvironmentListPlugin_80", "bos-mc-formplugin"));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mc_upgrade");
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("envId", envId);
        parameter.setCustomParam("upgradeMode", upgradeModel);
        parameter.setCustomParam("upgradeType", upgradeType.getCode());
        Set<String> dcIds = dcInfo.getObject("dcIds",new TypeReference<Set<String>>(){});
        parameter.setCustomParam("allDcIds", String.join(",", dcIds));
        parameter.setCustomParam("dcVersions", dcInfo.getJSONObject("dcVersions"));
        parameter.setCloseCallBack(new CloseCallBack(this, CCB_REFRESH));
        this.getView().showForm(parameter);
    }

    /**
     * Opens the optional-version upgrade dialog for one cluster. Fetching available versions may
     * throw KDException; that is ignored and leaves allVersion null. The dialog opens only when
     * versions exist or PatchXmlUtil reports a separate patch. isusekdcloud is read from the
     * stored record and passed along.
     */
    private void showUpgradeDatacenter(){
        ListSelectedRowCollection list = getSelectedRowList();
        if (list == null || list.size() != 1) {
            return;
        }
        Long envId = (Long) list.get(0).getPrimaryKeyValue();
        if (envId != null && envId > 0) {
            List<JSONObject> allVersion = null;
            boolean existsSepPatch = PatchXmlUtil.existsSepPatch();
            try {
                allVersion = UpgradeUtil.getUpgradeAllVersion(envId);
            } catch (KDException kdException) {
                // ignore 获取不到没关系，可以手动补丁升级
            }
            if ((allVersion == null || allVersion.isEmpty()) && !existsSepPatch) {
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("无可用升级包。", "EnvironmentListPlugin_50", "bos-mc-formplugin"));
                return;
            }
            //是否启用金蝶云平台
            DynamicObject d = BusinessDataServiceHelper.loadSingle("mc_environment_entity", "isusekdcloud", new QFilter[] { new QFilter("id", "=", envId) });
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setFormId("mc_upgrade_optional");
            showParameter.setCustomParam("envId", envId);
            showParameter.setCustomParam("versions", allVersion);
            showParameter.setCustomParam("isUseKdCloud",d.getBoolean("isusekdcloud"));
            showParameter.setCustomParam("existsSepPatch", existsSepPatch);
            showParameter.setCustomParam("upgradeType", UpgradeType.GENERAL);
            showParameter.setCloseCallBack(new CloseCallBack(this, CCB_REFRESH));
            this.getView().showForm(showParameter);
        } else {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("无法获取此环境ID。", "EnvironmentListPlugin_20", "bos-mc-formplugin"));
        }
    }

    /**
     * Gray upgrade entry. A production cluster gets the confirm box first; its prod_upgrade
     * callback later reaches UpgradeUtil.showGrayUpgrade through upgrade(String), because the
     * encoded type is GRAY.
     */
    private void showGrayUpgradeForm() {
        ListSelectedRowCollection list = getSelectedRowList();
        if (list != null && list.size() == 1) {
            Long envId = (Long) list.get(0).getPrimaryKeyValue();
            if (envId != null && envId > 0) {
                boolean isProductEnv = isProductEnv(envId, UpgradeModel.ALL,UpgradeType.GRAY);
                if (isProductEnv) {
                    return;
                }
                UpgradeUtil.showGrayUpgrade(this, envId);
            } else {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("无法获取此环境ID。", "EnvironmentListPlugin_20", "bos-mc-formplugin"));
            }
        }
    }

    /**
     * Shared entry for the general, blue-green and business-data upgrades. A production cluster is
     * diverted to a confirm box and resumes in upgrade(String) after Yes; any other cluster goes
     * straight to upgrade(Long, ...). A null or non-positive id shows an error instead.
     */
    private void showUpgradeDetermine(UpgradeModel upgradeModel, UpgradeType upgradeType) {
        ListSelectedRowCollection list = getSelectedRowList();
        if (list != null && list.size() == 1) {
            Long envId = (Long) list.get(0).getPrimaryKeyValue();
            if (envId != null && envId > 0) {
                boolean isProductEnv = isProductEnv(envId, upgradeModel, upgradeType);
                if (isProductEnv) {
                    return;
                }
                upgrade(envId, upgradeModel,upgradeType);
            } else {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("无法获取此环境ID。", "EnvironmentListPlugin_20", "bos-mc-formplugin"));
            }
        }
    }

    /**
     * Opens upgrade history in a new tab, with params that depend on how many rows are selected.
     * Several rows pass all their ids as clusterIds. One blue-green row passes its own id and its
     * green id, which is 0 when no green cluster is set. One plain row passes id, name, number and
     * service URL loaded from cache. With nothing selected the form opens with no filter params.
     */
    private void showUpgradeHistory(ListSelectedRowCollection list) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId("mc_upgrade_history");
        int size = list.size();
        if (size > 1) {
            List<Long> clusterIds = list.stream().map(x -> (Long) x.getPrimaryKeyValue()).collect(Collectors.toList());
            parameter.setCustomParam("clusterIds", clusterIds);
        } else if (size == 1) {
            Long envId = (Long) list.get(0).getPrimaryKeyValue();
            if (BGUtils.isBGDeploy(envId)) {
                //获取绿集群id
                long greenEnvId = BGUtils.isExistGreenCluster(envId);
                List<Long> clusterIds = Lists.newArrayList(envId, greenEnvId);
                parameter.setCustomParam("clusterIds", clusterIds);
            } else {
                String selectProperties = String.join(",", "id", "name", "number", "serviceurl");
                DynamicObject cluster = BusinessDataServiceHelper.loadSingleFromCache(envId, "mc_environment_entity", selectProperties);
                if (cluster != null) {
                    parameter.setCustomParam("clusterId", cluster.getLong("id"));
                    parameter.setCustomParam("cluster_name", cluster.getString("name"));
                    parameter.setCustomParam("cluster_number", cluster.getString("number"));
                    parameter.setCustomParam("service_url", cluster.getString("serviceurl"));
                }
            }
        }
        this.getView().showForm(parameter);
    }

    /**
     * Opens an existing cluster record for editing and carries the id of a related cluster as
     * originalPkId. beforeCopy uses this to open a green cluster together with its blue cluster's
     * id.
     */
    private void showEnvironmentForm(Long clusterId, long origrialPkId) {
        BaseShowParameter bsp = new BaseShowParameter();
        bsp.setPkId(clusterId);
        bsp.setFormId("mc_environment_entity");
        bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        bsp.setStatus(OperationStatus.EDIT);
        bsp.setBillStatus(BillOperationStatus.EDIT);
        bsp.setCustomParam("originalPkId", origrialPkId);
        this.getView().showForm(bsp);
    }

    /**
     * Opens the pre-upgrade form for one cluster with all its enabled datacenters. The page id is
     * cached under a tag tied to the main view, not to the cluster, so every open from this main
     * view reuses one page id. The first open generates a UUID without hyphens.
     */
    private void preUpgrade(ListSelectedRowCollection list) {
        if (list == null || list.size() != 1) {
            return;
        }
        Long clusterId = (Long) list.get(0).getPrimaryKeyValue();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mc_upgrade_pre");
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("envId", clusterId);
        parameter.setCustomParam("upgradeMode", UpgradeModel.ALL);
        parameter.setCustomParam("upgradeType",UpgradeType.GENERAL.getCode());
        String cacheTag = "mc_pre_upgrade_" + this.getView().getMainView().getPageId();
        String pageId = this.getPageCache().get(cacheTag);
        if (StringUtils.isBlank(pageId)) {
            pageId = UUID.randomUUID().toString().replace("-", "");
            this.getPageCache().put(cacheTag, pageId);
        }
        parameter.setPageId(pageId);
        JSONObject dcInfo = EnvironmentService.getEnableDcInfo(clusterId);
        Set<String> dcIds = dcInfo.getObject("dcIds",new TypeReference<Set<String>>(){});
        parameter.setCustomParam("allDcIds", String.join(",", dcIds));
        parameter.setCustomParam("dcVersions", dcInfo.getJSONObject("dcVersions"));
        this.getView().showForm(parameter);
    }

    /**
     * Opens pre-upgrade records filtered to the selected clusters; with no selection the filter is
     * left out and all records show. The page id is cached per main view, as in preUpgrade, under
     * a tag of its own.
     */
    private void preUpgradeRecord(ListSelectedRowCollection list) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("mc_pre_record");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        List<Long> clusterIds = new ArrayList<>();
        if (!list.isEmpty()) {
            list.forEach(x -> clusterIds.add((Long) x.getPrimaryKeyValue()));
            parameter.getListFilterParameter().getQFilters().add(new QFilter("cluster", "in", clusterIds));
        }
        String cacheTag = "pre_upgrade_record_" + this.getView().getMainView().getPageId();
        String pageId = this.getPageCache().get(cacheTag);
        if (StringUtils.isBlank(pageId)) {
            pageId = UUID.randomUUID().toString().replace("-", "");
            this.getPageCache().put(cacheTag, pageId);
        }
        parameter.setPageId(pageId);
        this.getView().showForm(parameter);
    }

    /**
     * 获取选中的行
     */
    private ListSelectedRowCollection getSelectedRowList() {
        BillList bill = this.getControl(BILL_LIST);
        return bill.getSelectedRows();
    }

    /**
     * 批量获取租户数量
     */
    private Map<Long, Integer> getTenantCount4Env(DynamicObjectCollection coll) {
        // Counts tenants per cluster with one query covering all rows on the page; each result row
        // is one tenant. Normal users count only the tenants they have permission for. Example:
        // result rows with clusters 10, 10 and 12 give {10=2, 12=1}. A cluster with no rows is
        // absent from the map, and beforePackageData shows it as 0.
        Map<Long, Integer> clusterMap = new HashMap<>();
        List<Object> envIds = coll.stream().map(c -> c.get("id")).collect(Collectors.toList());
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("cluster", "in", envIds));
        if (UserUtils.isNormalUser()) {
            List<Long> tenantIds = PermissionServiceHelper.getTenantPerm();
            filters.add(new QFilter("id", "in", tenantIds));
        }
        DynamicObjectCollection res = QueryServiceHelper.query("mc_tenants", "cluster",
                filters.toArray(new QFilter[0]));
        for (DynamicObject data : res) {
            long id = data.getLong("cluster");
            if (Objects.isNull(clusterMap.get(id))) {
                clusterMap.put(id, 0);
            }
            clusterMap.put(id, clusterMap.get(id) + 1);
        }
        return clusterMap;
    }

    /**
     * 当前列表是否处于查找操作，即双击链接的查找操作
     */
    private boolean isLookUp() {
        // Casts the show parameter to ListShowParameter, so this list must have been opened with
        // one.
        return ((ListShowParameter) getView().getFormShowParameter()).isLookUp();
    }

    /**
     * 判断当前操作是否在生产环境下
     */
    private boolean isProductEnv(Long envId, UpgradeModel upgradeModel, UpgradeType upgradeType) {
        // For a cluster of type PRODUCT, shows a Yes/No confirm and returns true; the caller must
        // then stop, and the upgrade resumes only from confirmCallBack. The callback id packs the
        // request as prod_upgrade-envId-modelJSON-typeJSON. upgrade(String) splits it on hyphens,
        // so this encoding and that split must change together.
        String envType = EnvironmentService.getEnvType(envId);
        if (StringUtils.equals(envType, EnvironmentEntity.EnvType.PRODUCT.getValue())) {
            String callBackId = String.format("%s-%s-%s-%s","prod_upgrade",envId, JSON.toJSONString(upgradeModel), JSON.toJSONString(upgradeType));
            ConfirmCallBackListener listener = new ConfirmCallBackListener(callBackId, this);
            this.getView().showConfirm(
                    ResManager.loadKDString("当前环境为生产环境，是否确认升级？", "EnvironmentListPlugin_51", "bos-mc-formplugin"),
                    MessageBoxOptions.YesNo, listener);
            return true;
        }
        return false;
    }

    /**
     * 清除缓存的数据
     */
    private void clearDataEntityCache() {
        // Called before publishing, so the deployers load fresh copies of the cluster, redis,
        // common config, zookeeper and upgrade first-record entities.
        PermCacheMrg.clearDataEntityCache("mc_environment_entity");
        PermCacheMrg.clearDataEntityCache("mc_redis_entity");
        PermCacheMrg.clearDataEntityCache("common_conf_entity");
        PermCacheMrg.clearDataEntityCache("mc_zookeeper_entity");
        PermCacheMrg.clearDataEntityCache("mc_upgrade_first_record");
    }

    /**
     * 在集群复制之前做校验
     */
    private void beforeCopy(FormOperate op, BeforeDoOperationEventArgs e) {
        // Copy is limited to blue-green clusters. If a green cluster already exists, the copy is
        // cancelled and that green cluster opens for editing with this cluster's id as
        // originalPkId. Otherwise the copy goes ahead.
        Long clusterId = (Long) op.getListFocusRow().getPrimaryKeyValue();
        boolean isBGDeploy = BGUtils.isBGDeploy(clusterId);
        if (!isBGDeploy) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("集群未启用蓝绿集群，不可进行此操作。", "EnvironmentListPlugin_52", "bos-mc-formplugin"));
            e.setCancel(true);
            return;
        }
        long greenClusterId = BGUtils.isExistGreenCluster(clusterId);
        if (greenClusterId != 0L) {
            e.setCancel(true);
            showEnvironmentForm(greenClusterId, clusterId);
        }
    }

    /**
     * 升级之前校验
     */
    private void beforeDoUpgrade(String operateKey, BeforeDoOperationEventArgs e) {
        // Checks in order: exactly one row, the upgrade permission, and complete cloud-platform
        // operation info. Blue-green clusters then refuse upgrade and grayupgrade, refuse a second
        // blue-green run, require valid datacenter B settings and require a green cluster. Other
        // clusters refuse bgdeploy, refuse grayupgrade without gray config, and refuse any upgrade
        // while one is running. bizupgrade is allowed on both kinds, subject to these checks.
        ListSelectedRowCollection selectedRows = getSelectedRowList();
        if (!isChoseListItem(selectedRows,
                ResManager.loadKDString("请选择需要升级的集群。", "EnvironmentListPlugin_53", "bos-mc-formplugin"),
                ResManager.loadKDString("不支持多个集群同时升级。", "EnvironmentListPlugin_54", "bos-mc-formplugin"))) {
            e.setCancel(true);
            return;
        }
        boolean hasUpgradePerm = PermissionServiceHelper.clusterUpdate();
        if (!hasUpgradePerm) {
            this.getView().showErrorNotification(ResManager
                    .loadKDString("当前用户无该集群的升级权限。", "EnvironmentListPlugin_3", "bos-mc-formplugin"));
            e.setCancel(true);
            return;
        }
        long clusterId = (Long) selectedRows.get(0).getPrimaryKeyValue();
        // 校验金蝶云平台信息是否完善
        boolean isRight = EnvironmentService.checkKdCloudOperationsInfo(clusterId);
        if (!isRight) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("所选集群启用了金蝶云苍穹容器服务，请先完善相关的金蝶云平台信息再进行升级。", "EnvironmentListPlugin_14",
                            "bos-mc-formplugin"));
            e.setCancel(true);
            return;
        }
        boolean isBgDeploy = BGUtils.isBGDeploy(clusterId);
        if (isBgDeploy) {
            //升级方式为普通或灰度升级，给出提示信息
            if (StringUtils.equals(operateKey, "upgrade") || StringUtils.equals(operateKey, "grayupgrade")) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("该集群已配置蓝绿升级方案，请通过蓝绿方案升级。", "EnvironmentListPlugin_16", "bos-mc-formplugin"));
                e.setCancel(true);
                return;
            }
            //蓝集群是否在升级中
            if (UpgradeUtil.isBGUpdating(clusterId)) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("当前集群正在进行蓝绿升级中，请双击集群查看升级进度。", "EnvironmentListPlugin_55", "bos-mc-formplugin"));
                e.setCancel(true);
                return;
            }
            //检查数据中心b是否满足升级需求
            String msg = BGUtils.checkDcBSettings(clusterId);
            if (StringUtils.isNotBlank(msg)) {
                this.getView().showTipNotification(msg);
                e.setCancel(true);
                return;
            }
            long envId = BGUtils.isExistGreenCluster(clusterId);
            if (envId == 0L) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("该集群未配置绿集群。", "EnvironmentListPlugin_56", "bos-mc-formplugin"));
                e.setCancel(true);
            }
        } else {
            //该集群未配置蓝绿信息
            if (StringUtils.equals(operateKey, "bgdeploy")) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("集群未配置蓝绿升级信息，无法启动蓝绿升级。", "EnvironmentListPlugin_57", "bos-mc-formplugin"));
                e.setCancel(true);
                return;
            }
            boolean isEnableGrayUpgrade = GrayAppUtils.enableGrayUpgrade(clusterId);
            if (!isEnableGrayUpgrade && StringUtils.equals(operateKey, "grayupgrade")) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("集群未配置灰度升级信息，无法启动灰度升级。", "EnvironmentListPlugin_58", "bos-mc-formplugin"));
                e.setCancel(true);
                return;
            }
            boolean isUpdating = UpgradeUtil.isUpdating(clusterId);
            if (isUpdating) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("环境正在升级中，无法操作，请升级结束后重试。", "EnvironmentListPlugin_59", "bos-mc-formplugin"));
                e.setCancel(true);
            }
        }
    }

    /**
     * Pre-upgrade needs exactly one row, the upgrade permission and at least one enabled
     * datacenter. Each failure shows its message and cancels the operation.
     */
    private void beforePreUpgrade(BeforeDoOperationEventArgs e) {
        ListSelectedRowCollection selectedRows = getSelectedRowList();
        if (!isChoseListItem(selectedRows,
                ResManager.loadKDString("请选择需要升级预处理的集群。", "EnvironmentListPlugin_88", "bos-mc-formplugin"),
                ResManager.loadKDString("不支持多个集群同时进行升级预处理。", "EnvironmentListPlugin_89", "bos-mc-formplugin"))) {
            e.setCancel(true);
            return;
        }
        boolean hasUpgradePerm = PermissionServiceHelper.clusterUpdate();
        if (!hasUpgradePerm) {
            this.getView().showErrorNotification(ResManager
                    .loadKDString("当前用户无该集群的升级权限。", "EnvironmentListPlugin_3", "bos-mc-formplugin"));
            e.setCancel(true);
            return;
        }
        Long clusterId = (Long) selectedRows.get(0).getPrimaryKeyValue();
        List<Long> dcIds = DataCenterService.getEnableDCIDByClusterID(clusterId);
        if (dcIds.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("该集群无启用的数据中心。", "EnvironmentListPlugin_80", "bos-mc-formplugin"));
            e.setCancel(true);
        }
    }

    /**
     * 导出版本记录前校验
     */
    private void beforeExportVersions(BeforeDoOperationEventArgs e) {
        // Export needs exactly one row and complete enterprise info on every tenant of that
        // cluster. isTenantEnterpriseInfoCorrect shows any problems itself, so only the cancel
        // happens here.
        ListSelectedRowCollection selectedRows = getSelectedRowList();
        String noSelectedMsg = ResManager.loadKDString("请先选择需要导出版本记录的集群。", "EnvironmentListPlugin_39", "bos-mc-formplugin");
        String overageSelectedMsg = ResManager.loadKDString("不支持同时导出多个集群版本。", "EnvironmentListPlugin_40", "bos-mc-formplugin");
        if (!isChoseListItem(selectedRows, noSelectedMsg, overageSelectedMsg)) {
            e.setCancel(true);
            return;
        }
        Long clusterId = (Long) selectedRows.get(0).getPrimaryKeyValue();
        boolean isCorrect = isTenantEnterpriseInfoCorrect(clusterId);
        if (!isCorrect) {
            e.setCancel(true);
        }
    }

    /**
     * Clears the selection first. For a blue-green cluster with valid settings and no blue-green
     * upgrade running on its green partner, it then asks for confirmation. The confirm id is
     * execBGClusterToggle followed by the cluster id, which execBGClusterToggle strips off again.
     */
    private void bgClusterToggle() {
        ListSelectedRowCollection list = getSelectedRowList();
        if (list != null && list.size() == 1) {
            Long clusterId = (Long) list.get(0).getPrimaryKeyValue();
            //清除选中行
            BillList bill = this.getControl(BILL_LIST);
            bill.clearSelection();
            if (BGUtils.isBGDeploy(clusterId)) {
                //校验蓝绿集群设置的正确性
                String msg = BGUtils.checkBGSettings(clusterId);
                if (StringUtils.isNotEmpty(msg)) {
                    this.getView().showErrorNotification(msg);
                } else if (UpgradeUtil.isBGUpdating(BGUtils.isExistGreenCluster(clusterId))) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("环境正在执行蓝绿升级，不允许执行蓝绿切换。", "EnvironmentListPlugin_60", "bos-mc-formplugin"));
                } else {
                    // 校验通过，执行切换操作.
                    this.getView().showConfirm(
                            ResManager.loadKDString("确定要切换蓝绿集群吗？", "EnvironmentListPlugin_61", "bos-mc-formplugin"),
                            MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener("execBGClusterToggle" + clusterId, this));
                }
            } else {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("集群未配置蓝绿升级信息，无法进行蓝绿集群切换。", "EnvironmentListPlugin_62", "bos-mc-formplugin"));
            }
        }
    }

    /**
     * 导出版本记录
     */
    private void exportVersions() {
        // Builds a JSON version record for one cluster and offers it for download. The query
        // returns one row per tenant, with the cluster name in the request's language; cluster
        // fields come from the rows, each row adds a tenant and its id, and those tenants' current
        // versions are then attached. The inner finally closes the data set and the outer finally
        // hides the loading mask, including on early returns. Any exception is logged and shown as
        // a generic export failure.
        try {
            this.getView().showLoading(new LocaleString(
                    ResManager.loadKDString("正在导出版本记录， 请稍等...", "EnvironmentListPlugin_63", "bos-mc-formplugin")));
            ListSelectedRowCollection list = getSelectedRowList();
            if (list == null || list.size() != 1) {
                return;
            }
            long clusterId = ObjectUtil.parseLong(list.get(0).getPrimaryKeyValue());
            // A key parsed to 0 ends the export without a message; the outer finally still hides
            // the loading mask.
            if (clusterId == 0) {
                return;
            }
            // 域名地址
            String domainUrl = EnvironmentService.getDomainUrl(clusterId);
            // 初始化版本记录
            VersionRecord versionRecord = new VersionRecord(VersionRecord.Version.JSON);
            // 查询sql
            String sql = "select distinct t1.fnumber as fenv_number, "
                    + "t2.fname as fenv_name, t1.fcreatetime, t3.fid as ftenant_id, "
                    + "t3.fnumber as ftenant_number,  t3.fname as ftenant_name, "
                    + "t3.fsignature, t3.fcompanyname, t3.fcreditcode "
                    + "from t_mc_environment t1 inner join t_mc_environment_l t2 on t2.fid = t1.fid "
                    + "and t2.flocaleid = ? inner join "
                    + "t_mc_tenants t3 on t3.fclusterid = t1.fid where t1.fid = ?";
            // 参数
            Object[] params = new Object[]{RequestContext.get().getLang().name(), clusterId};
            // Parameters bind in order: the language name for the localized-name join, then the
            // cluster id.
            DataSet data = DB.queryDataSet("queryEnvInfo", DBRoute.base, sql, params);
            try {
                if (data == null || data.isEmpty()) {
                    this.getView().hideLoading();
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("该集群下无租户信息，无法导出版本记录。",
                                    "EnvironmentListPlugin_64", "bos-mc-formplugin"));
                    return;
                }
                List<Long> tenantIds = new ArrayList<>();
                for (Row datum : data) {
                    String envNumber = datum.getString("fenv_number");
                    // Copies the cluster fields whenever a row's cluster number differs from the
                    // stored one. The query filters on a single fid, so every row carries the same
                    // cluster number.
                    if (!StringUtils.equals(envNumber, versionRecord.getClusterNumber())) {
                        versionRecord.setClusterNumber(envNumber);
                        versionRecord.setClusterName(datum.getString("fenv_name"));
                        versionRecord.setCreateTime(datum.getDate("fcreatetime").getTime());
                        versionRecord.setDomainUrl(domainUrl);
                    }
                    List<TenantInfo> tenants = versionRecord.getTenantList();
                    if (tenants == null) {
                        tenants = new ArrayList<>();
                        versionRecord.setTenantList(tenants);
                    }
                    TenantInfo tenant = new TenantInfo();
                    tenant.setTenantNumber(datum.getString("ftenant_number"));
                    tenant.setTenantName(datum.getString("ftenant_name"));
                    tenant.setInstanceNumber(datum.getString("fsignature"));
                    tenant.setCustomerName(datum.getString("fcompanyname"));
                    tenant.setIdentificationNumber(datum.getString("fcreditcode"));
                    tenants.add(tenant);
                    // Tenant ids are gathered in query order and drive the version lookup for
                    // every tenant in the record.
                    tenantIds.add(datum.getLong("ftenant_id"));
                }
                versionRecord.setExportTime(TimeServiceHelper.getTimeStamp());
                Map<String, List<VersionDetail>> versionDetails = UpgradeVersionService.getCurrentVersions(clusterId, tenantIds);
                versionRecord.setVersionDetails(versionDetails);
                exportVersions(clusterId, versionRecord);
            } finally {
                if (data != null) {
                    data.close();
                }
            }
        } catch (Exception ex) {
            LOGGER.error(
                    ResManager.loadKDString("版本记录导出失败", "EnvironmentListPlugin_65", "bos-mc-formplugin"),
                    ex);
            this.getView()
                    .showErrorNotification(
                            ResManager
                                    .loadKDString("版本记录文件导出失败，详情请查看日志。",
                                            "EnvironmentListPlugin_66", "bos-mc-formplugin"));
        } finally {
            this.getView().hideLoading();
        }
    }

    /**
     * Writes the record as UTF-8 JSON to
     * VERSION-RECORD/clusterId/number_VersionRecord_timestamp.json and offers it for download.
     * Download runs inside the same try, so a failure in writing or downloading shows the JSON in
     * a detail view and deletes the temp file.
     */
    private void exportVersions(long clusterId, VersionRecord versionRecord) {
        String fileName = versionRecord.getClusterNumber() + "_VersionRecord_"
                + TimeServiceHelper.getTimeStamp() + ".json";
        String tempPath = "VERSION-RECORD" + File.separator + String.valueOf(clusterId);
        FileUtils.createDir(tempPath);
        File tempFile = new MCFile(tempPath + File.separator + fileName).getFile();
        String json = JSON.toJSONString(versionRecord);
        try (FileOutputStream stream = new FileOutputStream(tempFile)) {
            stream.write(json.getBytes(StandardCharsets.UTF_8));
            FileDownloadUtil.download(this.getView(), tempFile, json);
        } catch (Exception ex) {
            LOGGER.error("exportVersions write File error", ex);
            FileDownloadUtil.showDetail(this.getView(), fileName, json);
            FileDownloadUtil.deleteTempFile(tempFile);
        }
    }

    /**
     * 环境升级终止
     */
    private void unlock(long envId, String updateId) {
        // Probes the upgrade lock that unlockCluster later forces open. If the lock is free and
        // there is no current update id, the cluster is not upgrading and the method stops;
        // try-with-resources closes the lock as soon as the check ends. If the lock is held or an
        // update id exists, the env id is cached for unlockCluster and an OK/Cancel confirm is
        // raised with the update id appended to upgrade-unlock-determine.
        try (DLock lock = DLock.create("bos/mc/upgrade-lock-" + envId)) {
            if (lock.tryLock() && StringUtils.isEmpty(updateId)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("该集群未在“升级中”，无需终止。", "EnvironmentListPlugin_68", "bos-mc-formplugin"));
                return;
            }
        }
        this.getPageCache().put("upgrade-unlock-cache", String.valueOf(envId));
        this.getView().showConfirm(ResManager.loadKDString(
                "该环境正在进行升级，强制终止可能会引发未知问题。确定要升级终止吗？",
                "EnvironmentListPlugin_69", "bos-mc-formplugin"), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("upgrade-unlock-determine" + updateId, this));
    }

    /**
     * 查看升级详情
     *
     * @param result 升级状态为进行中的数据
     */
    private void showUpgradeProcess(String result) {
        // Opens the upgrade log only when the stored JSON has stat equal to RUNNING and an
        // updateId; any other state returns silently.
        JSONObject json = JSON.parseObject(result);
        String stat = (String) json.get("stat");
        Long updateId = (Long) json.get("updateId");
        if (StringUtil.isEmpty(stat) || !stat.equals(UpgradeStatusEnum.RUNNING.name()) || updateId == null) {
            return;
        }
        UpgradeLogUtil.showLogDetail(getView(), updateId, false);
    }

    /**
     * 环境的升级选项设置
     *
     * @param list 选中的列表数据
     */
    private void showUpgradeOption(ListSelectedRowCollection list) {
        // Opens the upgrade option bill for one environment in the pnl_option target. It edits the
        // environment's own option record, or the fixed default record id below when none exists.
        // Page ids are cached per env id, so reopening an environment reuses its page while
        // different environments get separate pages.
        if (!isChoseListItem(list,
                ResManager.loadKDString("请选择要执行的数据。", "EnvironmentListPlugin_70", "bos-mc-formplugin"),
                ResManager.loadKDString("不支持同时设置多个集群的升级选项。", "EnvironmentListPlugin_71", "bos-mc-formplugin"))) {
            return;
        }
        ListSelectedRow selectedRow = list.get(0);
        long envId = ObjectUtil.parseLong(selectedRow.getPrimaryKeyValue());
        if (envId <= 0) {
            this.getView()
                    .showErrorNotification(
                            ResManager.loadKDString("无法获取此环境ID。", "EnvironmentListPlugin_20", "bos-mc-formplugin"));
            return;
        }
        QFilter filter = new QFilter("envid", "=", envId);
        DynamicObject upgradeOption = BusinessDataServiceHelper.loadSingleFromCache(
                "mc_upgrade_option",
                "id",
                filter.toArray());
        // 未找到该环境的升级选项时使用默认选项
        long optionId = 1559560200514451456L;
        if (upgradeOption != null) {
            optionId = upgradeOption.getLong("id");
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("mc_upgrade_option");
        parameter.setPkId(optionId);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setBillStatus(BillOperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getOpenStyle().setTargetKey("pnl_option");
        parameter.setCustomParam("envId", envId);
        parameter.setCustomParam("envNumber", selectedRow.getNumber());
        parameter.setCustomParam("envName", selectedRow.getName());
        // 生成pageId
        String pageKey = "optionPageId_" + envId;
        String pageId = this.getPageCache().get(pageKey);
        if (StringUtils.isBlank(pageId)) {
            pageId = UUID.randomUUID().toString().replace("-", "").replace("#", "");
            this.getPageCache().put(pageKey, pageId);
        }
        parameter.setPageId(pageId);
        this.getView().showForm(parameter);
    }

    /**
     * 刷新列表
     */
    private void refresh() {
        // Clears the selection before reloading, so no row stays selected after the list is
        // rebuilt.
        BillList billList = getView().getControl(BILL_LIST);
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * 删除集群
     */
    private void deleteCluster() {
        // Checks the delete permission again at confirm time, then runs deleteEnvironment. On
        // failure the exception message becomes the error text, with the localized full stop
        // appended only when the message lacks one. The log entry and list refresh happen on both
        // outcomes.
        boolean hasDelPerm = PermissionServiceHelper.clusterDelete();
        if (!hasDelPerm) {
            this.getView().showErrorNotification(ResManager
                    .loadKDString("当前用户无该集群的删除权限。", "EnvironmentListPlugin_33", "bos-mc-formplugin"));
            return;
        }
        String desc;
        try {
            String envName = this.deleteEnvironment();
            desc = String.format(ResManager.loadKDString("删除集群%s成功。", "EnvironmentListPlugin_73", "bos-mc-formplugin"), envName);
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("删除集群成功。", "EnvironmentListPlugin_72", "bos-mc-formplugin"));
        } catch (Exception ex) {
            String message = ex.getMessage();
            String suffix = "";
            if (!message.endsWith(ResManager.loadKDString("。", "EnvironmentListPlugin_87", "bos-mc-formplugin"))) {
                suffix = ResManager.loadKDString("。", "EnvironmentListPlugin_87", "bos-mc-formplugin");
            }
            LOGGER.error(ResManager
                    .loadKDString("删除集群失败，", "EnvironmentListPlugin_74", "bos-mc-formplugin"), ex);
            desc = ResManager.loadKDString("删除集群失败：%s", "EnvironmentListPlugin_84", "bos-mc-formplugin",
                    message) + suffix;
            this.getView().showErrorNotification(desc);
        }
        Tools.addLog("mc_environment_entity", ResManager
                .loadKDString("删除", "EnvironmentListPlugin_75", "bos-mc-formplugin"), desc);
        this.refresh();
    }

    /**
     * Parses the cluster id back out of the callback id and runs the switch. The list is reloaded
     * whether it succeeded or not; a failure shows the exception message.
     */
    private void execBGClusterToggle(String callBackId) {
        String strClusterId = callBackId.replace("execBGClusterToggle", "");
        try {
            BGUtils.execBGClusterToggle(Long.valueOf(strClusterId));
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("蓝绿集群切换成功。", "EnvironmentListPlugin_76", "bos-mc-formplugin"));
        } catch (Exception ex) {
            this.getView().showErrorNotification(ex.getMessage());
            LOGGER.error("execBGClusterToggle failed", ex);
        }
        this.refresh();
    }

    /**
     * Checks the upgrade permission again before terminating; without it nothing is released and
     * the list is not reloaded.
     */
    private void unlock(String callBackId) {
        boolean hasUpgradePerm = PermissionServiceHelper.clusterUpdate();
        if (!hasUpgradePerm) {
            this.getView().showErrorNotification(ResManager
                    .loadKDString("当前用户无该集群的升级权限。", "EnvironmentListPlugin_3", "bos-mc-formplugin"));
            return;
        }
        this.unlockCluster(callBackId);
        this.refresh();
    }

    /**
     * 执行升级
     *
     * @param callBackId 参数=prod_upgrade-{clusterId}-upgradeModel-upgradeType
     */
    private void upgrade(String callBackId) {
        // Decodes the callback built in isProductEnv: index 1 is the env id, 2 the model and 3 the
        // type. Example: prod_upgrade-42-model-type splits into four parts with 42 at index 1. A
        // GRAY type opens the gray form and ignores the model; any other type goes on to
        // upgrade(Long, ...). A parse failure shows a parameter error and logs the callback id.
        String[] split = callBackId.split("-");
        try {
            long envId = Long.parseLong(split[1]);
            UpgradeType upgradeType = JSON.parseObject(split[3], UpgradeType.class);
            if (UpgradeType.GRAY.equals(upgradeType)) {
                UpgradeUtil.showGrayUpgrade(this, envId);
            } else {
                UpgradeModel upgradeModel = JSON.parseObject(split[2], UpgradeModel.class);
                upgrade(envId, upgradeModel, upgradeType);
            }
        } catch (Exception ex) {
            this.getView().showErrorNotification(String.format(
                    ResManager.loadKDString("%s参数异常，请检查日志。", "EnvironmentListPlugin_77", "bos-mc-formplugin"),
                    "prod_upgrade"));
            LOGGER.error(callBackId + " error", ex);
        }
    }

    /**
     * An enabled gray upgrade overrides the requested type and opens the gray form. A blue-green
     * request is redirected to the green cluster when one exists, so the upgrade form and its
     * datacenter info belong to that cluster. Every other type opens the form for the selected
     * cluster.
     */
    private void upgrade(Long envId, UpgradeModel upgradeModel, UpgradeType upgradeType) {
        //如果启用看是否是灰度升级
        if (GrayAppUtils.enableGrayUpgrade(envId)) {
            UpgradeUtil.showGrayUpgrade(this, envId);
            return;
        }
        //判断是否是蓝绿升级。
        if (StringUtils.equals(upgradeType.getCode(), UpgradeType.BLUE_GREEN.getCode())) {
            long greenEnvId = BGUtils.isExistGreenCluster(envId);
            if (greenEnvId != 0) {
                envId = greenEnvId;
            }
        }
        showNewUpgradeWindow(envId, upgradeModel, upgradeType);
    }

    /**
     * 弹出补丁上传页面
     */
    private void showPatchUpload() {
        // Opens the patch upload dialog for one cluster after the upgrade permission check.
        // isExistGreenCluster is checked without isBGDeploy, so any cluster with a green partner
        // uploads to the green cluster.
        ListSelectedRowCollection list = getSelectedRowList();
        if (!isChoseListItem(list, getTipUpgradeEmpty(), getTipUpgradeMore())) {
            return;
        }
        if (!PermissionServiceHelper.clusterUpdate()) {
            this.getView().showErrorNotification(ResManager
                    .loadKDString("当前用户无该集群的升级权限。", "EnvironmentListPlugin_3", "bos-mc-formplugin"));
            return;
        }
        Long envId = (Long) list.get(0).getPrimaryKeyValue();
        //存在绿集群时上传到绿集群
        long greenClusterId = BGUtils.isExistGreenCluster(envId);
        if (greenClusterId != 0) {
            envId = greenClusterId;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mc_upload_form");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("env_id", envId.toString());
        this.getView().showForm(parameter);
    }

    /**
     * 未选择集群时的升级提示
     */
    private String getTipUpgradeEmpty() {
        // Shared empty-selection tip for upgrade_datacenter and showPatchUpload; getTipUpgradeMore
        // supplies their message for several rows.
        return ResManager.loadKDString("请选择需要升级的环境。", "EnvironmentListPlugin_81", "bos-mc-formplugin");
    }

    /**
     * 选中多个集群时的升级提示
     */
    private String getTipUpgradeMore() {
        return ResManager.loadKDString("当前不支持多个环境同时升级。", "EnvironmentListPlugin_82", "bos-mc-formplugin");
    }

    /**
     * 校验租户的企业信息
     *
     * @param clusterId 集群id
     * @return Map<String, String> 校验结果，key:租户编码，value:验证结果
     */
    private Map<String, String> checkTenantEnterpriseInfo(Long clusterId) {
        // Maps tenant number to a message for each tenant missing its enterprise name, its credit
        // code or both. Tenants with both filled are skipped, so an empty map means every tenant
        // is complete or the cluster has no tenants. Tenants that share a number keep only the
        // last message.
        List<TenantInfo> info = TenantService.getTenantEnterpriseInfo(clusterId);
        if (info.isEmpty()) {
            return new HashMap<>(0);
        }
        Map<String, String> messages = new HashMap<>(info.size());
        for (TenantInfo item : info) {
            String customerName = item.getCustomerName();
            String identificationNumber = item.getIdentificationNumber();
            String message;
            boolean isCnBlank = StringUtils.isBlank(customerName);
            boolean isInBlank = StringUtils.isBlank(identificationNumber);
            if (isCnBlank && isInBlank) {
                message = ResManager.loadKDString("企业名称和统一社会信用代码为空。", "EnvironmentListPlugin_91", "bos-mc-formplugin");
            } else if (isCnBlank) {
                message = ResManager.loadKDString("企业名称为空。", "EnvironmentListPlugin_92", "bos-mc-formplugin");
            } else if (isInBlank) {
                message = ResManager.loadKDString("统一社会信用代码为空。", "EnvironmentListPlugin_93", "bos-mc-formplugin");
            } else {
                continue;
            }
            String tenantNumber = item.getTenantNumber();
            messages.put(tenantNumber, message);
        }
        return messages;
    }

    /**
     * 检查租户的企业信息是否正确
     *
     * @param clusterId 集群id
     * @return true: 导出; false: 不导出
     */
    private boolean isTenantEnterpriseInfoCorrect(Long clusterId) {
        // Returns true only when no tenant has a problem. One problem is shown as a tip naming the
        // tenant. Two or more are shown as an operation-result dialog with one error entry per
        // tenant. In both cases the method returns false, which blocks the export.
        Map<String, String> info = checkTenantEnterpriseInfo(clusterId);
        if (info.isEmpty()) {
            return true;
        }
        int size = info.size();
        if (size == 1) {
            Map.Entry<String, String> item = info.entrySet().iterator().next();
            String format = ResManager.loadKDString("租户【%1$s】：%2$s", "EnvironmentListPlugin_96", "bos-mc-formplugin");
            this.getView().showTipNotification(String.format(format, item.getKey(), item.getValue()));
        } else {
            String operateName = ResManager
                    .loadKDString("导出版本记录", "EnvironmentListPlugin_95", "bos-mc-formplugin");
            List<OperateErrorInfo> errorInfoList = new ArrayList<>(size);
            for (Map.Entry<String, String> entry : info.entrySet()) {
                String tenantNumber = entry.getKey();
                String message = entry.getValue();
                OperateErrorInfo errorInfo = new OperateErrorInfo("error001", ErrorLevel.Error, tenantNumber);
                errorInfo.setTitle(operateName);
                errorInfo.setMessage(tenantNumber + ":" + message);
                errorInfoList.add(errorInfo);
            }
            OperationResult result = FormUtil.createOperateResult(new ArrayList<>(0), 1, errorInfoList, false);
            String title = ResManager.loadKDString("租户的“企业名称”或“统一社会信用代码”为空，请先在租户信息中正确填写，再导出",
                    "EnvironmentListPlugin_94", "bos-mc-formplugin");
            FormUtil.showOperateResult(this.getView(), result, operateName, title, 3);
        }
        return false;
    }

}
