// Stand-in for the platform API (kd.bos): a grouping being built on a DataSet.
package kd.bos.algo;

public interface GroupbyDataSet {
    DataSet finish();
}
