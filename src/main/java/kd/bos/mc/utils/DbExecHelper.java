package kd.bos.mc.utils;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.deploy.MonitorDeployer;
import kd.bos.mc.mode.DataBase;

/**
 * Checks on the databases the management centre uses.
 */
public class DbExecHelper {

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
