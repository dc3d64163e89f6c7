// Stand-in for the host platform's type of a main entity (one of the metadata, not an entry).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name, String table) {
        super(name, table);
    }
}
