/*
 * Builds a tree of database-sharding templates under a fixed root node "0" and drives the new,
 * edit and delete toolbar buttons for it. showTemplates rebuilds the tree on bind and on each
 * search entered in "searchap1". While it builds, it records each node's parent id in the page
 * cache. showForm later reads that cache to decide the parent passed to the modal template dialog.
 * Delete needs two steps: click validates the selected node and asks for confirmation, and
 * confirmCallBack removes the template after Yes.
 */
package kd.bos.mc.datacenter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mc.service.DbCenterTemplateService;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UserUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;

public class DbCenterTemplateTreeListPlugin extends AbstractTreeListPlugin {

    /**
     * These button keys are also compared against the control key in click; BUTTON_DEL_TEMPLATE
     * doubles as the confirm callback id.
     */
    private static final String BUTTON_NEW_TEMPLATE = "newtemplate";
    private static final String BUTTON_EDIT_TEMPLATE = "edittemplate";
    private static final String BUTTON_DEL_TEMPLATE = "deltemplate";
    /**
     * Id of the synthetic root node, and the parent id given to templates whose "parent" is null.
     */
    private static final String ROOT_ID = "0";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(BUTTON_NEW_TEMPLATE, BUTTON_EDIT_TEMPLATE, BUTTON_DEL_TEMPLATE);
        Search search = this.getControl("searchap1");
        // Each Enter in the search box rebuilds the tree filtered by the typed text.
        search.addEnterListener(new DbCenterTemplateTreeListPlugin.TemplateTreeListSearchEnterListener());
    }

    @Override
    public void afterBindData(EventObject e) {
        // An empty key lists every template; the buttons are hidden for guest users, yet click
        // re-checks the guest flag for each button.
        showTemplates(StringUtils.getEmpty());
        getView().setVisible(!UserUtils.isGuestUser(), BUTTON_NEW_TEMPLATE, BUTTON_EDIT_TEMPLATE, BUTTON_DEL_TEMPLATE);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        // Rebuilds a TreeNode from the event's parent and node ids, with empty text, just to focus
        // the clicked node.
        getTreeListView().getTreeView().focusNode(new TreeNode(e.getParentNodeId().toString(),
                e.getNodeId().toString(), StringUtils.getEmpty()));
    }

    @Override
    public void click(EventObject evt) {
        // Read once for every button; it can be the root "0" or a non-numeric value, which edit
        // and delete reject below.
        String nodeId = getNodeId();
        Vector vector = (Vector)evt.getSource();
        switch (vector.getKey()) {
            case BUTTON_NEW_TEMPLATE:
                if (UserUtils.isGuestUser()) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前用户无该操作权限。",
                            "DbCenterTemplateTreeListPlugin_0", "bos-mc-formplugin", new Object[0]));
                    return;
                }
                if (DbCenterTemplateService.isStandard(nodeId)) {
                    getView().showTipNotification(ResManager.loadKDString("标准模板不可编辑。",
                            "DbCenterTemplateTreeListPlugin_1", "bos-mc-formplugin", new Object[0]));
                    return;
                }
                // 0 marks a new record; unlike edit and delete, new is allowed with the root
                // selected.
                showForm(0L);
                break;
            case BUTTON_EDIT_TEMPLATE:
                if (UserUtils.isGuestUser()) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前用户无该操作权限。",
                            "DbCenterTemplateTreeListPlugin_0", "bos-mc-formplugin", new Object[0]));
                    return;
                }
                if (DbCenterTemplateService.isStandard(nodeId)) {
                    getView().showTipNotification(ResManager.loadKDString("标准模板不可编辑。",
                            "DbCenterTemplateTreeListPlugin_1", "bos-mc-formplugin", new Object[0]));
                    return;
                }
                // Rejects the root and non-numeric ids, so only a real template id reaches
                // Long.parseLong.
                if (!StringUtils.isNumeric(nodeId) || ROOT_ID.equals(nodeId)) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择模板，再执行编辑操作。",
                            "DbCenterTemplateTreeListPlugin_2", "bos-mc-formplugin", new Object[0]));
                    return;
                }
                showForm(Long.parseLong(nodeId));
                break;
            case BUTTON_DEL_TEMPLATE:
                if (UserUtils.isGuestUser()) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前用户无该操作权限。",
                            "DbCenterTemplateTreeListPlugin_0", "bos-mc-formplugin", new Object[0]));
                    return;
                }
                if (DbCenterTemplateService.isStandard(nodeId)) {
                    getView().showTipNotification(ResManager.loadKDString("标准模板不可编辑。",
                            "DbCenterTemplateTreeListPlugin_1", "bos-mc-formplugin", new Object[0]));
                    return;
                }
                if (!StringUtils.isNumeric(nodeId) || ROOT_ID.equals(nodeId)) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择模板，再执行删除操作。",
                            "DbCenterTemplateTreeListPlugin_3", "bos-mc-formplugin", new Object[0]));
                    return;
                }
                // Nothing is deleted here; confirmCallBack does it when the callback id matches
                // BUTTON_DEL_TEMPLATE.
                getView().showConfirm(ResManager.loadKDString("确认删除该模板及分库信息？",
                        "DbCenterTemplateTreeListPlugin_4", "bos-mc-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener(BUTTON_DEL_TEMPLATE));
                break;
            default:
                break;
        }
    }

    /**
     * The node id is read again from the tree model at callback time rather than carried from
     * click.
     */
    public void confirmCallBack(MessageBoxClosedEvent e) {
        if (!e.getResult().equals(MessageBoxResult.Yes)) {
            return;
        }
        if (BUTTON_DEL_TEMPLATE.equals(e.getCallBackId())) {
            String nodeId = getNodeId();
            // A non-numeric id falls back to 0L.
            long id = StringUtils.isNumeric(nodeId) ? Long.parseLong(nodeId) : 0L;
            // The number is looked up before deleting so the log entry can still name the
            // template.
            String number = DbCenterTemplateService.getNumberById(id);

            // Children whose parent equals id are removed first, then the template itself; only
            // this one level of children is matched.
            DeleteServiceHelper.delete("mc_datacenter_db_rule", new QFilter[]{new QFilter("parent", "=", id)});
            DeleteServiceHelper.delete("mc_datacenter_db_rule", new QFilter[]{new QFilter("id" , "=", id)});

            this.getView().updateView();
            this.getView().showSuccessNotification(ResManager.loadKDString(
                    "删除模板成功。", "DbCenterTemplateTreeListPlugin_5", "bos-mc-formplugin", new Object[0]));
            Tools.addLog("datacenter_templat_entity", ResManager.loadKDString("删除",
                    "DbCenterTemplateTreeListPlugin_6", "bos-mc-formplugin", new Object[0]),
                    String.format(ResManager.loadKDString("删除模板[%s]成功", "DbCenterTemplateTreeListPlugin_7",
                                    "bos-mc-formplugin", new Object[0]), number));
        }
    }

    private String getNodeId() {
        return (String) this.getTreeModel().getCurrentNodeId();
    }

    /**
     * The dialog's parent parameter comes from the page cache. The root has no cache entry, so
     * parent becomes "0". When adding (pkId 0) on a top-level node 5 whose cached parent is "0",
     * parent becomes "5". When adding on node 7 under 5, parent stays "5", so the new template is
     * a sibling. When editing, the cached parent is kept.
     */
    private void showForm(long pkId) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("mc_db_template_dialog");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("type", "dbTemplate");
        String nodeId = getNodeId();
        String parent = getPageCache().get(nodeId);
        if (StringUtils.isEmpty(parent)) {
            parent = ROOT_ID;
        } else if (pkId == 0L && ROOT_ID.equals(parent)) {
            parent = nodeId; // 新建模板，树节点就是父亲。
        }
        fsp.setCustomParam("parent", parent);
        fsp.setCustomParam("id", pkId);
        // pkId above 0 selects the edit caption, otherwise the new caption.
        fsp.setCaption(pkId > 0L ?
                ResManager.loadKDString("编辑模板。", "DbCenterTemplateTreeListPlugin_8", "bos-mc-formplugin", new Object[0]) : ResManager.loadKDString("新增模板。", "DbCenterTemplateTreeListPlugin_9", "bos-mc-formplugin", new Object[0]));
        this.getView().showForm(fsp);
    }

    /**
     * 展示查询过的模板，父亲不在查询列表，也要展示父亲。
     * @param searchKey 查询关键字，为空时展示全部模板
     */
    private void showTemplates(String searchKey) {
        // All nodes are cleared first, so repeated searches never leave stale nodes.
        TreeView treeView = this.getTreeListView().getTreeView();
        treeView.deleteAllNodes();
        TreeNode root = new TreeNode(null, ROOT_ID, ResManager.loadKDString("数据中心分库模板",
                "DbCenterTemplateTreeListPlugin_10", "bos-mc-formplugin", new Object[0]));
        root.setIsOpened(true);
        treeView.addNode(root);
        // Seeded with the root id; collects the parent id of every match.
        Set<String> parentIds = new HashSet<>(); // 查询结果的父节点
        parentIds.add(ROOT_ID);
        DynamicObject[] templates = DbCenterTemplateService.getTemplates();
        List<DynamicObject> searchRes = new ArrayList<>(); // 查询的结果列表

        // 根据查询关键字得到 小孩和父亲
        for (DynamicObject tpl : templates) {
            DynamicObject parent = tpl.getDynamicObject("parent");
            boolean isSelfParent = Objects.isNull(parent);
            String parentId = isSelfParent ? ROOT_ID : parent.getPkValue().toString();
            String name = tpl.getString("name");
            String number = tpl.getString("number");
            // An empty key matches all templates; otherwise a case-sensitive substring match on
            // number or name.
            if (!StringUtils.isNotEmpty(searchKey) || number.contains(searchKey) || name.contains(searchKey)) {
                parentIds.add(parentId);
                searchRes.add(tpl);
            }
        }

        // 根据父亲找到查询结果里没有的父亲
        for (DynamicObject tpl : templates) {
            String id = tpl.getString("id");
            if (parentIds.contains(id) && !searchRes.contains(tpl)) {
                searchRes.add(tpl);
            }
        }

        // 根据id升顺排序
        searchRes.sort(Comparator.comparingLong(s -> s.getLong("id")));

        // 放入树中。
        for (DynamicObject tpl : searchRes) {
            DynamicObject parent = tpl.getDynamicObject("parent");
            String parentId = Objects.isNull(parent) ? ROOT_ID : parent.getPkValue().toString();
            String text = String.format("%s(%s)", tpl.getString("name"), tpl.getString("number"));
            String id = tpl.getString("id");
            TreeNode node = new TreeNode(parentId, id, text);
            node.setIsOpened(true);
            treeView.addNode(node);
            // Maps node id to parent id for showForm; entries accumulate across rebuilds and are
            // overwritten per id.
            this.getPageCache().put(id, parentId);
        }
    }

    class TemplateTreeListSearchEnterListener implements SearchEnterListener {

        public void search(SearchEnterEvent searchEnterEvent) {
            DbCenterTemplateTreeListPlugin.this.showTemplates(searchEnterEvent.getText());
        }
    }
}
