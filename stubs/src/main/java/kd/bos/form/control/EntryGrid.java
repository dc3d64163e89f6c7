// Stand-in for the host platform's entry grid: the selected rows of an entry, the row with the focus (the first one
// selected), the listeners of clicks on its cells, rows and hyperlinks and of the grid's data binding, the styles of
// the bound rows' cells, and the items of its operation columns (metadata "opcolumns": {column: {"entry": entry,
// "items": [operation...]}}), which its package-data listeners hear of for each bound row and which may be hidden per
// row.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.mvc.form.FormView;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<EntryGridBindDataListener> bindListeners = new ArrayList<>();
    private final List<CellStyle> cellStyles = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final List<Consumer<PackageDataEvent>> packageListeners = new ArrayList<>();
    private final Map<Integer, List<String>> hiddenItems = new HashMap<>();

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int[] rows) {
        this.selectRows = rows;
    }

    public String getEntryKey() {
        return key;
    }

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    public List<CellClickListener> getCellClickListeners() {
        return cellClickListeners;
    }

    /** Selects the rows, the focus on the one given. */
    public void selectRows(int[] rows, int focusRow) {
        selectRows(rows);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    /** A click on a hyperlink field of a row (0-based): its listeners hear of it. */
    public void hyperLinkClick(String field, int row) {
        HyperLinkClickEvent event = new HyperLinkClickEvent(this, field, row);
        new ArrayList<>(hyperListeners).forEach(l -> l.hyperLinkClick(event));
    }

    public void addPackageDataListener(Consumer<PackageDataEvent> listener) {
        packageListeners.add(listener);
    }

    /** Hides operations of an operation column in a row's cell. */
    public void hideOperateItems(String opColKey, int row, List<String> operations) {
        hiddenItems.computeIfAbsent(row, r -> new ArrayList<>()).addAll(operations);
    }

    /** The operations hidden in a row's operation cells. */
    public List<String> getHiddenItems(int row) {
        return hiddenItems.getOrDefault(row, new ArrayList<>());
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** A click on a row (0-based): its listeners hear of it. */
    public void rowClick(int row) {
        RowClickEvent event = new RowClickEvent(this, row);
        new ArrayList<>(rowClickListeners).forEach(l -> l.entryRowClick(event));
    }

    /** A double click on a row (0-based): its listeners hear of it. */
    public void rowDoubleClick(int row) {
        RowClickEvent event = new RowClickEvent(this, row);
        new ArrayList<>(rowClickListeners).forEach(l -> l.entryRowDoubleClick(event));
    }

    /** Listeners of clicks on the grid's hyperlink cells (the runner clicks none). */
    public void addDataBindListener(EntryGridBindDataListener listener) {
        bindListeners.add(listener);
    }

    /** Binds the rows to the grid: the styles of the rows bound before are dropped, then the listeners hear of it. */
    public void bindData(DynamicObjectCollection rows) {
        cellStyles.clear();
        List<RowDataEntity> bound = new ArrayList<>();
        rows.forEach(row -> bound.add(new RowDataEntity(row, bound.size())));
        EntryGridBindDataEvent event = new EntryGridBindDataEvent(this, bound);
        new ArrayList<>(bindListeners).forEach(l -> l.entryGridBindData(event));
        JSONObject opColumns = ((FormView) view).getMeta().getOperationColumns();
        hiddenItems.clear();
        for (String column : opColumns.keySet()) {
            if (!key.equalsIgnoreCase(opColumns.getJSONObject(column).getString("entry"))) {
                continue;
            }
            for (int i = 0; i < rows.size(); i++) {
                List<OperationColItem> items = new ArrayList<>();
                opColumns.getJSONObject(column).getJSONArray("items").forEach(op -> items.add(new OperationColItem((String) op)));
                PackageDataEvent cell = new PackageDataEvent(view.getControl(column), rows.get(i), items);
                new ArrayList<>(packageListeners).forEach(l -> l.accept(cell));
                int row = i;
                items.stream().filter(item -> !item.isVisible())
                    .forEach(item -> hideOperateItems(column, row, List.of(item.getOperationKey())));
            }
        }
    }

    public void setCellStyle(List<CellStyle> styles) {
        cellStyles.addAll(styles);
    }

    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    public EntryState getEntryState() {
        return new EntryState();
    }

    /** The state of the grid on the client: its focused and selected rows. */
    public class EntryState {
        public int getFocusRow() {
            return selectRows.length == 0 ? -1 : selectRows[0];
        }

        public int[] getSelectedRows() {
            return selectRows;
        }
    }
}
