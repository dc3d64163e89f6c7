// Stand-in for the host platform's property of an entity that is one of its entries.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {
    public EntryProp(String name, LocaleString displayName) {
        super(name, displayName);
    }
}
