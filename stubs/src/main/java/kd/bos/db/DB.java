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

    /** The rows of a query, read at once; columns by name, case-insensitive. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        List<Row> rows = new ArrayList<>();
        try (PreparedStatement ps = Store.connection().prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData columns = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (int i = 1; i <= columns.getColumnCount(); i++) {
                    values.put(columns.getColumnLabel(i), rs.getObject(i));
                }
                rows.add(new Row(values));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
        return new DataSet(rows);
    }
}
