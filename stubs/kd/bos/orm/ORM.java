// Stand-in for the platform API (kd.bos): DataSet queries on the store.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.ListDataSet;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters) {
        return queryDataSet(algoKey, entity, fields, filters, null, 0, 0);
    }

    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy,
                                int start, int limit) {
        // Loads every matching row into memory first, unlike the platform's DataSet, which reads
        // its rows lazily.
        List<DynamicObject> rows = new ArrayList<>(Store.query(entity, fields, filters, orderBy, start, limit));
        return ListDataSet.of(rows);
    }
}
