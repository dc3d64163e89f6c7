// Stand-in for the host platform's save service: writes data entities through the host's ORM.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        Object[] ids = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            Store.save(dataEntities[i]);
            ids[i] = dataEntities[i].getPkValue();
        }
        return ids;
    }
}
