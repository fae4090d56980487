// Stand-in for the platform API (kd.bos): deletes rows (and their entries) from the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        return Store.delete(entity, filters);
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        if (!(type instanceof kd.bos.entity.MainEntityType)) {
            return Store.deleteEntryRows(type, pks);
        }
        return Store.delete(Store.entity(type.getName()), pks);
    }
}
