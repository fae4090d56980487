// Stand-in for the platform API (kd.bos): an entity or entry type built from the store's schema.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final String tableName;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    /** A loose type (a dialog with no table) takes any field it is given. */
    private final boolean loose;

    public DynamicObjectType(String name, String tableName, boolean loose) {
        this.name = name;
        this.tableName = tableName;
        this.loose = loose;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return tableName;
    }

    public boolean isLoose() {
        return loose;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public void addProperty(IDataEntityProperty p) {
        properties.add(p);
    }

    public DynamicProperty getProperty(String name) {
        IDataEntityProperty p = properties.get(name);
        return p instanceof DynamicProperty ? (DynamicProperty) p : null;
    }

    @Override
    public String toString() {
        return name;
    }
}
