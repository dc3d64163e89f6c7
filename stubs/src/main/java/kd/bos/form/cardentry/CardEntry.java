// Stand-in for the host platform's card entry: an entry grid shown as cards, of which one is selected.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    /** Selects the card of a row (0-based). */
    public void selectCard(int row) {
        selectRows(new int[] {row});
    }

    /** Forgets the client state of the cards: none is selected. */
    public void clearEntryState() {
        selectRows(new int[0]);
    }
}
