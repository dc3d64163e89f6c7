// Stand-in for the host platform's row of a data set: the values of one result row by column name.
package kd.bos.algo;

import java.util.Date;
import java.util.Map;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public String getString(String column) {
        Object value = values.get(column);
        return value == null ? null : value.toString();
    }

    public Date getDate(String column) {
        return (Date) values.get(column);
    }

    public Long getLong(String column) {
        Object value = values.get(column);
        return value == null ? null : ((Number) value).longValue();
    }

    public Object get(String column) {
        return values.get(column);
    }
}
