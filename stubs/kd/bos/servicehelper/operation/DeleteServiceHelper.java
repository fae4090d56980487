// Stand-in for the platform API (kd.bos): deletes rows (and their entries) from the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        return Store.delete(entity, filters);
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        return Store.delete(type instanceof MainEntityType ? Store.entity(type.getName()) : type, pks);
    }
}
