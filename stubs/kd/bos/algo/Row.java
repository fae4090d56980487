// Stand-in for the platform API (kd.bos): one row of a DataSet.
package kd.bos.algo;

public interface Row {
    Object get(String field);

    Long getLong(String field);

    Integer getInteger(String field);
}
