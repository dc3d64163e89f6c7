// Stand-in for the host platform's description of a list column; the stand-in's list columns are all text columns.
package kd.bos.entity.list.column;

public class TextColumnDesc {
    private final String key;

    public TextColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
