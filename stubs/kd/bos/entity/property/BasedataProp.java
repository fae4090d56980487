// Stand-in for the platform API (kd.bos): a reference to another entity's row (its id is stored).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;
    private final String baseEntityId;

    public BasedataProp(String name, String alias, String baseEntityId, String caption) {
        super(name, alias, Long.class, caption);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
