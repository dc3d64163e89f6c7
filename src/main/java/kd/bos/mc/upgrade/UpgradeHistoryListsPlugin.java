/*
 * Drives a form with four upgrade-record lists (normal, bg, gray, biz). Each list is a BillList
 * keyed by its prefix plus "_list" and is reached through a tab keyed "tab_" plus that prefix.
 * During initialize every list gets this plugin as its data-provider listener, a hyperlink
 * listener, and a filter that combines a record-type condition with a cluster scope read from the
 * form's custom params. Only the list whose prefix appears in the current tab key receives the
 * custom data provider, and tab switches and the refresh operation reset selection and page.
 * Toolbar operations and confirmation callbacks are routed to UpgradeLogUtil by the prefix at the
 * start of the operate key or callback id.
 */
package kd.bos.mc.upgrade;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mc.Constants;
import kd.bos.mc.permit.PermissionServiceHelper;
import kd.bos.mc.utils.UpgradeLogUtil;
import kd.bos.mc.utils.UserUtils;
import kd.bos.orm.query.QFilter;

/**
 * 环境升级历史列表插件(概述:实现4个列表的展示，获取标签的参数，获取相应的数据，重置列表的展示，列表记录权限控制)
 */
public class UpgradeHistoryListsPlugin extends AbstractFormPlugin implements CreateListDataProviderListener,
    TabSelectListener {
    /**
     * These prefixes name both the list controls (prefix + AP_LIST) and the tabs (TAB_PREFIX +
     * prefix), so the switch statements and startsWith routing below depend on these exact values.
     */
    private static final String NORMAL_PREFIX = "normal";
    private static final String BG_PREFIX = "bg";
    private static final String GRAY_PREFIX = "gray";
    private static final String BIZ_PREFIX = "biz";
    private static final String AP_LIST = "_list";
    /**
     * Key of the panel holding the cluster name, number and service URL labels; afterBindData
     * shows it only when a clusterId was passed in.
     */
    private static final String PNL_TITLE = "pnl_title";
    private static final String TAB_PREFIX = "tab_";
    private static final String TAB = "tab";

    @Override
    public void initialize() {
        super.initialize();
        // This calls the private varargs overload, not the framework's
        // registerListener(EventObject). It runs in initialize so every list has its listeners and
        // filter before it asks for a data provider.
        registerListener(NORMAL_PREFIX, BG_PREFIX, GRAY_PREFIX, BIZ_PREFIX);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getControl(TAB);
        // The plugin itself handles tab changes through tabSelected.
        tab.addTabSelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The custom params come from whoever opened the form. With clusterId present the three
        // title labels are filled; otherwise they keep their defaults.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams.containsKey("clusterId")) {
            setClusterName(customParams);
            setClusterNumber(customParams);
            setServiceUrl(customParams);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 如果是单个集群的升级记录，将展示集群的名称、编码和服务地址
        boolean onlyOneCluster = customParams.containsKey("clusterId");
        this.getView().setVisible(onlyOneCluster, PNL_TITLE);
        // Runs after every binding, for all four lists including gray.
        hideListSetting(NORMAL_PREFIX, GRAY_PREFIX, BG_PREFIX, BIZ_PREFIX);
    }

    @Override
    public void tabSelected(TabSelectEvent e) {
        String tabKey = e.getTabKey();
        // Stripping "tab_" yields the prefix, e.g. "tab_bg" becomes "bg". Any other tab key falls
        // to the default branch, which resets all four lists.
        String prefix = tabKey.replace(TAB_PREFIX, "");
        switch (prefix) {
            case NORMAL_PREFIX:
            case BG_PREFIX:
            case GRAY_PREFIX:
            case BIZ_PREFIX:
                refresh(prefix);
                break;
            default:
                refresh(NORMAL_PREFIX, BG_PREFIX, GRAY_PREFIX, BIZ_PREFIX);
                break;
        }
    }

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs e) {
        BillList list = (BillList)e.getSource();
        String key = list.getKey();
        // The prefix is the list key without "_list", e.g. "gray_list" gives "gray". contains is a
        // substring test on the current tab key, so "tab_gray" matches.
        String prefix = key.replace(AP_LIST, "");
        Tab tab = this.getControl(TAB);
        if (!tab.getCurrentTab().contains(prefix)) {
            // 只为当前选中标签页的列表设置数据提供者
            return;
        }
        // The provider receives a per-list name, e.g. "bgRealCount", together with this form's
        // page cache.
        e.setListDataProvider(new UpgradeHistoryCustomListDataProvider(prefix + "RealCount", this.getPageCache()));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // Routing goes by operate-key prefix; only the normal, bg and biz keys reach listOperate
        // here.
        if (operateKey.startsWith(NORMAL_PREFIX)) {
            listOperate(NORMAL_PREFIX, operateKey);
        } else if (operateKey.startsWith(BG_PREFIX)) {
            listOperate(BG_PREFIX, operateKey);
        } else if (operateKey.startsWith(BIZ_PREFIX)) {
            listOperate(BIZ_PREFIX, operateKey);
        } else if (StringUtils.equals(operateKey, "refresh")) {
            // 刷新当前选中标签的列表，没有选中标签时刷新全部列表
            Tab tab = this.getControl(TAB);
            // A blank current tab resets every list. Otherwise "tab_" is removed to name the
            // single list to reset.
            String currentTab = tab.getCurrentTab();
            if (StringUtils.isNotBlank(currentTab)) {
                String key = currentTab.replace(TAB_PREFIX, "");
                refresh(key);
            } else {
                refresh(NORMAL_PREFIX, BG_PREFIX, GRAY_PREFIX, BIZ_PREFIX);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Only a Yes answer continues. The callback id starts with the list prefix, and the
        // matching list key is passed to UpgradeLogUtil.callback along with the full id.
        if (!MessageBoxResult.Yes.equals(e.getResult())){
            return;
        }
        String callbackId = e.getCallBackId();
        if (callbackId.startsWith(NORMAL_PREFIX)) {
            UpgradeLogUtil.callback(this.getView(), NORMAL_PREFIX + AP_LIST, callbackId);
        } else if (callbackId.startsWith(BG_PREFIX)) {
            UpgradeLogUtil.callback(this.getView(), BG_PREFIX + AP_LIST, callbackId);
        } else if (callbackId.startsWith(BIZ_PREFIX)) {
            UpgradeLogUtil.callback(this.getView(), BIZ_PREFIX + AP_LIST, callbackId);
        }
    }

    /* 注册列表监听 */
    private void registerListener(String... prefixes) {
        // The scope filter is computed once and shared by all lists. For normal users, getFilter
        // also writes clusterIds back into the custom params.
        QFilter filter = getFilter();
        for (String prefix : prefixes) {
            BillList list = this.getControl(prefix + AP_LIST);
            list.addCreateListDataProviderListener(this);
            addHyperLinkListener(list, prefix);
            setFilter(list, prefix, filter);
        }
    }

    /* 注册列表超链接监听 */
    private void addHyperLinkListener(BillList list, String prefix) {
        // Only clicks on the result field act. They run the detail operation on the list whose
        // prefix was captured when this listener was added.
        list.addHyperClickListener(e -> {
            String fieldName = e.getFieldName();
            if (StringUtils.equals(fieldName, "result")) {
                UpgradeLogUtil.operate(UpgradeHistoryListsPlugin.this.getView(), prefix + AP_LIST, "detail");
            }
        });
    }

    private void setClusterName(Map<String, Object> customParams) {
        // A missing key gives an empty label text.
        String clusterName = String.valueOf(customParams.getOrDefault("cluster_name", ""));
        Label label = this.getControl("cluster_name");
        label.setText(clusterName);
    }

    private void setClusterNumber(Map<String, Object> customParams) {
        String clusterNumber = String.valueOf(customParams.getOrDefault("cluster_number", ""));
        Label label = this.getControl("cluster_number");
        // A blank number leaves the label unchanged instead of showing the localized prefix with
        // nothing after it.
        if (StringUtils.isNotBlank(clusterNumber)) {
            label.setText(String.format(ResManager.loadKDString("编码：%s", "UpgradeHistoryListsPlugin_0",
                "bos-mc-formplugin"), clusterNumber));
        }
    }

    private void setServiceUrl(Map<String, Object> customParams) {
        String serviceUrl = String.valueOf(customParams.getOrDefault("service_url", ""));
        Label label = this.getControl("service_url");
        if (StringUtils.isNotBlank(serviceUrl)) {
            label.setText(String.format(ResManager.loadKDString("服务地址：%s", "UpgradeHistoryListsPlugin_1",
                "bos-mc-formplugin"), serviceUrl));
        }
    }

    /* 根据记录类型，设置列表的筛选条件. */
    private void setFilter(BillList list, String prefix, QFilter filter) {
        // Each prefix maps to a type value: normal takes "", "1" or null; bg takes "2"; gray "3";
        // biz "4". The type condition is combined with the shared scope filter through and. An
        // unknown prefix leaves the list's filter untouched.
        switch (prefix) {
            case NORMAL_PREFIX:
                QFilter qFilter = new QFilter("type", "in", new String[] {"", "1"});
                qFilter.or("type", "is null", null);
                list.setFilter(qFilter.and(filter));
                break;
            case BG_PREFIX:
                qFilter = new QFilter("type", "=", "2");
                list.setFilter(qFilter.and(filter));
                break;
            case GRAY_PREFIX:
                qFilter = new QFilter("type", "=", "3");
                list.setFilter(qFilter.and(filter));
                break;
            case BIZ_PREFIX:
                qFilter = new QFilter("type", "=", "4");
                list.setFilter(qFilter.and(filter));
                break;
            default:
                break;
        }
    }

    private void refresh(String... prefixes) {
        for (String prefix : prefixes) {
            BillList list = this.getControl(prefix + AP_LIST);
            // Clearing the selection and returning to page 1 makes the list show its first page
            // again with nothing selected.
            list.clearSelection();
            list.setPageIndex(1);
        }
    }

    /* 隐藏列表设置按钮. */
    private void hideListSetting(String... prefixes) {
        // The same one-entry style map, holding an encoded "cstyles" value, is applied to every
        // given list through updateControlMetadata.
        Map<String, Object> style = new HashMap<>(1);
        style.put("cstyles", "eyJ0eXBlIjoiMCIsImNvbnRlbnQiOiIkID4gZGl2ID4gZGl2ID4gZGl2ID4gZGl2ID4gZGl2ID4gZGl2IC50YWJsZS1jb25maWctb3BlcmF0aW9uIHsgZGlzcGxheTogbm9uZTsgfSJ9");
        for (String prefix : prefixes) {
            this.getView().updateControlMetadata(prefix + AP_LIST, style);
        }
    }

    /* 获取列表的筛选条件 */
    private QFilter getFilter() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Scope precedence is: a single clusterId; then a non-empty clusterIds list; then the
        // permitted clusters for normal users; otherwise every environment except MC_SELF_ENV_ID.
        if (customParams.containsKey("clusterId")) {
            //查询集群升级记录
            long clusterId = (long)customParams.get("clusterId");
            return new QFilter("envid", "=", clusterId);
        } else {
            List<Long> clusterIds = (List<Long>)customParams.getOrDefault("clusterIds", null);
            if (clusterIds != null && !clusterIds.isEmpty()) {
                //查询指定集群的升级记录
                return new QFilter("envid", "in", clusterIds);
            } else if (UserUtils.isNormalUser()) {
                //普通用户只查看有权限的集群的升级记录
                clusterIds = PermissionServiceHelper.getClusterPerm();
                // Stores the permitted ids in the custom params, so a later call sees a non-empty
                // clusterIds and takes the earlier branch.
                this.getView().getFormShowParameter().setCustomParam("clusterIds", clusterIds);
                return new QFilter("envid", "in", clusterIds);
            } else {
                return new QFilter("envid", "!=", Constants.MC_SELF_ENV_ID);
            }
        }
    }

    /* 获取列表当前选中的行. */
    private ListSelectedRow getSelectRow(String prefix) {
        BillList list = this.getControl(prefix + AP_LIST);
        // Returns the current row info; listOperate treats null as "nothing selected".
        return list.getCurrentSelectedRowInfo();
    }

    /* 按钮操作前，判断是否选择升级记录. */
    private void listOperate(String prefix, String operateKey) {
        ListSelectedRow selectRow = getSelectRow(prefix);
        // With no selected row the user gets a tip and no operation is sent.
        if (selectRow == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择升级记录。",
                "UpgradeHistoryListsPlugin_2", "bos-mc-formplugin"));
            return;
        }
        UpgradeLogUtil.operate(this.getView(), prefix + AP_LIST, operateKey);
    }

}
