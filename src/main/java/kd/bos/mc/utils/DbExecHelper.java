package kd.bos.mc.utils;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.deploy.MonitorDeployer;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.service.DbConnectionService;

/**
 * Checks on the databases the management centre uses, and the building of a data centre's databases.
 */
public class DbExecHelper {

    /**
     * Whether the database is on its server (with its schema); false too when the server can't be reached or the
     * connection is unknown.
     */
    public static boolean dbExistsIgnoredFailed(DataBase db) {
        DynamicObject connection = DbConnectionService.getDbConnection(db.getDbId());
        return connection != null && new SqlHelper(connection).dbExists(db.getDbinstance(), db.getDbschema(), true);
    }

    /**
     * Creates the databases of the list on their servers, but those known to exist, telling each step to messages
     * and, where given, how far it is (percent) to percentages. Throws with the first database that fails.
     */
    public static void createDataBases(List<DataBase> dbs, Consumer<String> messages, IntConsumer percentages)
        throws Exception {
        int done = 0;
        for (DataBase db : dbs) {
            if (db.isExist()) {
                messages.accept(String.format(ResManager.loadKDString("数据库[%s]已存在，无需创建。", "DbExecHelper_1",
                    "bos-mc-formplugin"), db.getDbinstance()));
            } else {
                DynamicObject connection = DbConnectionService.getDbConnection(db.getDbId());
                if (connection == null) {
                    throw new Exception(String.format(ResManager.loadKDString("数据库[%s]的数据源不存在。", "DbExecHelper_2",
                        "bos-mc-formplugin"), db.getDbinstance()));
                }
                messages.accept(String.format(ResManager.loadKDString("开始创建数据库[%s]......", "DbExecHelper_3",
                    "bos-mc-formplugin"), db.getDbinstance()));
                try {
                    new SqlHelper(connection).createDatabase(db.getDbinstance(), db.getDbschema());
                } catch (SQLException e) {
                    throw new Exception(String.format(ResManager.loadKDString("数据库[%1$s]创建失败：%2$s", "DbExecHelper_4",
                        "bos-mc-formplugin"), db.getDbinstance(), e.getMessage()), e);
                }
                db.setExist(true);
                messages.accept(String.format(ResManager.loadKDString("数据库[%s]创建成功。", "DbExecHelper_5",
                    "bos-mc-formplugin"), db.getDbinstance()));
            }
            done++;
            if (percentages != null) {
                percentages.accept(done * 100 / dbs.size());
            }
        }
    }

    /**
     * Which of the monitor's stored procedures the database (instance and schema) lacks: a message naming them,
     * empty when it has them all. Throws when the database can't be read.
     */
    public static String checkProcedures(SqlHelper sqlHelper, DataBase db) throws Exception {
        Set<String> present = sqlHelper.getProcedures(db.getDbinstance(), db.getDbschema());
        List<String> missing = MonitorDeployer.PROCEDURES.stream().filter(p -> !present.contains(p))
            .collect(Collectors.toList());
        return missing.isEmpty() ? "" : String.format(ResManager.loadKDString("数据库实例[%1$s]缺少存储过程：%2$s",
            "DbExecHelper_0", "bos-mc-formplugin"), db.getDbinstance(), String.join(",", missing));
    }
}
