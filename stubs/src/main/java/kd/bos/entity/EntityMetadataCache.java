// Stand-in for the host platform's entity metadata cache.
package kd.bos.entity;

import kd.bos.servicehelper.BusinessDataServiceHelper;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return (MainEntityType) BusinessDataServiceHelper.type(entityName);
    }
}
