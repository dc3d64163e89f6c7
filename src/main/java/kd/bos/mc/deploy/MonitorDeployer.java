package kd.bos.mc.deploy;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.utils.SqlHelper;
import kd.bos.util.StringUtils;

/**
 * The monitor database of a cluster: an instance on a database server (mc_dbconnection_entity) where the monitor
 * keeps what it collects, through its stored procedures.
 */
public class MonitorDeployer {
    /** The stored procedures the monitor calls in its database. */
    public static final List<String> PROCEDURES = List.of("mc_monitor_collect");

    /**
     * Connects to the instance of the database server; KDException with the reason when that fails.
     */
    public static void isConnectable(DynamicObject monitorDb, String instance) {
        String error = monitorDb == null
            ? ResManager.loadKDString("未选择Monitor数据库。", "MonitorDeployer_0", "bos-mc-formplugin")
            : new SqlHelper(monitorDb).getErrorMessage(instance);
        if (StringUtils.isNotEmpty(error)) {
            throw new KDException(new ErrorCode("monitorDbUnconnectable", ResManager.loadKDString("Monitor数据库连接失败：%s",
                "MonitorDeployer_1", "bos-mc-formplugin")), error);
        }
    }
}
