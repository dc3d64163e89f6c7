// Stand-in for the host platform's main entity type: the entity of a form, its entries and the properties of both,
// named by the metadata's labels (else by their keys).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    private final Map<String, ?> labels;

    public MainEntityType(String name, String table, String caption, Map<String, ?> labels) {
        super(name, table, caption);
        this.labels = labels;
    }

    /** The entity itself and its entries, by key. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        getEntries().forEach((key, entry) -> all.put(key, (EntityType) entry));
        return all;
    }

    /** A field of the entity or of one of its entries, or an entry; null when there is none of the name. */
    public IDataEntityProperty findProperty(String name) {
        DynamicObjectType entry = getEntries().get(name.toLowerCase());
        if (entry != null) {
            return new EntryProp(name, ((EntityType) entry).getDisplayName());
        }
        if (!hasField(name) && getEntries().values().stream().noneMatch(e -> e.hasField(name))) {
            return null;
        }
        String label = labels.containsKey(name) ? String.valueOf(labels.get(name)) : name;
        return new DynamicProperty(name, new LocaleString(label));
    }
}
