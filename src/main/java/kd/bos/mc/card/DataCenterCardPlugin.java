/*
 * Fills a home-page card with counts of enabled and disabled data centers and opens a filtered
 * data center list when a count is clicked. setPageData runs before binding and after the "reset"
 * operation. It reuses the map from UserUtils.getHomePageDcInfo unless that map is empty or a
 * refresh is forced; otherwise updateCache queries the data centers, splits them by their enable
 * flag and stores the two comma-separated id lists back there. click reads those lists again from
 * UserUtils when it builds the list filters.
 */
package kd.bos.mc.card;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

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
import kd.bos.mc.permit.PermissionServiceHelper;
import kd.bos.mc.utils.UserUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class DataCenterCardPlugin extends AbstractFormPlugin {

    private final static String BTN_ENABLE = "enable";
    private final static String BTN_UNABLE = "unable";
    private final static String OP_REFRESH = "reset";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTN_ENABLE, BTN_UNABLE);
    }

    @Override
    public void beforeBindData(EventObject e) {
        this.setPageData(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Only the refresh operation forces a new query.
        if (!OP_REFRESH.equals(args.getOperateKey())) return;
        this.setPageData(true);
    }

    /**
     * If updateCache throws, the error is shown and the stored map, if any, is still used. A null
     * or empty map leaves the labels untouched.
     */
    private void setPageData(boolean force) {
        Map<String, String> dcCache = UserUtils.getHomePageDcInfo();
        if (force || Objects.isNull(dcCache) || dcCache.isEmpty()) {
            try {
                this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在刷新...", "DataCenterCardPlugin_0", "bos-mc-formplugin", new Object[0])));
                dcCache = this.updateCache();
            } catch (Exception e) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("数据中心信息加载失败：%s。", "DataCenterCardPlugin_1", "bos-mc-formplugin", new Object[0]), e.getMessage()));
            } finally {
                // In finally, so the loading mask is removed even when the query fails.
                this.getView().hideLoading();
            }
        }
        if (Objects.nonNull(dcCache) && !dcCache.isEmpty()) {
            this.setCard(dcCache);
        }
    }

    /**
     * Counts by splitting on commas, so "5,8,13" gives 3 and an empty or missing list gives 0. No
     * permission filter is applied here because updateCache already narrowed the query for
     * ordinary users.
     */
    private void setCard(Map<String, String> dcCache) {

        String enableDC = dcCache.get("enableDCs");
        String unableDC = dcCache.get("unableDCs");
        int enableCount = StringUtils.isEmpty(enableDC) ? 0 : enableDC.split(",").length;
        int unableCount = StringUtils.isEmpty(unableDC) ? 0 : unableDC.split(",").length;
        Label enableDCs = this.getControl(BTN_ENABLE);
        Label unableDCs = this.getControl(BTN_UNABLE);
        enableDCs.setText(String.valueOf(enableCount));
        unableDCs.setText(String.valueOf(unableCount));
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        ListShowParameter lsp = new ListShowParameter();
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        lsp.setBillFormId("mc_datacenter_entity");
        // The id lists are read from the current user's cache.
        Map<String, String> dcCache = UserUtils.getHomePageDcInfo();
        String enableDC = Objects.isNull(dcCache) ? null : dcCache.get("enableDCs");
        String unableDC = Objects.isNull(dcCache) ? null : dcCache.get("unableDCs");
        // A null cache or missing list gives an empty array, so the opened list gets an id filter
        // with no values.
        long[] enable = StringUtils.isEmpty(enableDC) ? new long[]{} : Arrays.stream(enableDC.split(",")).mapToLong(Long::parseLong).toArray();
        long[] unable = StringUtils.isEmpty(unableDC) ? new long[]{} : Arrays.stream(unableDC.split(",")).mapToLong(Long::parseLong).toArray();
        QFilter filterEnable = new QFilter("id", "in", enable);
        QFilter filterUnable = new QFilter("id", "in", unable);

        // The page id joins a fixed prefix with the main view's page id, so one tab of each kind
        // is tracked per main view, and getView returns null until it is opened.
        String enableDCPageId = "enableDCView-" + getView().getMainView().getPageId();
        String unableDCPageId = "unableDCView-" + getView().getMainView().getPageId();
        IFormView enableDCView = this.getView().getView(enableDCPageId);
        IFormView unableDCView = this.getView().getView(unableDCPageId);

        if (BTN_ENABLE.equals(key)) {
            if (Objects.isNull(enableDCView)) {
                lsp.setCaption(ResManager.loadKDString("数据中心（已启用）", "DataCenterCardPlugin_2", "bos-mc-formplugin", new Object[0]));
                lsp.getListFilterParameter().setFilter(filterEnable);
                lsp.setPageId(enableDCPageId);
                // Passes the cache key of the chosen list to the opened form as the custom
                // parameter "type".
                lsp.setCustomParam("type", "enableDCs");
                this.getView().showForm(lsp);
            } else {
                // An open tab is only activated through the main view's "_submaintab_" control and
                // sent to the main view; its filter is not rebuilt.
                Tab tab = this.getView().getMainView().getControl("_submaintab_");
                if (Objects.nonNull(tab)) {
                    tab.activeTab(enableDCPageId);
                    this.getView().sendFormAction(this.getView().getMainView());
                }
            }
        } else if (BTN_UNABLE.equals(key)) {
            if (Objects.isNull(unableDCView)) {
                lsp.setCaption(ResManager.loadKDString("数据中心（已禁用）", "DataCenterCardPlugin_3", "bos-mc-formplugin", new Object[0]));
                lsp.getListFilterParameter().setFilter(filterUnable);
                lsp.setPageId(unableDCPageId);
                lsp.setCustomParam("type", "unableDCs");
                this.getView().showForm(lsp);
            } else {
                Tab tab = this.getView().getMainView().getControl("_submaintab_");
                if (Objects.nonNull(tab)) {
                    tab.activeTab(unableDCPageId);
                    this.getView().sendFormAction(this.getView().getMainView());
                }
            }
        }
    }

    private Map<String, String> updateCache() {
        Map<String, String> map = new HashMap<>();
        DynamicObjectCollection datacenters;
        // Admins and guests get every data center; other users get only those whose tenantid is in
        // PermissionServiceHelper.getTenantPerm.
        if (UserUtils.isGuestUser() || UserUtils.isAdmin()) {
            datacenters = QueryServiceHelper.query("mc_datacenter_entity", "id,enable", new QFilter[]{});
        } else {
            List<Long> tenantPerm = PermissionServiceHelper.getTenantPerm();
            datacenters = QueryServiceHelper.query("mc_datacenter_entity", "id,enable", new QFilter[]{new QFilter("tenantid", "in", tenantPerm)});
        }
        if (Objects.isNull(datacenters)) {
            return map;
        }

        StringBuilder enableDCs = new StringBuilder();
        StringBuilder unableDCs = new StringBuilder();

        for (DynamicObject dc : datacenters) {
            // Only the string "1" counts as enabled; any other value, including null, goes to the
            // disabled list.
            if ("1".equals(dc.getString("enable"))){
                enableDCs.append(dc.getString("id")).append(',');
            } else {
                unableDCs.append(dc.getString("id")).append(',');
            }

        }

        // removeEnd drops the trailing comma left by the loop, so "4,9," becomes "4,9" and an
        // empty builder stays empty.
        String _enableDCs = org.apache.commons.lang3.StringUtils.removeEnd(enableDCs.toString(), ",");
        String _unableDCs = org.apache.commons.lang3.StringUtils.removeEnd(unableDCs.toString(), ",");
        map.put("enableDCs", _enableDCs);
        map.put("unableDCs", _unableDCs);
        UserUtils.putHomePageDcInfo(map);

        return map;
    }
}
