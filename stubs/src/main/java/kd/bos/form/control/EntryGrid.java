// Stand-in for the host platform's entry grid: the selected rows of an entry, the row with the focus (the first one
// selected), and the listeners of clicks on its cells and rows.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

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
