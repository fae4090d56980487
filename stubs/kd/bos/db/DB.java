// Stand-in for the platform API (kd.bos): raw SQL with parameters on the store.
package kd.bos.db;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.host.ListDataSet;
import kd.bos.host.Store;

public class DB {
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return new ListDataSet(Store.rawQuery(sql, params == null ? Collections.emptyList() : Arrays.asList(params)));
    }

    /** Rows keyed by upper-case column labels. */
    public static List<Map<String, Object>> query(DBRoute route, String sql, Object[] params) {
        return Store.rawQuery(sql, params == null ? Collections.emptyList() : Arrays.asList(params));
    }

    /** A new primary key for a row of the table. */
    public static long genLongId(String table) {
        return Store.nextId();
    }

    public static int execute(DBRoute route, String sql, Object[] params) {
        return Store.update(sql, params == null ? Collections.emptyList() : Arrays.asList(params));
    }
}
