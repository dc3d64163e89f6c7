// Stand-in for the host platform's property collection of an entity type: its properties by name.
package kd.bos.dataentity.metadata.clr;

import java.util.Iterator;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataEntityPropertyCollection implements Iterable<IDataEntityProperty> {
    private final DynamicObjectType type;

    public DataEntityPropertyCollection(DynamicObjectType type) {
        this.type = type;
    }

    /** The property of a field of the type, or null when the type has no such field. */
    public IDataEntityProperty get(String name) {
        if (!type.hasField(name)) {
            return null;
        }
        return new DynamicProperty(name, new LocaleString(name));
    }

    /** The properties of the type's fields. */
    @Override
    public Iterator<IDataEntityProperty> iterator() {
        return type.getFields().keySet().stream().map(this::get).iterator();
    }
}
