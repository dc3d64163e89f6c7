// Stand-in for the host platform's delete service over the host's ORM.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject obj : BusinessDataServiceHelper.load(entityName, "id", filters)) {
            ids.add(obj.getPkValue());
        }
        Store.delete(BusinessDataServiceHelper.type(entityName), ids);
        return ids.size();
    }
}
