/*
 * Drives the management console's main page. Before binding, it either warns an unauthorised
 * normal user or fills the navigation tree from PageMenuManager items, and it picks the logo by
 * language. After the page's data is created, it either asks the user to choose an administrator
 * or runs the permission, password and weak database password checks. Tree clicks go through
 * _openForm, which picks a modal, tab, list or URL opening by menu type and uses the page cache
 * key "Form-"+formId to reactivate a tab that is already open. Named confirm and close callbacks
 * route the user's answers to logout, the password change form or a second password check.
 */
package kd.bos.mc.main;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeMenuNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.TreeMenu;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TreeMenuClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mc.Constants;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.main.pwd.PwdSecondChecker;
import kd.bos.mc.permit.PermissionServiceHelper;
import kd.bos.mc.service.DbConnectionService;
import kd.bos.mc.service.SelfConfService;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.utils.SessionHelper;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UserUtils;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.cache.RootPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;

/**
 * Registers itself for exit button clicks and navigation tree clicks in registerListener. It then
 * dispatches by callback and action ids set in this class, so the string ids passed to
 * ConfirmCallBackListener and CloseCallBack must match the ones tested in confirmCallBack and
 * closedCallBack.
 */
public class MCMainPagePlugin extends AbstractFormPlugin implements ClickListener, ItemClickListener, TreeMenuClickListener {

    /**
     * _openForm opens the configured URL directly only when it contains this form id and also the
     * text "userId"; otherwise it shows the mc_cosmic_guard modal form.
     */
    private static final String COSMIC_GUARD_FORM_ID = "kded_guard_index";
    private static final String BTN_EXIT = "exitbutton";
    private static final Logger LOGGER = LoggerBuilder.getLogger(MCMainPagePlugin.class);

    @Override
    public void beforeBindData(EventObject e) {
        // Runs before the permission check below, so that hasPerm is evaluated after the user's
        // permission signal has been revised.
        UserUtils.revisePermSignal();
        // Only normal users are checked here; other user kinds skip the check and always get the
        // menu. An unauthorised user gets an empty tree and a prompt whose callback logs them out.
        if (UserUtils.isNormalUser() && !PermissionServiceHelper.hasPerm()) {
            tipsNoPerm();
        } else {
            JSONArray appItems = new PageMenuManager().getAppItems();
            renderNavigation(appItems);
        }
        // 根据语言设置左上角logo图
        Lang lang = RequestContext.get().getLang();
        Image image = this.getControl("imageap");
        if (lang == Lang.en_US) {
            image.setUrl("/images/pc/other/logo_cc_abbr_260_72.png");
        } else {
            image.setUrl("/images/pc/other/logo.png");
        }
    }

