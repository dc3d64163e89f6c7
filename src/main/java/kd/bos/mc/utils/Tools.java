package kd.bos.mc.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class Tools {
    private static final String LOG_ENTITY = "mc_log_operation_list";

    /**
     * Whether the whole value matches the regular expression.
     */
    public static boolean validateValue(String value, String regex) {
        return value.matches(regex);
    }

    /**
     * Writes an operation log entry of the current user.
     */
    public static void addLog(String entityNumber, String operationName, String description) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        log.set("user", UserUtils.getUserId());
        log.set("bizapp", "mc");
        log.set("bizobj", entityNumber);
        log.set("opname", operationName);
        log.set("opdescription", description);
        log.set("optime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {log});
    }
}
