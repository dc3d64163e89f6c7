// Stand-in for the host platform's row of a data set: values by column name.
package kd.bos.algo;

import java.util.Date;
import java.util.Map;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public String getString(String field) {
        Object value = values.get(field.toLowerCase());
        return value == null ? null : value.toString();
    }

    public Date getDate(String field) {
        return (Date) values.get(field.toLowerCase());
    }

    public Long getLong(String field) {
        Object value = values.get(field.toLowerCase());
        return value == null ? null : ((Number) value).longValue();
    }
}
