// Stand-in for the platform API (kd.bos): event letting a list plug-in add filters.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;
import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient List<QFilter> qFilters;

    public SetFilterEvent(Object source, List<QFilter> qFilters) {
        super(source);
        this.qFilters = qFilters;
    }

    /** The list passed in; plug-ins add to it. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
