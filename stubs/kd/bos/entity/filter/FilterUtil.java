// Stand-in for the platform API (kd.bos): filter helpers.
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

public class FilterUtil {
    /** The two conditions joined by AND; a null side gives the other. */
    public static QFilter combineFilter(QFilter a, QFilter b) {
        if (a == null) {
            return b;
        }
        return b == null ? a : a.and(b);
    }
}
