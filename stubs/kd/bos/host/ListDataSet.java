// Stand-in for the platform (host example): a DataSet over rows already read from the store.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * groupBy ignores the fields it is given and hands back these same rows, ungrouped and in their
 * original order, whereas the platform's DataSet groups the rows by the named fields.
 */
public class ListDataSet implements DataSet {
    private final Iterator<Row> rows;

    public ListDataSet(List<Map<String, Object>> maps) {
        List<Row> list = new ArrayList<>();
        for (Map<String, Object> m : maps) {
            list.add(new MapRow(m));
        }
        this.rows = list.iterator();
    }

    public static ListDataSet of(List<DynamicObject> objects) {
        List<Map<String, Object>> maps = new ArrayList<>();
        for (DynamicObject obj : objects) {
            maps.add(obj.getValues());
        }
        return new ListDataSet(maps);
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return rows.next();
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return () -> this;
    }

    @Override
    public void close() {
        // nothing is held open
    }

    /** A row whose fields are found whatever their case. */
    public static final class MapRow implements Row {
        private final Map<String, Object> values;

        MapRow(Map<String, Object> values) {
            this.values = values;
        }

        public Map<String, Object> values() {
            return values;
        }

        @Override
        public Object get(String field) {
            if (values.containsKey(field)) {
                return values.get(field);
            }
            for (Map.Entry<String, Object> e : values.entrySet()) {
                if (e.getKey().equalsIgnoreCase(field)) {
                    return e.getValue();
                }
            }
            return null;
        }

        @Override
        public Long getLong(String field) {
            Object v = get(field);
            return v == null ? null : Values.toLong(v);
        }

        @Override
        public Integer getInteger(String field) {
            Object v = get(field);
            return v == null ? null : (int) Values.toLong(v);
        }

        @Override
        public String toString() {
            return values.toString();
        }
    }
}
