// Stand-in for the platform API (kd.bos): saves objects into the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        return Store.save(objects);
    }

    public static Object[] update(DynamicObject[] objects) {
        return Store.save(objects);
    }
}
