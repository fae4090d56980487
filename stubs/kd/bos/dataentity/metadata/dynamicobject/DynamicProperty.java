// Stand-in for the platform API (kd.bos): a stored field; its alias is the table column.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty, Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final String alias;
    private final Class<?> propertyType;
    private final LocaleString displayName;
    private Object defaultValue;

    public DynamicProperty(String name, String alias, Class<?> propertyType, String caption) {
        this.name = name;
        this.alias = alias;
        this.propertyType = propertyType;
        this.displayName = caption == null ? null : new LocaleString(caption);
    }

    @Override
    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    /** The value a new object holds (the column's default), or null for the type's default. */
    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public String toString() {
        return name;
    }
}
