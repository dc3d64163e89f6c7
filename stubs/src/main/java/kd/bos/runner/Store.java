// Host stand-in: the ORM over the one embedded H2 database. Each entity has its table (column = "f" + field key, or
// the column its metadata names; primary key fid), each entry its own table (fentryid, fid = parent id, fseq), as
// has each entry of an entry row (a multi-basedata field of an entry).
package kd.bos.runner;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class Store {
    private static Connection connection;
    private static final Set<String> ENSURED = new HashSet<>();
    private static int txDepth;

    public static synchronized void open(String url) {
        try {
            if (connection != null) {
                connection.close();
            }
            ENSURED.clear();
            txDepth = 0;
            connection = DriverManager.getConnection(url, "sa", "");
            try (Statement st = connection.createStatement()) {
                st.execute("CREATE SEQUENCE IF NOT EXISTS host_id_seq START WITH 100000000000000");
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Connection connection() {
        if (connection == null) {
            throw new IllegalStateException("the host database is not open");
        }
        return connection;
    }

    public static long newId() {
        try (Statement st = connection().createStatement();
             ResultSet rs = st.executeQuery("SELECT NEXT VALUE FOR host_id_seq")) {
            rs.next();
            return rs.getLong(1);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String columnType(String fieldType) {
        switch (fieldType) {
            case "bool":
                return "CHAR(1)";
            case "int":
                return "INT";
            case "decimal":
                return "DECIMAL(23,10)";
            case "date":
                return "TIMESTAMP";
            case "text":
            case "mtext":
                return "VARCHAR";
            default:
                return "BIGINT";
        }
    }

    private static List<String> storedFields(DynamicObjectType type) {
        List<String> fields = new ArrayList<>();
        type.getFields().forEach((f, t) -> {
            if (!"id".equals(f) && !type.getVirtualFields().contains(f) && !"mtext".equals(t)) {
                fields.add(f);
            }
        });
        return fields;
    }

    /** Multi-language fields, kept in the table "&lt;table&gt;_l", one row per data entity and language. */
    private static List<String> localeFields(DynamicObjectType type) {
        List<String> fields = new ArrayList<>();
        type.getFields().forEach((f, t) -> {
            if ("mtext".equals(t)) {
                fields.add(f);
            }
        });
        return fields;
    }

    private static String locale() {
        return RequestContext.get().getLang().name();
    }

    private static String entryTable(String parentTable, DynamicObjectType entry) {
        return entry.getTable() != null ? entry.getTable() : parentTable + "_" + entry.getName();
    }

    public static void ensureTable(DynamicObjectType type) {
        if (type.getTable() == null || ENSURED.contains(type.getName())) {
            return;
        }
        execute("CREATE TABLE IF NOT EXISTS " + type.getTable() + " (fid BIGINT PRIMARY KEY)");
        for (String f : storedFields(type)) {
            execute("ALTER TABLE " + type.getTable() + " ADD COLUMN IF NOT EXISTS " + type.getColumn(f) + " "
                + columnType(type.getFieldType(f)));
        }
        List<String> localeFields = localeFields(type);
        if (!localeFields.isEmpty()) {
            execute("CREATE TABLE IF NOT EXISTS " + type.getTable() + "_l (fpkid VARCHAR PRIMARY KEY, fid BIGINT, flocaleid VARCHAR)");
            for (String f : localeFields) {
                execute("ALTER TABLE " + type.getTable() + "_l ADD COLUMN IF NOT EXISTS f" + f + " VARCHAR");
            }
        }
        ensureEntryTables(type.getTable(), type);
        ENSURED.add(type.getName());
    }

    /** The tables of the entries of a data entity or entry row (fid: the parent's id), and of their own entries. */
    private static void ensureEntryTables(String parentTable, DynamicObjectType parent) {
        for (DynamicObjectType entry : parent.getEntries().values()) {
            String table = entryTable(parentTable, entry);
            execute("CREATE TABLE IF NOT EXISTS " + table + " (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT)");
            for (String f : storedFields(entry)) {
                execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + entry.getColumn(f) + " "
                    + columnType(entry.getFieldType(f)));
            }
            ensureEntryTables(table, entry);
        }
    }

    private static void execute(String sql) {
        try (Statement st = connection().createStatement()) {
            st.execute(sql);
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    private static Object toColumn(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Date) {
            return new Timestamp(((Date) value).getTime());
        }
        return value;
    }

    /** Every row of the entity, with its entries. */
    public static List<DynamicObject> loadAll(DynamicObjectType type) {
        ensureTable(type);
        List<DynamicObject> rows = readRows(type, "SELECT * FROM " + type.getTable() + " ORDER BY fid", null, "fid");
        List<String> localeFields = localeFields(type);
        if (!localeFields.isEmpty()) {
            for (DynamicObject row : rows) {
                try (PreparedStatement ps = connection().prepareStatement(
                    "SELECT * FROM " + type.getTable() + "_l WHERE fid = ? AND flocaleid = ?")) {
                    ps.setObject(1, row.getPkValue());
                    ps.setString(2, locale());
                    try (ResultSet rs = ps.executeQuery()) {
                        boolean found = rs.next();
                        for (String f : localeFields) {
                            row.set(f, found ? rs.getString("f" + f) : "");
                        }
                    }
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        loadEntries(type.getTable(), type, rows);
        return rows;
    }

    private static void loadEntries(String parentTable, DynamicObjectType parent, List<DynamicObject> parents) {
        for (DynamicObjectType entry : parent.getEntries().values()) {
            String table = entryTable(parentTable, entry);
            String sql = "SELECT * FROM " + table + " WHERE fid = ? ORDER BY fseq";
            for (DynamicObject row : parents) {
                List<DynamicObject> entryRows = readRows(entry, sql, row.getPkValue(), "fentryid");
                loadEntries(table, entry, entryRows);
                row.getDynamicObjectCollection(entry.getName()).addAll(entryRows);
            }
        }
    }

    private static List<DynamicObject> readRows(DynamicObjectType type, String sql, Object parentId, String pkColumn) {
        List<DynamicObject> rows = new ArrayList<>();
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            if (parentId != null) {
                ps.setObject(1, parentId);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    DynamicObject row = new DynamicObject(type);
                    row.getDataEntityState().setFromDatabase(true);
                    row.set("id", rs.getLong(pkColumn));
                    if ("fentryid".equals(pkColumn)) {
                        row.getValues().put("seq", rs.getInt("fseq") + 1);
                    }
                    for (String f : storedFields(type)) {
                        row.getValues().put(f, DynamicObject.convert(rs.getObject(type.getColumn(f)), type.getFieldType(f)));
                    }
                    rows.add(row);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }

    /** Inserts or updates the object and its entries, giving new ids where there are none. */
    public static void save(DynamicObject obj) {
        DynamicObjectType type = obj.getDataEntityType();
        ensureTable(type);
        if (obj.getLong("id") == 0L) {
            obj.set("id", newId());
        }
        merge(type.getTable(), "fid", obj.getPkValue(), null, -1, type, obj);
        obj.getDataEntityState().setFromDatabase(true);
        List<String> localeFields = localeFields(type);
        if (!localeFields.isEmpty()) {
            StringJoiner columns = new StringJoiner(", ");
            List<Object> values = new ArrayList<>(List.of(obj.getPkValue() + "_" + locale(), obj.getPkValue(), locale()));
            for (String f : localeFields) {
                columns.add("f" + f);
                values.add(obj.getString(f));
            }
            update("MERGE INTO " + type.getTable() + "_l (fpkid, fid, flocaleid, " + columns + ") KEY (fpkid) VALUES ("
                + "?, ".repeat(values.size() - 1) + "?)", values.toArray());
        }
        saveEntries(type.getTable(), obj);
    }

    /** Replaces the stored rows of the entries of a data entity or entry row, and theirs. */
    private static void saveEntries(String parentTable, DynamicObject obj) {
        deleteEntries(parentTable, obj.getDataEntityType(), obj.getPkValue());
        for (DynamicObjectType entry : obj.getDataEntityType().getEntries().values()) {
            String table = entryTable(parentTable, entry);
            int seq = 0;
            for (DynamicObject row : obj.getDynamicObjectCollection(entry.getName())) {
                if (row.getLong("id") == 0L) {
                    row.set("id", newId());
                }
                row.getValues().put("seq", seq + 1);
                merge(table, "fentryid", row.getPkValue(), obj.getPkValue(), seq++, entry, row);
                saveEntries(table, row);
            }
        }
    }

    private static void deleteEntries(String parentTable, DynamicObjectType parent, Object id) {
        for (DynamicObjectType entry : parent.getEntries().values()) {
            String table = entryTable(parentTable, entry);
            if (!entry.getEntries().isEmpty()) {
                try (PreparedStatement ps = connection().prepareStatement("SELECT fentryid FROM " + table + " WHERE fid = ?")) {
                    ps.setObject(1, id);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            deleteEntries(table, entry, rs.getLong(1));
                        }
                    }
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
            }
            update("DELETE FROM " + table + " WHERE fid = ?", id);
        }
    }

    private static void merge(String table, String pk, Object id, Object parentId, int seq, DynamicObjectType type,
        DynamicObject obj) {
        List<String> fields = storedFields(type);
        StringJoiner columns = new StringJoiner(", ");
        StringJoiner marks = new StringJoiner(", ");
        List<Object> values = new ArrayList<>();
        columns.add(pk);
        values.add(id);
        if (parentId != null) {
            columns.add("fid").add("fseq");
            values.add(parentId);
            values.add(seq);
        }
        for (String f : fields) {
            columns.add(type.getColumn(f));
            values.add(toColumn(obj.getValues().get(f)));
        }
        values.forEach(v -> marks.add("?"));
        update("MERGE INTO " + table + " (" + columns + ") KEY (" + pk + ") VALUES (" + marks + ")", values.toArray());
    }

    public static void delete(DynamicObjectType type, Collection<?> ids) {
        ensureTable(type);
        for (Object id : ids) {
            update("DELETE FROM " + type.getTable() + " WHERE fid = ?", id);
            if (!localeFields(type).isEmpty()) {
                update("DELETE FROM " + type.getTable() + "_l WHERE fid = ?", id);
            }
            deleteEntries(type.getTable(), type, id);
        }
    }

    public static int update(String sql, Object... params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static void begin() {
        try {
            if (txDepth++ == 0) {
                connection().setAutoCommit(false);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void end(boolean commit) {
        try {
            if (--txDepth == 0) {
                if (commit) {
                    connection().commit();
                } else {
                    connection().rollback();
                }
                connection().setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

}
