// Stand-in for the platform API (kd.bos): the type of a main entity (a table of the store).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private static final long serialVersionUID = 1L;

    public MainEntityType(String name, String tableName, boolean loose) {
        super(name, tableName, loose);
    }
}
