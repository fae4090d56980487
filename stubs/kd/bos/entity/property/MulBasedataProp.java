// Stand-in for the platform API (kd.bos): a multi-select reference; each row holds fbasedataid.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends EntryProp {
    private static final long serialVersionUID = 1L;
    private final String baseEntityId;

    public MulBasedataProp(String name, DynamicObjectType itemType, String baseEntityId, String caption) {
        super(name, itemType, caption);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
