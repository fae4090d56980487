// Stand-in for the platform API (kd.bos): an entry (child rows kept in their own table).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType itemType;

    public EntryProp(String name, DynamicObjectType itemType, String caption) {
        super(name, itemType.getAlias(), DynamicObjectCollection.class, caption);
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
