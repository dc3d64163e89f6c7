// Stand-in for the host platform's entity metadata cache.
package kd.bos.entity;

import kd.bos.servicehelper.BusinessDataServiceHelper;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return (MainEntityType) BusinessDataServiceHelper.type(entityName);
    }

    /** The entity's type read afresh from its metadata, with the caption as its display name. */
    public static MainEntityType getDataEntityTypeNoCache(String entityName) {
        return getDataEntityType(entityName);
    }
}
