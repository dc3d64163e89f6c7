// Stand-in for the host platform's tree entry grid (an entry grid whose rows may nest); here a plain entry grid.
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
}
