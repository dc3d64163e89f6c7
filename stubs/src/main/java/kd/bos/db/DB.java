// Stand-in for the host platform's SQL access, over the host's one H2 database.
package kd.bos.db;

import java.util.List;

import kd.bos.runner.Store;

public class DB {
    public static void executeBatch(DBRoute route, String sql, List<Object[]> params) {
        params.forEach(p -> Store.update(sql, p));
    }
}
