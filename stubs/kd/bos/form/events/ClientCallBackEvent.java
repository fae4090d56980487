// Stand-in for the platform API (kd.bos): event raised by a client-side callback.
package kd.bos.form.events;

import java.util.EventObject;

public class ClientCallBackEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final transient Object params;

    public ClientCallBackEvent(Object source, String name, Object params) {
        super(source);
        this.name = name;
        this.params = params;
    }

    public String getName() {
        return name;
    }

    public Object getParams() {
        return params;
    }
}
