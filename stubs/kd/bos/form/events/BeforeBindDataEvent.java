// Stand-in for the platform API (kd.bos): event before a control binds its data.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeBindDataEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public BeforeBindDataEvent(Object source) {
        super(source);
    }
}
