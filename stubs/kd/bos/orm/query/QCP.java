// Stand-in for the platform API (kd.bos): the compare operators of a QFilter.
package kd.bos.orm.query;

public final class QCP {
    public static final String equals = "=";
    public static final String large_equals = ">=";
    public static final String less_than = "<";
    public static final String in = "in";

    private QCP() {
    }
}
