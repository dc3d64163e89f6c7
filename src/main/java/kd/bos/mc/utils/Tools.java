package kd.bos.mc.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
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
     * Writes an operation log entry of the current user. The app and the object are kept by the ids of the
     * platform's records (bos_devportal_bizapp "mc", bos_objecttype of the entity), or by number where it has none.
     */
    public static void addLog(String entityNumber, String operationName, String description) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        log.set("user", UserUtils.getUserId());
        log.set("bizapp", idOf("bos_devportal_bizapp", "mc"));
        log.set("bizobj", idOf("bos_objecttype", entityNumber));
        log.set("opname", operationName);
        log.set("opdescription", description);
        log.set("opnamee", operationName);
        log.set("opdescriptione", description);
        log.set("optime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {log});
    }

    private static String idOf(String entity, String number) {
        DynamicObject row = BusinessDataServiceHelper.loadSingleFromCache(entity, "id",
            new QFilter[] {new QFilter("number", "=", number)});
        return row == null ? number : row.getString("id");
    }

    /**
     * A folder's path as the warehouse names it: '/' between its parts, and one of a Windows drive ("C:\\...") as a
     * file url ("file://C:/...").
     */
    public static String getPathString(String path) {
        String slashed = path == null ? "" : path.replace('\\', '/');
        return slashed.matches("^[A-Za-z]:/.*") ? "file://" + slashed : slashed;
    }
}
