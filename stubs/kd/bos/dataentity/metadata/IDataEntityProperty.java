// Stand-in for the platform API (kd.bos): a property of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    LocaleString getDisplayName();

    /** Java type of the stored value. */
    Class<?> getPropertyType();
}
