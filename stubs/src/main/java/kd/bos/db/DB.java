// Stand-in for the host platform's SQL access, over the host's one H2 database.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.runner.Store;

public class DB {
    public static void executeBatch(DBRoute route, String sql, List<Object[]> params) {
        params.forEach(p -> Store.update(sql, p));
    }

    /** A new id for a row of the table, from the host's one sequence. */
    public static long genLongId(String table) {
        return Store.newId();
    }

    public static String genStringId(String table) {
        return String.valueOf(Store.newId());
    }

    /** The rows of a query, read at once; columns by name, case-insensitive. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    /** Runs an update; booleans go in as the host's ORM stores them ("1"/"0"). */
    public static int execute(DBRoute route, String sql, Object... params) {
        Object[] values = params.clone();
        for (int i = 0; i < values.length; i++) {
            if (values[i] instanceof Boolean) {
                values[i] = (Boolean) values[i] ? "1" : "0";
            }
        }
        return Store.update(sql, values);
    }

    /** Runs a query and hands its result set to the handler; the handler's result. */
    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = Store.connection().prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = Store.connection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            List<Row> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                    for (int c = 1; c <= md.getColumnCount(); c++) {
                        row.put(md.getColumnLabel(c), rs.getObject(c));
                    }
                    rows.add(new Row(row));
                }
            }
            return new DataSet(rows);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
