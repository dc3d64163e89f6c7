package kd.bos.mc.mode;

import java.util.LinkedHashMap;

/**
 * What changed in one data entity or entry row, as an audit record keeps it (its JSON is the record's content): its
 * key ("k"), a flag ("f": "+" added, "-" removed, none where changed), a caption ("c"; "entry name.seq" for a row),
 * each monitored field by its key with its display name and values before and after ({"c", "o", "n"}) and, under an
 * entry's key, the infos of the entry's changed rows (a LinkedList of EntityModifyInfo).
 */
public class EntityModifyInfo extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    public EntityModifyInfo(String keyID, String flag, String caption) {
        put("k", keyID);
        if (!flag.isEmpty()) {
            put("f", flag);
        }
        put("c", caption);
    }

    public String getKeyID() {
        return (String) get("k");
    }

    /** "+", "-", or "" where changed. */
    public String getFlag() {
        return (String) getOrDefault("f", "");
    }

    public String getCaption() {
        return (String) get("c");
    }

    public void setCaption(String caption) {
        put("c", caption);
    }
}
