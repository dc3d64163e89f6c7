package kd.bos.mc.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The tasks that build the databases of a data centre (mc_database_task): the data centre, the status (exestatus: "0"
 * waiting, "3" running, "1" done, "2" failed), the result code (exelogs), the log (exelogs_tag, JSON) and when it
 * ended (consumetime).
 */
public class DataBaseTaskService {

    /**
     * The task with the id, or null.
     */
    public static DynamicObject get(Long taskId) {
        return BusinessDataServiceHelper.loadSingle(taskId, "mc_database_task");
    }
}
