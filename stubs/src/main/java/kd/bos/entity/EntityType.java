// Stand-in for the host platform's entity type with its display name (the metadata's caption, else its key): a form's
// own entity, one of its entries, or the type of a list's rows.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    private final String caption;

    public EntityType(String name, String table) {
        this(name, table, null);
    }

    public EntityType(String name, String table, String caption) {
        super(name, table);
        this.caption = caption == null ? name : caption;
    }

    public LocaleString getDisplayName() {
        return new LocaleString(caption);
    }
}