    /**
     * 打开选择管理员信息的页面
     */
    private void showSelectAdmin() {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("selectadmin");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // The "adminCallBack" id routes the modal's close to closedCallBack, which revalidates and
        // refreshes the view.
        fsp.setCloseCallBack(new CloseCallBack(this, "adminCallBack"));
        this.getView().showForm(fsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        if ("adminCallBack".equals(actionId)) {
            // Only the return value "checkPwd" triggers revalidation, but updateView runs for any
            // close of the admin form, including a null return.
            String returnData = (String)event.getReturnData();
            if ("checkPwd".equals(returnData)) {
                baseValidate();
            }
            this.getView().updateView();
        } else if ("changePwdCallback".equals(actionId)) {
            String returnData = (String)event.getReturnData();
            // An empty or null return from the change password form means no change was made, so
            // no checks are repeated.
            if (StringUtils.isNotEmpty(returnData)) {
                baseValidate();
            }
        } else if ("pwd_second_checker_callback".equals(actionId)) {
            Object returnData = event.getReturnData();
            if (returnData != null && StringUtils.isNotEmpty((String)returnData)) {
                String returnString = (String)returnData;
                // PwdSecondChecker turns the returned string into both the target form id and its
                // open type, and these then follow the normal menu routing.
                this._openForm(PwdSecondChecker.getFormId(returnString),
                    PwdSecondChecker.getFormOpenType(returnString));
            }
        }

    }

    /**
     * Repeats only the permission and password checks. Unlike the direct path in
     * afterCreateNewData, it shows no weak database password notice and records no session login.
     */
    private void baseValidate() {
        permValidate();
        pwdValidate();
    }

    private void permValidate() {
        if (UserUtils.isNormalUser() && !PermissionServiceHelper.hasPerm()) {
            tipsNoPerm();
        }
    }

    private void pwdValidate() {
        if (UserUtils.isOriginPsd()) {
            tipsChangePsd(
                ResManager.loadKDString("当前用户密码为初始密码，请修改密码。", "MCMainPagePlugin_0", "bos-mc-formplugin"));
        } else if (UserUtils.isInvalidPwd()) {
            tipsChangePsd(
                ResManager.loadKDString("当前用户密码已过期，请修改密码。", "MCMainPagePlugin_1", "bos-mc-formplugin"));
        } else {
            // Warns only when fewer than 7 days remain, for example 6 or 0. A value of 7 or more
            // shows nothing.
            int availPeriod = UserUtils.getAvailPeriod();
            if (availPeriod < 7) {
                tipsAvailPeriod(availPeriod);
            }
        }
    }

    private void tipsNoPerm() {
        // 取消按钮显示为“确定”
        Map<Integer, String> btnNameMaps = new HashMap<>();
        // The single button is the Cancel result relabelled as "OK". Whatever the user picks, the
        // "tipsNoPerm" callback logs them out.
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
            ResManager.loadKDString("确定", "MCMainPagePlugin_2", "bos-mc-formplugin"));
        this.getView().showConfirm(ResManager.loadKDString("当前用户未授权，请联系管理员进行授权。",
            "MCMainPagePlugin_3", "bos-mc-formplugin"), "", MessageBoxOptions.OK, ConfirmTypes.Default,
            new ConfirmCallBackListener("tipsNoPerm"), btnNameMaps);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        FormShowParameter showParameter = e.getFormShowParameter();
        // Sets the cache expiry to the current time in milliseconds before the show parameter is
        // serialised into the cache on the next lines.
        showParameter.setCacheExpireTime(System.currentTimeMillis());
        // 存放Cache
        String pageId = showParameter.getAppId() + showParameter.getPageId();
        PageCache cache = new PageCache(pageId);
        cache.put(FormShowParameter.class.getSimpleName(), showParameter.toString());
        // 添加PageId到当前RootPage缓存
        RootPageCache.addPageId(showParameter.getRootPageId(), pageId);
        // Records this page as the session's main page for its root page id.
        SessionManager.getCurrent().putMainPageId(showParameter.getRootPageId(), showParameter.getPageId());
    }

    @Override
    public void registerListener(EventObject e) {
        Button icon = this.getControl(BTN_EXIT);
        icon.addClickListener(this);

        TreeMenu navigationBar = this.getView().getControl("navigationbar");
        navigationBar.addTreeMenuClickListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 设置页面标题
        this.getView().executeClientCommand("setCaption", new Object[] {new Constants().getCosmicMcName()});
        // The admin selection form is shown only when permission checking is on, no admin is set
        // yet and the user is not a guest. In that case the checks run later, from its close
        // callback.
        if (UserUtils.isCheckPerm() && !UserUtils.hasAdmin() && !UserUtils.isGuestUser()) {
            showSelectAdmin();
        } else {
            permValidate();
            pwdValidate();
            weakPsdValidate();
            // 增加会话记录
            new SessionHelper(UserUtils.getUserId()).login();
        }
    }

