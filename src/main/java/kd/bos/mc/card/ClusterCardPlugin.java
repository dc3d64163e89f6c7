/*
 * Fills a home-page card with three counts of environments (running, abnormal, upgrading) and
 * opens a filtered environment list when a count is clicked. Both beforeBindData and the "reset"
 * operation go through setPageData. It reuses the map from UserUtils.getHomePageClusterInfo unless
 * that map is empty or a refresh is forced; otherwise updateCache probes each environment and
 * stores a fresh map there. setCard copies the three comma-separated id lists into the page cache,
 * and click later reads them from there to build the list filter. Availability probes run as
 * AvailableCaller tasks on one static pool shared by every instance of the plugin.
 */
package kd.bos.mc.card;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.permit.PermissionServiceHelper;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.utils.MserviceApiUtil;
import kd.bos.mc.utils.UserUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class ClusterCardPlugin extends AbstractFormPlugin {

    private final static Logger LOGGER = LoggerBuilder.getLogger(ClusterCardPlugin.class);
    private final static String BTN_ENABLE = "enable";
    private final static String BTN_UNABLE = "unable";
    private final static String BTN_UPGRADING = "upgrading";
    private final static String OP_REFRESH = "reset";

    /**
     * Static, so every card instance submits its probe tasks to this single pool, which is created
     * once when the class loads.
     */
    private static ExecutorService executorService;

    static {
        executorService = ThreadPools.newCachedExecutorService("getAccessToken",5,20);
    }

    @Override
    public void registerListener(EventObject e) {
        // Only these three keys raise click, and setCard writes its counts into the labels with
        // the same keys.
        this.addClickListeners(BTN_ENABLE, BTN_UNABLE, BTN_UPGRADING);
    }

    @Override
    public void beforeBindData(EventObject e) {
        this.setPageData(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Only the refresh operation forces a rebuild; any other operation leaves the card as it
        // is.
        if ( !OP_REFRESH.equals(args.getOperateKey())) return;
        this.setPageData(true);
    }

    /**
     * When force is true, the stored map is ignored and all environments are probed again. If
     * updateCache throws, the error is shown and envCache keeps the stored map (or null). The
     * labels are therefore rewritten only when a non-empty map is at hand; an empty map leaves the
     * previous counts in place.
     */
    private void setPageData(boolean force) {
        Map<String, String> envCache = UserUtils.getHomePageClusterInfo();
        if (force || Objects.isNull(envCache) || envCache.isEmpty()) {
            try {
                this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在刷新...", "ClusterCardPlugin_0", "bos-mc-formplugin", new Object[0])));
                envCache = this.updateCache();
            } catch (Exception e) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("集群信息加载失败：%s。", "ClusterCardPlugin_1", "bos-mc-formplugin", new Object[0]), e.getMessage()));
            } finally {
                // hideLoading sits in finally, so the loading mask is removed even when
                // updateCache throws.
                this.getView().hideLoading();
            }
        }
        if (Objects.nonNull(envCache) && !envCache.isEmpty()) {
            this.setCard(envCache);
        }
    }

    private void setCard(Map<String, String> envCache) {

        // Fetched once and shared by all three counts; admins and guests skip this permission list
        // entirely.
        List<Long> clusterPerm = PermissionServiceHelper.getClusterPerm();
        boolean isAdminOrGuest = UserUtils.isGuestUser() || UserUtils.isAdmin();

        // The comma-separated id lists are kept in this page's cache, which click reads to filter
        // the list it opens.
        String enableEnvs = envCache.get("enableEnvs");
        String unableEnvs = envCache.get("unableEnvs");
        String upgradingEnvs = envCache.get("upgradingEnvs");
        // A missing list is stored as an empty string, which showCardInfoList turns into an empty
        // id array.
        this.getPageCache().put("enableEnvs", Objects.toString(enableEnvs, ""));
        this.getPageCache().put("unableEnvs", Objects.toString(unableEnvs, ""));
        this.getPageCache().put("upgradingEnvs", Objects.toString(upgradingEnvs, ""));
        int enableCount = this.getEnvCount(enableEnvs,isAdminOrGuest, clusterPerm);
        int unableCount = this.getEnvCount(unableEnvs,isAdminOrGuest, clusterPerm);
        int upgradingCount = this.getEnvCount(upgradingEnvs, isAdminOrGuest, clusterPerm);
        Label enableLabel = this.getControl(BTN_ENABLE);
        Label unableLabel = this.getControl(BTN_UNABLE);
        Label upgradingLabel = this.getControl(BTN_UPGRADING);
        enableLabel.setText(String.valueOf(enableCount));
        unableLabel.setText(String.valueOf(unableCount));
        upgradingLabel.setText(String.valueOf(upgradingCount));
    }

    /**
     * Counts the ids in a comma-separated list, limited to clusterPerm unless the user is an admin
     * or guest. For example, "3,7,9" with clusterPerm [7, 9, 12] gives 2 for an ordinary user and
     * 3 for an admin. A non-numeric entry makes Long.parseLong throw NumberFormatException.
     */
    private int getEnvCount(String envIds, boolean isAdminOrGuest, List<Long> clusterPerm){
        if (StringUtils.isEmpty(envIds)) {
            return 0;
        }
        List<Long> ids = Arrays.stream(envIds.split(",")).map(Long::parseLong).collect(Collectors.toList());
        List<Long> upgradingEnvList = isAdminOrGuest ? ids : this.permissionFilter(envIds, clusterPerm);

        return upgradingEnvList.size();
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        ListShowParameter lsp = new ListShowParameter();
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        lsp.setBillFormId("mc_environment_entity");
        // Each list tab's page id joins a fixed prefix with the main view's page id, so one tab of
        // each kind is tracked per main view. getView returns null while no such tab is open.
        String enablePageId = "enableEnvsView-" + getView().getMainView().getPageId();
        String unablePageId = "unableEnvsView-" + getView().getMainView().getPageId();
        String upgradingPageId = "upgradingEnvsView-" + getView().getMainView().getPageId();
        IFormView enableView = this.getView().getView(enablePageId);
        IFormView unableView = this.getView().getView(unablePageId);
        IFormView upgradingView = this.getView().getView(upgradingPageId);

        if (BTN_ENABLE.equals(key)) {
            if (Objects.isNull(enableView)) {
                this.showCardInfoList(lsp, enablePageId, this.getPageCache().get("enableEnvs"), ResManager.loadKDString("集群管理（运行中）", "ClusterCardPlugin_2", "bos-mc-formplugin", new Object[0]));
            } else {
                // When the tab already exists, it is only brought to the front through the main
                // view's "_submaintab_" control, and sendFormAction pushes that change to the main
                // view. Nothing is reloaded, so the tab keeps the ids it was opened with.
                Tab tab = this.getView().getMainView().getControl("_submaintab_");
                if (Objects.nonNull(tab)) {
                    tab.activeTab(enablePageId);
                    this.getView().sendFormAction(this.getView().getMainView());
                }
            }
        } else if (BTN_UNABLE.equals(key)) {
            if (Objects.isNull(unableView)) {
                this.showCardInfoList(lsp, unablePageId, this.getPageCache().get("unableEnvs"), ResManager.loadKDString("集群管理（异常）", "ClusterCardPlugin_3", "bos-mc-formplugin", new Object[0]));
            } else {
                Tab tab = this.getView().getMainView().getControl("_submaintab_");
                if (Objects.nonNull(tab)) {
                    tab.activeTab(unablePageId);
                    this.getView().sendFormAction(this.getView().getMainView());
                }
            }
        } else if (BTN_UPGRADING.equals(key)) {
            if (Objects.isNull(upgradingView)) {
                this.showCardInfoList(lsp, upgradingPageId, this.getPageCache().get("upgradingEnvs"), ResManager.loadKDString("集群管理（升级中）", "ClusterCardPlugin_4", "bos-mc-formplugin", new Object[0]));
            } else {
                Tab tab = this.getView().getMainView().getControl("_submaintab_");
                if (Objects.nonNull(tab)) {
                    tab.activeTab(upgradingPageId);
                    this.getView().sendFormAction(this.getView().getMainView());
                }
            }
        }
    }

    /**
     * Turns the cached comma list into a long array for an "id in" filter; an empty or null list
     * becomes an empty array. The page id set here is what click looks up later to find the open
     * tab.
     */
    private void showCardInfoList(ListShowParameter lsp, String pageId, String enableEnvs, String caption) {
        long[] enable = StringUtils.isEmpty(enableEnvs) ? new long[]{} : Arrays.stream(enableEnvs.split(",")).mapToLong(Long::parseLong).toArray();
        lsp.setCaption(caption);
        lsp.getListFilterParameter().setFilter(new QFilter("id", "in", enable));
        lsp.setPageId(pageId);
        this.getView().showForm(lsp);
    }

    /**
     * Probes every enabled, non-green environment and sorts their ids into three comma-separated
     * lists. It both stores them through putHomePageClusterInfo and returns them. Exceptions from
     * the query or from parsing a data center id propagate to setPageData.
     */
    private Map<String, String> updateCache() {
        Map<String,String> map = new HashMap<>();
        DynamicObjectCollection envs = QueryServiceHelper.query(
                "mc_environment_entity",
                "id",
                new QFilter[]{new QFilter("enable", "!=", "0").and(new QFilter("isgreencluster", "=", Boolean.FALSE))}
        );
        // A null result yields an empty map, which caches nothing and which setPageData treats as
        // nothing to show.
        if (Objects.isNull(envs)){ return map; }

        StringBuilder enableEnvs = new StringBuilder();
        StringBuilder unableEnvs = new StringBuilder();
        StringBuilder upgradingEnvs = new StringBuilder();
        Date beforeTime = new Date();
        Map<String, Long> eachTime = new HashMap<>();
        for (DynamicObject env : envs) {
            long envId = env.getLong("id");
            boolean isUpdating = UpgradeUtil.isUpdating(envId);
            // The upgrading list is independent of the other two, so an upgrading environment that
            // has a service URL also lands in the running or abnormal list.
            if (isUpdating) {
                upgradingEnvs.append(envId).append(',');
            }
            Set<String> enableDcIds = EnvironmentService.getEnableDcIds(envId);
            String mserviceUrl = EnvironmentService.getMserviceUrl(envId);
            // Environments without a microservice URL are skipped after the upgrading check. They
            // appear in no list except possibly the upgrading one, and they get no timing entry.
            if (StringUtils.isEmpty(mserviceUrl)) continue;
            long _beforeTime = System.currentTimeMillis();
            boolean isAvailable = false;
            List<AvailableCaller> tasks = new LinkedList<>();
            for (String dcId : enableDcIds){
                String tenantNum = DataCenterService.getTenantNumByDCId(Long.parseLong(dcId));
                // One task per enabled data center, each asking for an access token for that data
                // center's tenant with a 500 ms timeout.
                tasks.add(new AvailableCaller(mserviceUrl,tenantNum,dcId, 500));
            }
            CompletionService<Boolean> completionService = new ExecutorCompletionService<>(executorService);
            tasks.forEach(completionService::submit);
            // the cluster is available as soon as any enabled data center yields an access token
            for (int i = 0; i < enableDcIds.size(); i++) {
                try{
                    // take blocks until some submitted task finishes, and the loop runs once per
                    // submitted task, so it never waits for a task that was not submitted. A
                    // failing or timed-out get is swallowed and the next finished task is tried.
                    // With no enabled data centers the loop does nothing and the environment
                    // counts as abnormal.
                    Future<Boolean> take = completionService.take();
                    boolean result = take.get(500L, TimeUnit.MILLISECONDS);
                    if (result) {
                        isAvailable = true;
                        break;
                    }
                } catch (Exception ignore) {}
            }
            long _afterTime = System.currentTimeMillis();
            // Probe time in milliseconds for this environment, logged below together with the
            // total.
            eachTime.put(String.valueOf(envId), _afterTime - _beforeTime);
            if (isAvailable) {
                enableEnvs.append(envId).append(',');
            } else {
                unableEnvs.append(envId).append(',');
            }

        }
        Date afterTime = new Date();
        LOGGER.info(ResManager.loadKDString("查询集群状态耗时：{}", "ClusterCardPlugin_5", "bos-mc-formplugin", new Object[0]), afterTime.getTime() - beforeTime.getTime());
        LOGGER.info(ResManager.loadKDString("各集群耗时：{}", "ClusterCardPlugin_6", "bos-mc-formplugin", new Object[0]), eachTime);
        // Each id was appended with a trailing comma; removeEnd drops the last one, so "3,7,"
        // becomes "3,7" and an empty builder stays empty.
        String _enableEnvs = org.apache.commons.lang3.StringUtils.removeEnd(enableEnvs.toString(), ",");
        String _unableEnvs = org.apache.commons.lang3.StringUtils.removeEnd(unableEnvs.toString(), ",");
        String _upgradingEnvs = org.apache.commons.lang3.StringUtils.removeEnd(upgradingEnvs.toString(), ",");
        map.put("enableEnvs", _enableEnvs);
        map.put("unableEnvs", _unableEnvs);
        map.put("upgradingEnvs", _upgradingEnvs);
        UserUtils.putHomePageClusterInfo(map);
        return map;
    }

    /**
     * Parses the list again and keeps only ids present in permEnvs; an empty or null input gives
     * an empty list.
     */
    private List<Long> permissionFilter(String envStr, List<Long> permEnvs){
        List<Long> filteredEnvs = new ArrayList<>();
        if (StringUtils.isEmpty(envStr)) { return filteredEnvs; }
        filteredEnvs = Arrays.stream(envStr.split(",")).map(Long::parseLong).collect(Collectors.toList());
        filteredEnvs.removeIf(e -> !permEnvs.contains(e));

        return filteredEnvs;
    }

    /**
     * Probe for one data center. It returns true only when MserviceApiUtil returns a non-empty
     * access token, and it logs any exception and returns false instead, so its futures complete
     * with a value rather than failing.
     */
    private static class AvailableCaller implements Callable<Boolean>{

        private String mserviceUrl;
        private String tenantAlias;
        private String dcId;
        private int timeout;

        private AvailableCaller(String mserviceUrl, String tenantAlias, String dcId, int timeout){
            this.mserviceUrl = mserviceUrl;
            this.tenantAlias = tenantAlias;
            this.dcId = dcId;
            this.timeout = timeout;
        }

        @Override
        public Boolean call() {
            try {
                String accessToken = MserviceApiUtil.getAccessToken(mserviceUrl, tenantAlias, dcId, timeout, false);
                return StringUtils.isNotEmpty(accessToken);
            } catch (Exception e){
                LOGGER.error("tryConnectCosmicError, {}", e.getMessage());
                return Boolean.FALSE;
            }
        }

    }

}
