// Stand-in for the host platform's ORM entry point, over the host's ORM.
package kd.bos.orm;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /** A new id for a data entity of the type, from the host's one sequence. */
    public long genLongId(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
        return kd.bos.runner.Store.newId();
    }

    /** The number of rows of the entity that match the filters. */
    public int count(String algoKey, String entityName, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, "id", filters).length;
    }
}
