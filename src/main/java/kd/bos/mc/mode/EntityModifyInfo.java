package kd.bos.mc.mode;

import java.util.LinkedHashMap;

/**
 * What changed in one data entity or entry row, as an audit record keeps it: its key (keyID), a flag ("+" added,
 * "-" removed, "" changed), a caption, the changed fields ("changes": key, value before, value after) and, under an
 * entry's name, the infos of the entry's changed rows (a LinkedList of EntityModifyInfo).
 */
public class EntityModifyInfo extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    public EntityModifyInfo(String keyID, String flag, String caption) {
        put("keyID", keyID);
        put("flag", flag);
        put("caption", caption);
    }

    public String getKeyID() {
        return (String) get("keyID");
    }

    public String getFlag() {
        return (String) get("flag");
    }

    public String getCaption() {
        return (String) get("caption");
    }

    public void setCaption(String caption) {
        put("caption", caption);
    }
}
