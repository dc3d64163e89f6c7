// Stand-in for the host platform's bill list control: the rows selected on a list view, the focused row, the rows of its
// page and the styles of their cells. It takes item-click listeners too, as plug-ins register them on it for the list's
// toolbar items. A list embedded in a form (metadata control "billlist:<entity>") reads its own first page, once the
// form is bound and again on refresh or a change of page: its filter and that of its set-filter listeners, through
// the data provider its provider listeners give (else the plain one), its columns those of the entity's list, each cell
// packaged by its package-data listeners; then its after-bind listeners hear of it. Its select-rows
// listeners hear of each selection; an expanded row (step "expand") is heard by its expand listeners and shows the
// form the metadata names for the list ("expandForms").
package kd.bos.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.entity.list.column.TextColumnDesc;
import kd.bos.form.control.events.AfterBindDataListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.field.events.ListExpandEvent;
import kd.bos.form.field.events.ListExpandListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.FormMeta;

public class BillList extends Toolbar {
    private static final int PAGE_SIZE = 100;
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private Object focusRowPkId;
    private final List<CellStyle> cellStyles = new ArrayList<>();
    private String entity;
    private QFilter filter;
    private List<DynamicObject> rows = new ArrayList<>();
    private final Map<String, IListColumn> columns = new LinkedHashMap<>();
    private final List<CreateListDataProviderListener> providerListeners = new ArrayList<>();
    private final List<CreateListColumnsListener> columnsListeners = new ArrayList<>();
    private final List<SetFilterListener> filterListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final List<PackageDataListener> packageListeners = new ArrayList<>();
    private final List<AfterBindDataListener> bindListeners = new ArrayList<>();
    private final List<Map<String, Object>> cells = new ArrayList<>();
    private final List<SelectRowsEventListener> selectListeners = new ArrayList<>();
    private final List<ListExpandListener> expandListeners = new ArrayList<>();

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void refreshData() {
        refresh();
    }

    public void clearSelection() {
        selectedRows.clear();
    }

    public void refresh() {
        if (view instanceof ListView) {
            view.updateView();
        } else {
            load();
        }
    }

    /** The id of the row last selected (the one a click on a hyperlink column works on), or null. */
    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    public void setFocusRowPkId(Object focusRowPkId) {
        this.focusRowPkId = focusRowPkId;
    }

