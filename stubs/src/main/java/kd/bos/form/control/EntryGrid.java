// Stand-in for the host platform's entry grid: the selected rows of an entry, the row with the focus (the first one
// selected), the listeners of clicks on its cells and rows and of the grid's data binding, and the styles of the bound
// rows' cells.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<EntryGridBindDataListener> bindListeners = new ArrayList<>();
    private final List<CellStyle> cellStyles = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();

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
    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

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
