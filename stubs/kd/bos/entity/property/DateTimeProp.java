// Stand-in for the platform API (kd.bos): a date or date-time field.
package kd.bos.entity.property;

import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateTimeProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;

    public DateTimeProp(String name, String alias, String caption) {
        super(name, alias, Date.class, caption);
    }
}
