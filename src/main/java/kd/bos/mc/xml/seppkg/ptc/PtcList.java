package kd.bos.mc.xml.seppkg.ptc;

import java.util.TreeSet;

/**
 * The exclusive patches a merged exclusive patch (PTCM) holds.
 */
public class PtcList {
    private TreeSet<Ptc> items = new TreeSet<>();

    public TreeSet<Ptc> getItems() {
        return items;
    }

    public void setItems(TreeSet<Ptc> items) {
        this.items = items;
    }
}
