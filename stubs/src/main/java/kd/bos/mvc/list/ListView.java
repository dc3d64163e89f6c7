// Stand-in for the host platform's list view: the rows of an entity, their selection and the list operations.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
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
    private boolean bound;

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
        SetFilterEvent filterEvent = new SetFilterEvent(this);
        listPlugins.forEach(p -> p.setFilter(filterEvent));
        listPlugins.forEach(p -> p.beforeCreateListDataProvider(args));
        ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        List<QFilter> filters = new ArrayList<>(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
        filters.addAll(filterEvent.getCustomQFilters());
        filters.addAll(meta.getListFilters());
        provider.setEntity(meta.getId(), filters);
        DynamicObjectCollection page = provider.getData(0, PAGE_SIZE);
        BeforePackageDataEvent event = new BeforePackageDataEvent(this, page);
        listPlugins.forEach(p -> p.beforePackageData(event));
        rows = new ArrayList<>(page);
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
            DynamicObject row = rows.get(i);
            List<String> cells = new ArrayList<>();
            int index = i;
            fields.forEach(f -> cells.add(f + "=" + row.get(f) + billList().getCellStyles().stream()
                .filter(c -> c.getRow() == index && f.equals(c.getFieldKey()) && c.getForeColor() != null)
                .reduce((a, b) -> b).map(c -> " (" + c.getForeColor() + ")").orElse("")));
            lines.add("  row " + (i + 1) + ": " + String.join(", ", cells));
        }
        if (rows.isEmpty()) {
            lines.add("  (no rows)");
        }
    }
}
