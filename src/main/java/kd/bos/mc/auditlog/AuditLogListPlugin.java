/*
 * Drives the audit log list with a tree built from the PageMenuManager app items, leaving out the
 * about and audit log forms. Clicking a node refreshes the list. setFilter then narrows rows to
 * the business object numbers under that node, rejects operation-time ranges longer than 3 times
 * 31 days, and sorts by operation date descending. Before each page is shown, every row gets a
 * business object name looked up by form id in the same menu items. List operations open the
 * per-user history list, open a detail dialog, or call MCAduitLog.flush on refresh.
 */
package kd.bos.mc.auditlog;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mc.main.PageMenuManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class AuditLogListPlugin extends StandardTreeListPlugin {

    private static final String BTN_NEW = "btnnew";
    private static final String BTN_EDIT = "btnedit";
    private static final String BTN_DELETE = "btndel";

    private static final String OP_VIEW_HISTORYLOG = "viewhistorylog";
    private static final String OP_VIEW_DETAILS = "viewdetails";

    private static final String OP_REFRESH = "refresh";

    /**
     * Form ids dropped from every menu lookup, so these forms never appear as tree nodes or as
     * name sources.
     */
    private static final List<String> IGNORE_MENU_FORM_IDS = Arrays.asList("mc_about", "mc_audit_log");

    @Override
    public void initialize() {
        super.initialize();
        // Hidden at start; initTree also disables the same buttons after building the tree.
        getView().setVisible(false, BTN_NEW, BTN_EDIT, BTN_DELETE);
    }

    public void initializeTree(EventObject e) {
        initTree();
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        // Refreshing the list makes setFilter run again with the newly selected node.
        super.treeNodeClick(e);
        BillList billList = this.getControl("billlistap");
        billList.refresh();
    }

    public void refreshNode(RefreshNodeEvent e){
        // Children come from the tree built in initTree, not from a new menu query; an unknown
        // node id or a leaf gives an empty list.
        String nodeId = e.getNodeId().toString();
        List<TreeNode> childNodes = getChildNodes(nodeId);
        e.setChildNodes(childNodes);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qfilters = e.getQFilters();

        // check examines only opdate filters; a failure aborts the query with a message naming the
        // 3-month limit.
        boolean checkResult = this.check(qfilters);
        if (!checkResult) {
            throw new KDBizException(String.format(ResManager.loadKDString("操作时间查询范围不能超过%d个月。", "AuditLogListPlugin_0", "bos-mc-formplugin"), 3));

        }

        String nodeId = getTreeModel().getCurrentNodeId().toString();
        // The root node "-1" stands for all business objects, so no bizobjnumber condition is
        // added for it.
        if (!getTreeModel().getRoot().getId().equals(nodeId)) {
            e.getQFilters().add(new QFilter("bizobjnumber", "in", getBizObjNumberByTreeId(nodeId)));
        }
        String orderBys = "opdate DESC";
        e.setOrderBy(orderBys);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        if (args.getSource() instanceof FormOperate) {
            FormOperate operate = (FormOperate) args.getSource();
            String operateKey = operate.getOperateKey();
            // Every operation reads the selected keys, but the history and details handlers use
            // only the first one.
            Object[] pks = args.getListSelectedData().getPrimaryKeyValues();
            List<Object> pkId = Arrays.asList(pks);
            switch (operateKey) {
                case OP_VIEW_HISTORYLOG:
                    viewHistoryLog(pkId);
                    break;
                case OP_VIEW_DETAILS:
                    viewDetails(pkId);
                    break;
                case OP_REFRESH:
                    MCAduitLog.flush();
                    break;
            }
        }
    }

    public void beforePackageData(BeforePackageDataEvent evt) {
        DynamicObjectCollection coll = evt.getPageData();
        if (coll.isEmpty()) {
            return;
        }
        // The menu is loaded once per page and searched linearly for each row.
        List<JSONObject> menuNodes = getMenuNodes();

        try {
            for (DynamicObject c : coll) {
                String bizobjnumber = c.getString("bizobjnumber");
                // The first menu item whose formid equals the row's bizobjnumber supplies the
                // name; rows with no match keep their existing bizobjname.
                Optional<JSONObject> optional = menuNodes.stream().filter(p -> p.getString("formid").equals(bizobjnumber)).findFirst();
                optional.ifPresent(jsonObject -> c.set("bizobjname", jsonObject.get("name")));
            }
        } catch (Exception e) {
            // Any failure while reading or setting row fields ends the loop for the remaining rows
            // and shows a tip asking to unhide the bizobjnumber column.
            getView().showTipNotification(ResManager.loadKDString("业务对象编码字段[bizobjnumber]已被隐藏，请调整列表设置。", "AuditLogListPlugin_2", "bos-mc-formplugin"));
        }


    }


    private List<TreeNode> getChildNodes(String parentId) {

        TreeNode root = getTreeModel().getRoot();
        TreeNode parent = root.getTreeNode(parentId, 20);
        return parent != null && parent.getChildren() != null && !parent.getChildren().isEmpty() ? parent.getChildren() : new ArrayList<>();
    }

    private void viewHistoryLog(List<Object> pkId) {
        String historyBillFormId = "mc_history_audit_log_view";
        // Loads the first selected record to get the user and business object that the history
        // list is filtered on.
        DynamicObject object = BusinessDataServiceHelper.loadSingle(pkId.get(0), "mc_audit_log");
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");
        lsp.setBillFormId(historyBillFormId);
        ListFilterParameter listFilterParameter = new ListFilterParameter();

        // The user reference is matched by its masterid, and the same value goes into the page id
        // below.
        Long userId = object.getDynamicObject("userid").getLong("masterid");
        String bizobjnumber = object.get("bizobjnumber").toString();

        listFilterParameter.setFilter(new QFilter("userid", "=", userId).and(new QFilter("bizobjnumber", "=", bizobjnumber)));
        String orderBys = "opdate DESC";
        listFilterParameter.setOrderBy(orderBys);
        lsp.setListFilterParameter(listFilterParameter);
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        // Joining the current page id, user id and business object number gives each user and
        // object pair its own page id.
        String pageId = this.getView().getPageId() + "_" + userId + "_" + bizobjnumber;
        lsp.setPageId(pageId);
        this.getView().showForm(lsp);

    }

    private void initTree() {

        // The root node, with id "-1" and an empty parent id, stands for all business objects and
        // starts expanded.
        TreeNode root = new TreeNode();
        root.setText(ResManager.loadKDString("全部", "AuditLogListPlugin_1", "bos-mc-formplugin"));
        root.setParentid("");
        root.setId("-1");
        root.setIsOpened(true);

        String rootId = root.getId();

        List<JSONObject> menuNodes = getMenuNodes();


        // Menu items with an empty parentId become the top level; buildChildTree then attaches
        // their descendants recursively.
        List<JSONObject> parentObjects = menuNodes.stream().filter(p -> StringUtils.isEmpty(p.getString("parentId"))).collect(Collectors.toList());

        for (JSONObject parentObject : parentObjects) {
            TreeNode treeNode = new TreeNode(rootId, parentObject.getString("id"), parentObject.getString("name"), false);
            root.addChild(buildChildTree(treeNode, menuNodes));
        }
        this.getTreeModel().setRoot(root);
        this.getTreeModel().setCurrentNodeId(root.getId());

        this.getView().setEnable(false, BTN_NEW, BTN_EDIT, BTN_DELETE);
    }

    /**
     * Collects the node id plus the form ids from getChildFormIds, keeps menu items whose id is in
     * that list, and returns their formid values for the "in" filter.
     */
    private List<String> getBizObjNumberByTreeId(String id) {
        List<String> ids = new ArrayList<>();
        ids.add(id);
        ids.addAll(getChildFormIds(id));
        return getMenuNodes().stream().filter(p -> ids.contains(p.getString("id"))).map(p -> p.getString("formid")).collect(Collectors.toList());
    }

    /**
     * Depth-first: for each menu item whose parentId equals this node's id, it builds a child
     * node, recurses into it, then adds it. The full list is scanned at every node, so cost grows
     * with items times nodes.
     */
    public TreeNode buildChildTree(TreeNode pnode, List<JSONObject> menuNodes) {
        for (JSONObject menuNode : menuNodes) {
            if (pnode.getId().equals(menuNode.getString("parentId")))
            {
                TreeNode treeNode = new TreeNode(pnode.getId(), menuNode.getString("id"), menuNode.getString("name"), false);
                pnode.addChild(buildChildTree(treeNode, menuNodes));
            }
        }
        return pnode;
    }

    /**
     * Returns the formid of every menu item whose id equals the given id, followed by the formids
     * of all its descendants; an id with no matching item gives an empty list.
     */
    public static List<String> getChildFormIds(String id) {
        List<String> formIds = new ArrayList<>();
        List<JSONObject> menuNodes = getMenuNodes();
        for (JSONObject menuNode : getMenuNodes()) {
            String formId = menuNode.getString("id");
            if (id.equals(formId)) {
                formIds.add(menuNode.getString("formid"));
                addChildFormIds(formId, menuNodes, formIds);
            }
        }
        return formIds;
    }

    /**
     * Rebuilds the list from PageMenuManager on every call, casting each app item to JSONObject
     * and dropping the ignored form ids.
     */
    public static List<JSONObject> getMenuNodes() {
        JSONArray appItems = new PageMenuManager().getAppItems();
        return appItems.stream().map(p -> ((JSONObject) p)).filter(p -> !IGNORE_MENU_FORM_IDS.contains(p.getString("formid"))).collect(Collectors.toList());
    }

    private static void addChildFormIds(String parentId, List<JSONObject> menuNodes, List<String> formIds) {
        // Stopping on an empty parent id keeps top-level items, whose parentId is empty, from
        // being collected as children.
        if (StringUtils.isEmpty(parentId))
            return;
        List<JSONObject> childFormIds = menuNodes.stream().filter(p -> parentId.equals(p.getString("parentId"))).collect(Collectors.toList());
        for (JSONObject childFormId : childFormIds) {
            // Each child's formid is added before its own children's, giving pre-order.
            formIds.add(childFormId.getString("formid"));
            addChildFormIds(childFormId.getString("id"), menuNodes, formIds);
        }
    }

    /**
     * Returns false when an opdate filter with nested conditions spans more than 93 days; filters
     * on other fields, or without nests, are skipped.
     */
    private boolean check(List<QFilter> qfilters) {
        //查询日志时段不能查过3个月
        int intervalMonth = 3;
        boolean checkResult = true;
        if (qfilters == null || qfilters.isEmpty()) return true;
        String operateTimeFieldName = "opdate";
        for (QFilter filter : qfilters) {
            if (!operateTimeFieldName.equals(filter.getProperty())) continue;

            String filterStr = filter.toString();
            List<QFilter.QFilterNest> qfilterNests = filter.getNests(true);
            if (qfilterNests == null || qfilterNests.isEmpty()) continue;

            //从过滤条件文本中取出引号内的起止时间
            filterStr = filterStr.substring(filterStr.indexOf('\'') + 1);
            // For text such as opdate >= 'A' and opdate <= 'B', the first cut leaves A' onward, so
            // startTime is A; the next two cuts skip the closing and opening quotes, so endTime is
            // B.
            String startTime = filterStr.substring(0, filterStr.indexOf('\''));
            filterStr = filterStr.substring(filterStr.indexOf('\'') + 1);
            filterStr = filterStr.substring(filterStr.indexOf('\'') + 1);
            String endTime = filterStr.substring(0, filterStr.indexOf('\''));

            try {
                //yyyy-MM-dd HH:mm:ss
                DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                LocalDateTime start = LocalDateTime.parse(startTime, dateTimeFormatter);
                LocalDateTime end = LocalDateTime.parse(endTime, dateTimeFormatter);
                // Counts whole days; e.g. 94 days exceeds 3 * 31 = 93 and fails, while 93 passes.
                // Each opdate filter overwrites checkResult, so the last one parsed decides.
                long duration = ChronoUnit.DAYS.between(start, end);

                if (duration > intervalMonth * 31) {
                    checkResult = false;
                } else {
                    checkResult = true;
                }
            } catch (Exception ex) {
                // A time that does not parse returns the result so far (true unless an earlier
                // opdate filter failed) without checking later filters.
                return checkResult;

            }
        }

        return checkResult;
    }

    private void viewDetails(List<Object> pkId) {
        // Opens the detail form as a modal dialog and passes the first selected key as the "pkId"
        // custom parameter.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("mc_audit_log_detail");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("pkId", pkId.get(0));
        getView().showForm(fsp);
    }
}
