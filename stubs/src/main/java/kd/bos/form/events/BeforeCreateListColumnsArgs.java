// Stand-in for the host platform's arguments of a list control creating its columns.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.Map;

import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, IListColumn> columns;

    public BeforeCreateListColumnsArgs(Object source, Map<String, IListColumn> columns) {
        super(source);
        this.columns = columns;
    }

    public IListColumn getListColumn(String key) {
        return columns.get(key);
    }
}
