// Stand-in for the host platform's entity metadata cache.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.runner.FormMeta;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class EntityMetadataCache {
    public static DynamicObjectType getDataEntityType(String entityName) {
        return BusinessDataServiceHelper.type(entityName);
    }

    /** The entity's type read afresh from its metadata, with the caption as its display name. */
    public static MainEntityType getDataEntityTypeNoCache(String entityName) {
        FormMeta meta = FormMeta.require(entityName);
        return new MainEntityType(entityName, new LocaleString(meta.getCaption() == null ? entityName : meta.getCaption()));
    }
}
