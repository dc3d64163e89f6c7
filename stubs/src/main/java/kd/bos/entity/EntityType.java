// Stand-in for the host platform's entity type: here the type of a list's rows, named as the list's entity.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    public EntityType(String name, String table) {
        super(name, table);
    }
}