    private void tipsAvailPeriod(int day) {
        // 取消按钮显示为“确定”
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
            ResManager.loadKDString("确定", "MCMainPagePlugin_2", "bos-mc-formplugin"));
        String msg = String.format(
            ResManager.loadKDString("您的密码还有%s天过期，请及时修改密码。", "MCMainPagePlugin_4", "bos-mc-formplugin"), day + 1);
        this.getView().showConfirm(msg, "", MessageBoxOptions.OK, ConfirmTypes.Default, new ConfirmCallBackListener(),
            btnNameMaps);
    }

    private void tipsChangePsd(String msg) {
        // OK and Cancel both go to "show_change_pwd": Yes opens the change password form, and any
        // other answer logs the user out.
        this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default,
            new ConfirmCallBackListener("show_change_pwd"));
    }

    private void renderNavigation(JSONArray menuArray) {
        // 构建树菜单
        List<TreeMenuNode> nodeList = createTreeMenu(menuArray);
        TreeMenu navigationBar = this.getView().getControl("navigationbar");
        navigationBar.addNodes(nodeList);
    }

    /**
     * Builds a two pass tree. Entries without a parentId become top-level nodes under "root"; all
     * others are grouped by parentId and attached afterwards, so the order of the input array does
     * not matter. For example, a child listed before its parent still lands under that parent.
     * Top-level order follows the input, and a child whose parentId matches no reachable node is
     * never added.
     */
    private List<TreeMenuNode> createTreeMenu(JSONArray menus) {
        List<TreeMenuNode> parentNodes = new ArrayList<>();
        Map<String, List<TreeMenuNode>> childNodesMap = new HashMap<>();
        for (int i = 0; i < menus.size(); i++) {
            JSONObject menu = menus.getJSONObject(i);
            String text = menu.getString("name");
            String menuId = menu.getString("id");
            String imageUrl = menu.getString("imageUrl");
            String parentId = menu.getString("parentId");
            if (StringUtils.isEmpty(parentId)) {
                // 无父ID，一级菜单
                parentNodes.add(new TreeMenuNode("root", menuId, text, imageUrl, imageUrl));
            } else {
                // 二级菜单
                if (Objects.isNull(childNodesMap.get(parentId))) {
                    // Creates the child list the first time a given parentId is seen, so siblings
                    // share one list in input order.
                    childNodesMap.put(parentId, new ArrayList<>());
                }
                childNodesMap.get(parentId).add(new TreeMenuNode(parentId, menuId, text, imageUrl, imageUrl));
            }
        }
        addChildNodes(parentNodes, childNodesMap);
        return parentNodes;
    }

    /**
     * Depth first: each node's children get their own children attached before they are added to
     * the node, so nesting deeper than two levels is also built.
     */
    private static void addChildNodes(List<TreeMenuNode> nodes, Map<String, List<TreeMenuNode>> childNodesMap) {
        for (TreeMenuNode pn : nodes) {
            List<TreeMenuNode> children = childNodesMap.get(pn.getId());
            if (Objects.isNull(children)) {
                continue;
            }
            addChildNodes(children, childNodesMap);
            pn.addChildren(children);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        // Exit asks for confirmation first, and only a Yes answer in confirmCallBack writes the
        // exit log and logs out.
        if ("exitbutton".equals(key)) {
            this.getView()
                .showConfirm(
                    ResManager.loadKDString("您确定要退出管理中心吗？", "MCMainPagePlugin_5", "bos-mc-formplugin"),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("exit_comfirm", this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        // The exit log entry is written before logout, while the current user's session is still
        // present.
        if ("exit_comfirm".equals(callBackId) && MessageBoxResult.Yes.equals(evt.getResult())) {
            // 记录退出日志
            Tools.addLog("mc_main_console",
                ResManager.loadKDString("退出", "MCMainPagePlugin_6", "bos-mc-formplugin"),
                ResManager.loadKDString("退出成功", "MCMainPagePlugin_7", "bos-mc-formplugin"));
            loginout();
        } else if ("tipsNoPerm".equals(callBackId)) {
            loginout();
        } else if ("show_change_pwd".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                showResetPwd();
            } else {
                // Declining to change an initial or expired password ends the session, so the user
                // cannot continue without changing it.
                loginout();
            }
        }
    }

    /**
     * 显示重置密码表单
     */
    private void showResetPwd() {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("mc_change_pwd");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "changePwdCallback"));
        // The change password form receives the current user id and logout "true" as string custom
        // parameters. Its result comes back through "changePwdCallback".
        fsp.setCustomParam("userId", String.valueOf(UserUtils.getUserId()));
        fsp.setCustomParam("logout", "true");
        this.getView().showForm(fsp);
    }

    /**
     * 退出登陆
     */
    private void loginout() {
        logout(this.getView());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("mbexit".equalsIgnoreCase(evt.getItemKey())) {
            this.loginout();
        }
    }

    @Override
    public void treeMenuClick(TreeNodeEvent treeNodeEvent) {
        String nodeId = getNodeId(treeNodeEvent);
        // 处理跳转type，并打开界面
        String type = PageMenuManager.getOpenType(nodeId);
        // Admins clicking any form in PwdSecondChecker.CHECK_FORMS must pass a second password
        // check first. The form is then opened from the "pwd_second_checker_callback" branch of
        // closedCallBack.
        if (UserUtils.isAdmin() && ArrayUtils.contains(PwdSecondChecker.CHECK_FORMS, nodeId)) {
            PwdSecondChecker.showUserSecondCheck(this.getView(), this, nodeId, type, UserUtils.getUserId());
            return;
        }
        this._openForm(nodeId, type);
    }

    private void _openForm(String formId, String type) {
        // A missing open type becomes "LIST", so a node with no configured type opens as a list in
        // a new tab.
        if (StringUtils.isEmpty(type)) {
            type = "LIST";
        }
        switch (type) {
            case "ENTITY":
                this.openForm(formId, "");
                break;
            case "MODAL":
                this.openForm(formId, "MODAL");
                break;
            case "LINK":
                // 打开宇宙卫士
                String guardUrl = SystemParam.getCosmicGuard();
                // Both substrings must be present for the URL to open directly; for example, a URL
                // with the form id but no "userId" falls back to the modal form.
                if (guardUrl.contains(COSMIC_GUARD_FORM_ID) && guardUrl.contains("userId")) {
                    getView().openUrl(guardUrl);
                } else {
                    FormShowParameter fsp = new FormShowParameter();
                    fsp.setFormId("mc_cosmic_guard");
                    fsp.getOpenStyle().setShowType(ShowType.Modal);
                    this.getView().showForm(fsp);
                }
                break;
            default:
                this.openFormList(formId);
                break;
        }

    }

    private void openFormList(String formId) {
        if (activeView(formId)) {
            return;
        }
        // 列表
        this.showFormListView(formId);
    }

    private boolean activeView(String formId) {
        // Looks up the page id stored when the form was last opened as a tab. A stale id whose
        // view no longer exists returns false, and the form is opened again under the same derived
        // page id.
        String pageId = this.getPageCache().get("Form-" + formId);
        Tab tab = this.getView().getMainView().getControl("_submaintab_");
        // 根据pageid获取查看该页面是否打开
        if (StringUtils.isNotEmpty(pageId)) {
            IFormView view = this.getView().getMainView().getViewNoPlugin(pageId);
            if (Objects.nonNull(view)) {
                // 激活已打开的页签
                tab.activeTab(pageId);
                // Sending the main view's form action pushes the tab activation to the client.
                this.getView().sendFormAction(this.getView().getMainView());
                return true;
            }
        }
        return false;
    }

    private void openForm(String formId, String openType) {
        if (activeView(formId)) {
            return;
        }
        // 表单
        this.showFormView(formId, openType);
    }

    private void showFormView(String formId, String openType) {
        Map<String, Object> para = new HashMap<>();
        para.put("formId", formId);
        FormShowParameter fsp = FormShowParameter.createFormShowParameter(para);
        // Page ids are derived as formId + ":" + main page id, so each form has at most one tab
        // per main page. For example, "mc_x" on main page "p1" becomes "mc_x:p1".
        String pageId = formId + ":" + this.getView().getMainView().getPageId();

        // Modal forms get neither the derived page id nor a cache entry, so activeView does not
        // find them on a later click.
        if ("MODAL".equals(openType)) {
            fsp.getOpenStyle().setShowType(ShowType.Modal);
        } else {
            fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            fsp.setPageId(pageId);
            this.getPageCache().put("Form-" + formId, pageId);
        }
        this.getView().showForm(fsp);
    }

    private void showFormListView(String formId) {
        // 操作日志列表单独处理
        if ("mc_log_operation_v3".equals(formId) || "bos_log_admin_operation".equals(formId)) {
            showFormListView4LogV3(formId);
        } else {
            ListShowParameter lsp = new ListShowParameter();
            String pageId = formId + ":" + this.getView().getMainView().getPageId();
            lsp.setBillFormId(formId);
            lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            lsp.setHasRight(true);
            lsp.setPageId(pageId);
            // 过滤掉API网关的云服务配置到管理后台中
            if ("openapi_3rdapps".equals(formId)) {
                // Excludes rows whose name matches "mc_api" from this list.
                lsp.getListFilterParameter().setFilter(QFilter.notLike("name", "mc_api"));
            }
            this.getView().showForm(lsp);
            // The cache entry is written after showForm. The view is then looked up by the same
            // page id to hide import and export buttons.
            this.getPageCache().put("Form-" + formId, pageId);
            // 第三方应用管理界面，隐藏导入导出相关按钮
            if (!"openapi_3rdapps".equals(formId)) {
                return;
            }
            IFormView trdView = this.getView().getView(pageId);
            // If the view cannot be found by that page id, the list stays open with its buttons
            // unchanged.
            if (Objects.isNull(trdView)) {
                return;
            }
            trdView.setVisible(Boolean.FALSE, "importdata", "importdetails", "exportdata_expt", "exportbylist",
                "exportdata", "exportlog", "importexport_userset");
            this.getView().sendFormAction(trdView);
        }

    }

    private void showFormListView4LogV3(String formId) {
        ListShowParameter lsp = new ListShowParameter();
        // 如果是管理员操作日志，增加过滤条件，只筛选管理员操作日志
        if ("bos_log_admin_operation".equals(formId)) {
            // Passes usertype "1" so the list is filtered to admin operation log rows.
            lsp.setCustomParam("usertype", "1");
        }
        String pageId = formId + ":" + this.getView().getMainView().getPageId();
        lsp.setBillFormId(formId);
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        lsp.setHasRight(true);
        lsp.setPageId(pageId);
        this.getView().showForm(lsp);
        this.getPageCache().put("Form-" + formId, pageId);
        // 隐藏部分按钮
        IListView view = (IListView)this.getView().getView(pageId);
        if ("bos_log_admin_operation".equals(formId)) {
            view.setVisible(Boolean.FALSE, "bar_set");
        } else if ("mc_log_operation_v3".equals(formId)) {
            view.setVisible(Boolean.FALSE, "logarchive", "archive_search", "history_operation_log");
        }
        this.getView().sendFormAction(view);
    }

    private String getNodeId(TreeNodeEvent treeNodeEvent) {
        // Casts the node id to a String when present and returns null otherwise. A null id then
        // reaches PageMenuManager.getOpenType and _openForm unchanged.
        return Objects.isNull(treeNodeEvent.getNodeId()) ? null : (String)treeNodeEvent.getNodeId();
    }

    @Override
    public void treeMenuDoubleClick(TreeNodeEvent event) {
        // A double click on a menu node raises UnsupportedOperationException with a localised
        // message instead of opening anything.
        throw new UnsupportedOperationException(
            ResManager.loadKDString("不要乱点", "MCMainPagePlugin_8", "bos-mc-formplugin"));
    }

    private void weakPsdValidate() {

        // The notice defaults to on, so a missing or non-numeric stored time shows it.
        boolean needNotice = true;
        String time = SelfConfService.getMCSelfConf("weakdbpsdnoticetime");
        if (Objects.nonNull(time) && StringUtils.isNumeric(time)) {
            // The stored value is read as epoch milliseconds. For example, a time stored 10 days
            // ago gives an interval under 30 days, so the notice is skipped.
            long interval = System.currentTimeMillis() - Long.parseLong(time);
            // 距上次提醒已超过30天，展示提醒
            needNotice = interval >= DateUtils.getDayTimestamp(30);
        }

        if (!needNotice) {
            return;
        }

        // With no weak password database ids, no notice is shown.
        List<Long> weakPsdDbIds = DbConnectionService.getWeakPsdDbIds();
        if (weakPsdDbIds.isEmpty()) {
            return;
        }

        // Failure to show the notice is logged at info level and does not interrupt the rest of
        // page creation.
        try {
            this.showWeakDbNotice(weakPsdDbIds);
        } catch (Exception e) {
            LOGGER.info(ResManager.loadKDString("弹出消息公告失败：{}", "MCMainPagePlugin_11", "bos-mc-formplugin"),
                e.getMessage());
        }
    }

    private void showWeakDbNotice(List<Long> weakPsdDbIds) {

        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("mc_msg_notice");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("title",
            ResManager.loadKDString("更改密码提醒", "MCMainPagePlugin_9", "bos-mc-formplugin"));
        fsp.setCustomParam("content",
            ResManager.loadKDString(
                "<div style='font-weight: bold; padding: 0 10px; line-height: 26px'><div>尊敬的用户：</div>"
                    + "通过系统检测，您的数据库密码安全度不高，存在被攻击的可能。"
                    + "请尽快更改数据库密码，避免出现不必要的损失。</div>",
                "MCMainPagePlugin_10", "bos-mc-formplugin"));
        fsp.setCustomParam("detail", "showWeakDbConnection");
        // The weak password database ids are passed as the "extra" parameter, together with detail
        // "showWeakDbConnection", for the notice form to use.
        fsp.setCustomParam("extra", weakPsdDbIds);
        this.getView().showForm(fsp);
    }

    /**
     * Static, so other views can reuse it. It records the session logoff for the current user,
     * then queues a client "openUrl" action to auth/logout.do with openStyle "0", which takes the
     * browser to the platform logout.
     */
    public static void logout(IFormView formView) {
        // 用户在配置管理页面退出登录成功后，更新会话记录
        new SessionHelper(UserUtils.getUserId()).logoff();
        IClientViewProxy proxy = formView.getService(IClientViewProxy.class);
        // 让用户下线
        Map<String, String> mpURL = new HashMap<>();
        mpURL.put("url", "auth/logout.do");
        mpURL.put("openStyle", "0");
        proxy.addAction("openUrl", mpURL);
    }

}