    /** Every row of the list's current page. */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        if (view instanceof ListView) {
            return ((ListView) view).getCurrentRows();
        }
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        String statusField = FormMeta.require(entity).getBillStatusField();
        for (int i = 0; i < rows.size(); i++) {
            ListSelectedRow row = new ListSelectedRow(rows.get(i).getPkValue(), null, null);
            row.setRowKey(i);
            row.setBillStatus(statusField == null ? null : rows.get(i).getString(statusField));
            all.add(row);
        }
        return all;
    }

    public void setCellStyle(List<CellStyle> styles) {
        cellStyles.addAll(styles);
    }

    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }

    /** The selected row that has the focus, else the one selected last; null when none is selected. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRows.stream().filter(r -> r.getPrimaryKeyValue().equals(focusRowPkId)).findFirst()
            .orElse(selectedRows.isEmpty() ? null : selectedRows.get(selectedRows.size() - 1));
    }

    /** The entity an embedded list shows. */
    public void setEntity(String entity) {
        this.entity = entity;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    /** Goes to a page: the list reads it (the stand-in shows the first page only). */
    public void setPageIndex(int pageIndex) {
        load();
    }

    public void clearData() {
        rows.clear();
        selectedRows.clear();
        focusRowPkId = null;
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        providerListeners.add(listener);
    }

    public void addCreateListColumnsListener(CreateListColumnsListener listener) {
        columnsListeners.add(listener);
    }

    public void addSetFilterListener(SetFilterListener listener) {
        filterListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageListeners.add(listener);
    }

    public void addAfterBindDataListener(AfterBindDataListener listener) {
        bindListeners.add(listener);
    }

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        selectListeners.add(listener);
    }

    public void addListExpandListener(ListExpandListener listener) {
        expandListeners.add(listener);
    }

    /**
     * The user expands a row of an embedded list (1-based): its expand listeners hear of it, then the form the
     * metadata names for the list's expanded rows opens.
     */
    public void expand(int position) {
        int index = rowIndex(position);
        ListExpandEvent event = new ListExpandEvent(this, index, rows.get(index).getPkValue());
        new ArrayList<>(expandListeners).forEach(l -> l.expandClick(event));
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(((kd.bos.mvc.form.FormView) view).getMeta().getExpandForm(key));
        fsp.getOpenStyle().setShowType(ShowType.InContainer);
        view.showForm(fsp);
    }

    /** The entity whose rows an embedded list shows. */
    public String getEntryEntity() {
        return entity;
    }

    /** Reads the embedded list's first page. */
    public void load() {
        FormMeta meta = FormMeta.require(entity);
        columns.clear();
        meta.getListFields().forEach(f -> columns.put(f, new ListColumn()));
        BeforeCreateListColumnsArgs columnsArgs = new BeforeCreateListColumnsArgs(this, columns);
        new ArrayList<>(columnsListeners).forEach(l -> l.createListColumns(columnsArgs));
        SetFilterEvent filterEvent = new SetFilterEvent(this);
        new ArrayList<>(filterListeners).forEach(l -> l.setFilter(filterEvent));
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        new ArrayList<>(providerListeners).forEach(l -> l.createListDataProvider(providerArgs));
        ListDataProvider provider = providerArgs.getListDataProvider() == null ? new ListDataProvider()
            : providerArgs.getListDataProvider();
        List<QFilter> filters = new ArrayList<>(filterEvent.getQFilters());
        filters.addAll(filterEvent.getCustomQFilters());
        if (filter != null) {
            filters.add(filter);
        }
        filters.addAll(meta.getListFilters());
        provider.setEntity(entity, filters);
        provider.setOrderBy(filterEvent.getOrderBy());
        rows = new ArrayList<>(provider.getData(0, PAGE_SIZE));
        selectedRows.clear();
        focusRowPkId = null;
        cells.clear();
        for (DynamicObject row : rows) {
            Map<String, Object> shown = new LinkedHashMap<>();
            columns.keySet().forEach(f -> {
                PackageDataEvent cell = new PackageDataEvent(new TextColumnDesc(f), row);
                new ArrayList<>(packageListeners).forEach(l -> l.packageData(cell));
                shown.put(f, cell.getFormatValue());
            });
            cells.add(shown);
        }
        cellStyles.clear();
        EventObject bound = new EventObject(this);
        new ArrayList<>(bindListeners).forEach(l -> l.afterBindData(bound));
    }

    /** The user selects rows of an embedded list by their 1-based position; the last one gets the focus. */
    public void select(List<String> positions) {
        selectedRows.clear();
        for (String position : positions) {
            int index = rowIndex(Integer.parseInt(position));
            ListSelectedRow row = new ListSelectedRow(rows.get(index).getPkValue(), null, null);
            row.setRowKey(index);
            selectedRows.add(row);
            focusRowPkId = row.getPrimaryKeyValue();
        }
        List<Integer> newRows = new ArrayList<>();
        selectedRows.forEach(r -> newRows.add(r.getRowKey()));
        SelectRowsEvent event = new SelectRowsEvent(this, newRows);
        new ArrayList<>(selectListeners).forEach(l -> l.selectRowsChange(event));
    }

    /** The index of an embedded list's row at a 1-based position. */
    private int rowIndex(int position) {
        if (position < 1 || position > rows.size()) {
            throw new IllegalArgumentException("no row " + position + " in " + key);
        }
        return position - 1;
    }

    /** A click on a column of the focused row of an embedded list: its hyperlink listeners hear it. */
    public void hyperLinkClick(String field) {
        HyperLinkClickEvent event = new HyperLinkClickEvent(this, field);
        new ArrayList<>(hyperListeners).forEach(l -> l.hyperLinkClick(event));
    }

    /** The rows of an embedded list, one line each with its shown columns. */
    public void describe(List<String> lines) {
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> shown = cells.get(i);
            List<String> texts = new ArrayList<>();
            columns.forEach((f, c) -> {
                if (c.isVisible()) {
                    texts.add(f + "=" + shown.get(f));
                }
            });
            int row = i;
            cellStyles.stream().filter(c -> c.getRow() == row && c.getForeColor() != null)
                .forEach(c -> texts.add("(" + c.getFieldKey() + " " + c.getForeColor() + ")"));
            lines.add("  " + key + " row " + (i + 1) + ": " + String.join(", ", texts));
        }
        if (rows.isEmpty()) {
            lines.add("  " + key + ": (no rows)");
        }
    }
}
