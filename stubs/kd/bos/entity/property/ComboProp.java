// Stand-in for the platform API (kd.bos): a drop-down field; its captions come from the schema.
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;
    private final Map<String, String> items;

    public ComboProp(String name, String alias, Map<String, String> items, String caption) {
        super(name, alias, String.class, caption);
        this.items = new LinkedHashMap<>(items);
    }

    /** Caption of a stored value, or null when the value is not one of the items. */
    public String getItemByName(String value) {
        return items.get(value);
    }
}
