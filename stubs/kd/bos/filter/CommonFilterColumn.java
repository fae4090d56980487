// Stand-in for the platform API (kd.bos): a column of the common-filter area of a filter panel.
package kd.bos.filter;

import java.util.List;

public class CommonFilterColumn extends FilterColumn {
    public CommonFilterColumn(String fieldName, List<Object> defaultValues) {
        super(fieldName, defaultValues);
    }
}
