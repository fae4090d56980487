// Stand-in for the platform API (kd.bos): rows read once, in order.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterator<Row>, Iterable<Row>, AutoCloseable {
    /**
     * Groups by the fields. The store already groups a select that holds aggregates by its other
     * fields, so the rows pass through unchanged.
     */
    GroupbyDataSet groupBy(String[] fields);

    @Override
    void close();
}
