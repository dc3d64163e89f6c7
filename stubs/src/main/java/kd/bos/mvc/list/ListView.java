// Stand-in for the host platform's list view: the rows of an entity, their selection and the list operations.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.TextColumnDesc;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ITreeListView;
import kd.bos.list.ITreeModel;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.FormMeta;
import kd.bos.runner.Host;
import kd.bos.runner.Operations;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListView extends FormView implements IListView {
    private static final String BILL_LIST = "billlistap";
    private static final int PAGE_SIZE = 100;
    private List<DynamicObject> rows = new ArrayList<>();
    /** the cells of each row as packaged for the client, by column */
    private final List<Map<String, Object>> cells = new ArrayList<>();
    private boolean bound;
    /** The conditions the user set on the list's filter panel. */
    private final List<QFilter> panelFilters = new ArrayList<>();
    /** A tree list's node clicked last. */
    private Object currentNodeId;

    public ListView(Host host, FormMeta meta, ListShowParameter parameter, FormView parent) {
        super(host, meta, parameter, parent);
    }

    @Override
    protected List<String> pluginClasses() {
        return meta.getListPlugins();
    }

    @Override
    protected void loadData(EventObject e) {
        // A list's plug-ins hear the items of its toolbars, registered or not.
        for (String toolbar : meta.getControlsOfType("toolbar")) {
            Toolbar bar = getControl(toolbar);
            plugins.stream().filter(p -> !bar.getItemClickListeners().contains(p))
                .forEach(p -> bar.addItemClickListener((ItemClickListener) p));
        }
        model = newModel(new DynamicObject(null));
        // A tree list (a list form with a treeview control): a click on a node makes it the current one, the tree
        // list plug-ins hear of it, and the rows are read again.
        String tree = meta.getControlOfType("treeview");
        if (tree != null) {
            this.<TreeView>getControl(tree).addTreeNodeClickListener(new TreeNodeClickListener() {
                @Override
                public void treeNodeClick(TreeNodeEvent evt) {
                    currentNodeId = evt.getNodeId();
                    listPlugins().stream().filter(AbstractTreeListPlugin.class::isInstance)
                        .forEach(p -> ((AbstractTreeListPlugin) p).treeNodeClick(evt));
                    refresh();
                }
            });
        }
        fire(p -> p.afterCreateNewData(e));
    }

    /** The tree part of a tree list: its treeview control and the node clicked last. */
    public ITreeListView getTreeListView() {
        return new ITreeListView() {
            @Override
            public ITreeModel getTreeModel() {
                return () -> currentNodeId;
            }

            @Override
            public TreeView getTreeView() {
                return getControl(meta.getControlOfType("treeview"));
            }
        };
    }

    /** The grid reads its first page as the list is bound, so the plug-ins find its rows in afterBindData. */
    @Override
    protected void bindData() {
        readRows();
    }

    @Override
    public boolean open() {
        if (!super.open()) {
            return false;
        }
        bound = true;
        Object[] preselected = ((ListShowParameter) parameter).getSelectedRows();
        if (preselected != null) {
            rows.stream().filter(r -> List.of(preselected).contains(r.getPkValue()))
                .forEach(r -> billList().getSelectedRows().add(selectedRow(r)));
        }
        return true;
    }

    @Override
    protected String controlType(String key) {
        return BILL_LIST.equals(key) ? "billlist" : super.controlType(key);
    }

    /**
     * The filter panel's time range on a date field, whole days from one date to another (yyyy-MM-dd), or none
     * without dates; the list is searched again.
     */
    public void filter(String field, String from, String to) {
        panelFilters.clear();
        if (from != null) {
            panelFilters.add(new QFilter(field, ">=", DynamicObject.convert(from + " 00:00:00", "date"))
                .and(new QFilter(field, "<=", DynamicObject.convert(to + " 23:59:59", "date"))));
        }
        refresh();
    }

    /** Reads the rows again; the list is bound again, which its plug-ins hear in afterBindData. */
    public void refresh() {
        readRows();
        if (bound) {
            EventObject e = new EventObject(this);
            fire(p -> p.afterBindData(e));
        }
    }

    /** Reads the rows through the list's data provider (a plug-in may give its own) and packages them. */
    private void readRows() {
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        List<AbstractListPlugin> listPlugins = listPlugins();
        SetFilterEvent filterEvent = new SetFilterEvent(this, new ArrayList<>(panelFilters));
        listPlugins.forEach(p -> p.setFilter(filterEvent));
        listPlugins.forEach(p -> p.beforeCreateListDataProvider(args));
        ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        ListFilterParameter filterParameter = ((ListShowParameter) parameter).getListFilterParameter();
        List<QFilter> filters = new ArrayList<>(filterParameter.getQFilters());
        filters.addAll(filterEvent.getQFilters());
        filters.addAll(filterEvent.getCustomQFilters());
        filters.addAll(meta.getListFilters());
        provider.setEntity(meta.getId(), filters);
        provider.setOrderBy(filterEvent.getOrderBy() != null ? filterEvent.getOrderBy() : filterParameter.getOrderBy());
        DynamicObjectCollection page = provider.getData(0, PAGE_SIZE);
        BeforePackageDataEvent event = new BeforePackageDataEvent(this, page);
        listPlugins.forEach(p -> p.beforePackageData(event));
        rows = new ArrayList<>(page);
        // Each cell of the list's columns is packaged; a plug-in may replace the value it shows.
        cells.clear();
        for (DynamicObject row : rows) {
            Map<String, Object> shown = new HashMap<>();
            for (String field : meta.getListFields()) {
                PackageDataEvent cell = new PackageDataEvent(new TextColumnDesc(field), row);
                listPlugins.forEach(p -> p.packageData(cell));
                shown.put(field, cell.getFormatValue());
            }
            cells.add(shown);
        }
        billList().getSelectedRows().clear();
        billList().setFocusRowPkId(null);
        billList().getCellStyles().clear();
    }

    @Override
    public void updateView() {
        refresh();
    }

    /** The OK of a lookup list: the selected rows go back to the form that opened it. */
    public void returnSelection() {
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        selected.addAll(billList().getSelectedRows());
        returnDataToParent(selected);
        close();
    }

    @Override
    public String getBillFormId() {
        return ((ListShowParameter) parameter).getBillFormId();
    }

    public boolean isLookUp() {
        return ((ListShowParameter) parameter).isLookUp();
    }

    private ListSelectedRow selectedRow(DynamicObject row) {
        ListSelectedRow selected = new ListSelectedRow(row.getPkValue(), number(row), text(row, "name"));
        selected.setRowKey(rows.indexOf(row));
        return selected;
    }

    /** Every row of the page. */
    public ListSelectedRowCollection getCurrentRows() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        rows.forEach(r -> all.add(selectedRow(r)));
        return all;
    }

    @Override
    public void clearSelection() {
        billList().getSelectedRows().clear();
    }

    /** A bill opened from the list closed: the list plug-ins hear it. */
    @Override
    protected void childClosed() {
        BillClosedCallBackEvent event = new BillClosedCallBackEvent(this);
        listPlugins().forEach(p -> p.billClosedCallBack(event));
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    private BillList billList() {
        return getControl(BILL_LIST);
    }

    /** Selects rows by their 1-based position or by number. */
    public void select(List<String> keys) {
        billList().getSelectedRows().clear();
        for (String key : keys) {
            DynamicObject row = find(key);
            billList().getSelectedRows().add(selectedRow(row));
            billList().setFocusRowPkId(row.getPkValue());
        }
    }

    /** A click on a column of the focused row: the list plug-ins hear it as a hyperlink click on the list control. */
    public void hyperLinkClick(String field) {
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(billList(), field));
        plugins.stream().filter(AbstractListPlugin.class::isInstance)
            .forEach(p -> ((AbstractListPlugin) p).billListHyperLinkClick(args));
    }

    private DynamicObject find(String key) {
        for (DynamicObject row : rows) {
            if (key.equals(number(row))) {
                return row;
            }
        }
        int index = Integer.parseInt(key) - 1;
        if (index < 0 || index >= rows.size()) {
            throw new IllegalArgumentException("no row " + key);
        }
        return rows.get(index);
    }

    /** A row's number: its number field or, on a bill, its bill number. */
    private String number(DynamicObject row) {
        String number = text(row, "number");
        return number != null ? number : text(row, "billno");
    }

    private String text(DynamicObject row, String field) {
        return row.getDataEntityType().hasField(field) ? row.getString(field) : null;
    }

    private List<AbstractListPlugin> listPlugins() {
        return plugins.stream().filter(AbstractListPlugin.class::isInstance).map(AbstractListPlugin.class::cast).toList();
    }

    /** Opens a row in its edit form, as a double click does. */
    public void edit(String key) {
        DynamicObject row = find(key);
        ListRowClickEvent click = new ListRowClickEvent(this, selectedRow(row));
        listPlugins().forEach(p -> p.listRowDoubleClick(click));
        BillShowParameter fsp = new BillShowParameter();
        fsp.setFormId(meta.getId());
        fsp.setStatus(OperationStatus.EDIT);
        fsp.setPkId(row.getPkValue());
        showBill(fsp);
    }

    /** Opens the list's form for a row (new, edit, copy); the list's plug-ins may change the parameters first. */
    private void showBill(BillShowParameter fsp) {
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(this, fsp);
        listPlugins().forEach(p -> p.beforeShowBill(event));
        showForm(fsp);
    }

    /**
     * An operation on selected rows (delete, copy, or one the metadata marks "selected") with no row selected is
     * refused by the host with its own tip before the plug-ins hear of it.
     */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        String type = meta.getOperationType(operateKey);
        boolean onRows = "delete".equals(type) || "copy".equals(type) || meta.isSelectionOperation(operateKey);
        if (onRows && billList().getSelectedRows().isEmpty()) {
            OperationResult result = new OperationResult();
            result.addError("请选择要执行的数据。");
            host.print("[tip] 请选择要执行的数据。");
            return result;
        }
        return super.invokeOperation(operateKey);
    }

    @Override
    protected FormOperate newOperate(String operateKey, String type) {
        if ("delete".equals(type)) {
            List<ListSelectedRow> selected = billList().getSelectedRows();
            return new Delete(operateKey, this, selected.get(0));
        }
        return super.newOperate(operateKey, type);
    }

    @Override
    protected void execute(FormOperate op, OperationResult result) {
        switch (op.getType()) {
            case "new":
                BillShowParameter fsp = new BillShowParameter();
                fsp.setFormId(meta.getId());
                showBill(fsp);
                break;
            case "delete":
                List<DynamicObject> selected = new ArrayList<>();
                billList().getSelectedRows()
                    .forEach(r -> selected.add(BusinessDataServiceHelper.loadSingle(r.getPrimaryKeyValue(), meta.getId())));
                Operations.execute(meta, op.getOperateKey(), "delete", selected.toArray(new DynamicObject[0]), result);
                if (result.isSuccess()) {
                    host.print("[success] 删除成功");
                } else {
                    result.getAllErrorOrValidateInfo().forEach(i -> host.print("[error] " + i.getMessage()));
                }
                refresh();
                break;
            case "copy":
                BillShowParameter copy = new BillShowParameter();
                Object source = billList().getSelectedRows().get(0).getPrimaryKeyValue();
                copy.setFormId(meta.getId());
                copy.setPkId(source);
                copy.setCustomParam(COPY_FROM, source);
                copy.setCustomParam("iscopy", true);
                showBill(copy);
                break;
            case "modify":
                BillShowParameter modify = new BillShowParameter();
                modify.setFormId(meta.getId());
                modify.setStatus(OperationStatus.EDIT);
                modify.setPkId(billList().getSelectedRows().get(0).getPrimaryKeyValue());
                showBill(modify);
                break;
            case "refresh":
                refresh();
                break;
            default:
                break;
        }
    }

    @Override
    public void describe(List<String> lines) {
        super.describe(lines);
        List<String> fields = meta.getListFields();
        for (int i = 0; i < rows.size(); i++) {
            List<String> shown = new ArrayList<>();
            int index = i;
            fields.forEach(f -> shown.add(f + "=" + cells.get(index).get(f) + billList().getCellStyles().stream()
                .filter(c -> c.getRow() == index && f.equals(c.getFieldKey()) && c.getForeColor() != null)
                .reduce((a, b) -> b).map(c -> " (" + c.getForeColor() + ")").orElse("")));
            lines.add("  row " + (i + 1) + ": " + String.join(", ", shown));
        }
        if (rows.isEmpty()) {
            lines.add("  (no rows)");
        }
    }
}
