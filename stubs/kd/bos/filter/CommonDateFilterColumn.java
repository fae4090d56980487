// Stand-in for the platform API (kd.bos): a date column of the common-filter area (defaults are range codes).
package kd.bos.filter;

import java.util.List;

public class CommonDateFilterColumn extends CommonFilterColumn {
    public CommonDateFilterColumn(String fieldName, List<Object> defaultValues) {
        super(fieldName, defaultValues);
    }
}
