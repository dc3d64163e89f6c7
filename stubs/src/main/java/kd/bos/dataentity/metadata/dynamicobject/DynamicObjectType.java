// Stand-in for the host platform's entity type: the entity's name and its fields, read from the form metadata.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    private final String name;
    private final String table;
    /** field name (lower case) -> type: text, int, long, decimal, bool, date, ref:&lt;entity&gt;, entry:&lt;name&gt; */
    private final Map<String, String> fields = new LinkedHashMap<>();
    /** fields kept in the form only, not in the table */
    private final java.util.Set<String> virtualFields = new java.util.HashSet<>();
    private final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();
    /** field name (lower case) -> its column, where it is not "f" + field */
    private final Map<String, String> columns = new LinkedHashMap<>();

    public DynamicObjectType(String name, String table) {
        this.name = name;
        this.table = table;
    }

    public String getName() {
        return name;
    }

    public String getTable() {
        return table;
    }

    public Map<String, String> getFields() {
        return fields;
    }

    public java.util.Set<String> getVirtualFields() {
        return virtualFields;
    }

    public Map<String, DynamicObjectType> getEntries() {
        return entries;
    }

    public Map<String, String> getColumns() {
        return columns;
    }

    /** The column of a stored field: "f" + field, unless the metadata names another. */
    public String getColumn(String field) {
        return columns.getOrDefault(field.toLowerCase(), "f" + field);
    }

    public String getFieldType(String field) {
        return fields.get(field.toLowerCase());
    }

    public DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection(this);
    }

    public boolean hasField(String field) {
        return field != null && (fields.containsKey(field.toLowerCase()) || "id".equalsIgnoreCase(field));
    }
}
