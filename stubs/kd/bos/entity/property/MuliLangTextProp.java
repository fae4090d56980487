// Stand-in for the platform API (kd.bos): a multi-language text field (model value is an OrmLocaleValue).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MuliLangTextProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;

    public MuliLangTextProp(String name, String alias, String caption) {
        super(name, alias, String.class, caption);
    }
}
