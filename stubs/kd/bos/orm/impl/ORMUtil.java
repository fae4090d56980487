// Stand-in for the platform API (kd.bos): turns a DataSet into rows of an entity.
package kd.bos.orm.impl;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.ListDataSet;
import kd.bos.host.Store;

public class ORMUtil {
    public static DynamicObjectCollection toDynamicObjectCollection(DataSet dataSet, String entity) {
        DynamicObjectCollection rows = new DynamicObjectCollection(Store.entity(entity));
        for (Row row : dataSet) {
            DynamicObject obj = new DynamicObject(null);
            obj.getValues().putAll(((ListDataSet.MapRow) row).values());
            rows.add(obj);
        }
        return rows;
    }
}
