// Stand-in for the host platform's entity metadata cache.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class EntityMetadataCache {
    public static DynamicObjectType getDataEntityType(String entityName) {
        return BusinessDataServiceHelper.type(entityName);
    }
}
