// Stand-in for the host platform's arguments of the event naming the fields an operation loads; the stand-in loads
// every field, so the names are only kept.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
