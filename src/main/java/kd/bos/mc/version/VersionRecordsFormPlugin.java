/*
 * Drives a page that lists version and patch records for one data center, split into categories
 * picked from a tree. Data-center choice is limited to the tenant ids passed in the form's custom
 * parameters, and the first match becomes the default when the form opens. The focused tree node
 * id drives three list hooks: setFilter builds the category filter plus a data-center condition,
 * createListColumns toggles the type column, and createListDataProvider builds a provider keyed by
 * category and data center. Tree clicks and data-center changes send the list back to its first
 * page, and both stop or empty the list while no data center is set.
 */
package kd.bos.mc.version;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mc.common.utils.FormUtil;
import kd.bos.mc.upgrade.PatchXmlUtil;
import kd.bos.mc.utils.DynamicObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class VersionRecordsFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, CreateListDataProviderListener,
        BeforeF7SelectListener, AfterF7SelectListener, SetFilterListener, CreateListColumnsListener {

    /**
     * Control keys of the category tree, the record list and the data-center field; DATACENTER is
     * also the model property read in setFilter and createListDataProvider.
     */
    private static final String TREE_TYPES = "tree_types";
    private static final String LIST = "list";
    private static final String DATACENTER = "datacenter";


    /**
     * List listeners are attached here so they are in place for the list's column, data provider
     * and filter events; tree and F7 listeners are attached in registerListener.
     */
    @Override
    public void initialize() {
        super.initialize();
        BillList list = this.getControl(LIST);
        list.addCreateListColumnsListener(this);
        list.addCreateListDataProviderListener(this);
        list.addSetFilterListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView types = this.getControl(TREE_TYPES);
        types.addTreeNodeClickListener(this);
        BasedataEdit datacenter = this.getControl(DATACENTER);
        datacenter.addBeforeF7SelectListener(this);
        datacenter.addAfterF7SelectListener(this);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // queryOne returns a single row, so with several tenant data centers the default is
        // whichever the query yields first, and with none the field stays empty.
        QFilter filter = new QFilter("tenantid", "in", getTenantIds());
        DynamicObject datacenter = QueryServiceHelper.queryOne("mc_datacenter_entity", "id", filter.toArray());
        if (datacenter != null) {
            this.getModel().setValue(DATACENTER, datacenter.getLong("id"));//获取数据中心，默认查第一条数据中心
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The first node, vr, gets focus on each bind, so getProductType has a focus id from the
        // start.
        initTreeNodes();
        FormUtil.hideListSetting(this.getView(), LIST);
    }

    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if (StringUtils.equals(key, DATACENTER)) {//数据中心只显示当前租户下的
            // Uses the same tenant filter as afterCreateNewData, so the picker offers only data
            // centers that could also be the default.
            QFilter filter = new QFilter("tenantid", "in", getTenantIds());
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(filter);
        }

    }

    public void afterF7Select(AfterF7SelectEvent e) {
        Object source = e.getSource();
        if (source instanceof BasedataEdit) {
            String key = ((BasedataEdit) source).getKey();
            if (!StringUtils.equals(key, DATACENTER)) {
                return;
            }
            BillList list = this.getControl(LIST);
            Object value = e.getInputValue();
            // A chosen value sends the list back to page 0 for the new data center; a cleared one
            // shows the same tip as treeNodeClick and empties the list.
            if (value != null) {
                list.setPageIndex(0);
            } else {
                getView().showTipNotification(ResManager.loadKDString("请先选择数据中心。", "VersionRecordsFormPlugin_0", "bos-mc-formplugin", new Object[0]));
                list.clearData();
            }
        }
    }


    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        DynamicObject datacenter = (DynamicObject) this.getModel().getValue(DATACENTER);
        // With no data center set, the click is cancelled and the list is not refreshed.
        if (datacenter == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择数据中心。", "VersionRecordsFormPlugin_0", "bos-mc-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }

        BillList list = this.getControl(LIST);
        // Page 0 is set first because the previous category's page index may not exist in the new
        // category.
        list.setPageIndex(0);
        list.refresh();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        String type = getProductType();
        QFilter filter;
        // Example: with node eme focused and data center 42, the filter is type = eme or formatver
        // = 3.1, and datacenterid = 42 is then added with and.
        switch (type) {
            case "vr":
                List<String> vr = Lists.newArrayList("v", "r");
                filter = new QFilter("type", "in", vr);
                break;
            case "eme":
                filter = new QFilter("type", "=", "eme");
                filter.or("formatver", "=", "3.1");
                break;
            case "cp":
                filter = new QFilter("type", "=", "cp");
                filter.or("formatver", "=", "4.1");
                break;
            case "ptc":
                List<String> ptc = Lists.newArrayList("ptc", "ptcm");
                filter = new QFilter("type", "in", ptc);
                filter.or("formatver", "=", "4.2");
                break;
            // Third-party node: records typed third, or records whose isv is not the official
            // publisher, whose product number is neither cosmic_bos nor cosmic_biz, and whose
            // formatver is not in PatchXmlUtil.sepVersion.
            case "third": {
                List<String> cosmic = Arrays.asList("cosmic_bos", "cosmic_biz");
                filter = new QFilter("type", "=", "third");
                //发布方不是官方，且非宇宙补丁
                QFilter qFilter = new QFilter("isv", "!=", "kingdee");
                qFilter.and("productnumber", "not in", cosmic);
                qFilter.and("formatver", "not in", PatchXmlUtil.sepVersion);
                filter.or(qFilter);
                break;
            }
            // Reached for any focus id other than the five nodes built in initTreeNodes:
            // official-publisher records whose type falls outside the other categories, or is
            // empty, a single space, or null.
            default: {
                //发布方是官方
                filter = new QFilter("isv", "=", "kingdee");
                List<String> other = Lists.newArrayList("v", "r", "eme", "cp", "ptc", "ptcm");
                List<String> space = Lists.newArrayList("", " ");
                // 非年度或季度或紧急或专属或专项补丁 且有type属性的
                QFilter qFilter = new QFilter("type", "not in", other);
                // 为空格，为null
                qFilter.or("type", "in", space);
                qFilter.or("type", "is null", null);
                filter.and(qFilter);
                break;
            }
        }
        // Every branch ends with this condition, which takes the primary key of the datacenter
        // field.
        long dcId = DynamicObjectUtils.getPkValue(this.getModel().getDataEntity(true), DATACENTER);
        filter.and("datacenterid", "=", dcId);//根据数据中心进行过滤
        e.addCustomQFilter(filter);
    }

    @Override
    public void createListColumns(BeforeCreateListColumnsArgs e) {
        String type = getProductType();
        IListColumn listColumn = e.getListColumn("type");
        // The type column gets visibility value 63 only under the ptc node, where both ptc and
        // ptcm types appear; every other node passes 0.
        int visible = StringUtils.equals(type, "ptc") ? 63 : 0;
        listColumn.setVisible(visible);
    }

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs e) {
        String type = getProductType();
        long dcId = DynamicObjectUtils.getPkValue(this.getModel().getDataEntity(true), DATACENTER);
        // The provider's cache key combines category and data center, so a count stored for one
        // pair is not read for another.
        e.setListDataProvider(new VersionsListDataProvider(this.getPageCache(), type, dcId));
    }

    private String getProductType() {
        TreeView types = this.getControl(TREE_TYPES);
        String type = types.getTreeState().getFocusNodeId();
        // A blank focus id falls back to vr, the first node.
        return StringUtils.isBlank(type) ? "vr" : type;
    }

    private void initTreeNodes() {
        // Node ids double as the category codes that setFilter switches on.
        List<TreeNode> nodes = new ArrayList<>(6);
        nodes.add(new TreeNode("", "vr", ResManager.loadKDString("年度/季度版本", "VersionRecordsFormPlugin_1", "bos-mc-formplugin", new Object[0])));
        nodes.add(new TreeNode("", "eme", ResManager.loadKDString("紧急补丁", "VersionRecordsFormPlugin_3", "bos-mc-formplugin", new Object[0])));
        nodes.add(new TreeNode("", "cp", ResManager.loadKDString("专项补丁", "VersionRecordsFormPlugin_4", "bos-mc-formplugin", new Object[0])));
        nodes.add(new TreeNode("", "ptc", ResManager.loadKDString("专属补丁", "VersionRecordsFormPlugin_5", "bos-mc-formplugin", new Object[0])));
        nodes.add(new TreeNode("", "third", ResManager.loadKDString("开发版本(二开)", "VersionRecordsFormPlugin_6", "bos-mc-formplugin", new Object[0])));
        TreeView types = this.getControl(TREE_TYPES);
        types.addNodes(nodes);
        types.focusNode(nodes.get(0));
    }

    private List<Long> getTenantIds() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Unchecked cast of the tenantIds custom parameter; when it is absent, an empty list is
        // used in the tenant filters.
        return (List<Long>) customParams.getOrDefault("tenantIds", new ArrayList<>());

    }
}
