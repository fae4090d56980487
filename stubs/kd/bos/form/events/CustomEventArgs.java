// Stand-in for the platform API (kd.bos): event raised by a custom control.
package kd.bos.form.events;

import java.util.EventObject;

public class CustomEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String eventName;
    private final String eventArgs;

    public CustomEventArgs(Object source, String eventName, String eventArgs) {
        super(source);
        this.eventName = eventName;
        this.eventArgs = eventArgs;
    }

    public String getEventName() {
        return eventName;
    }

    /** Event payload, usually JSON text. */
    public String getEventArgs() {
        return eventArgs;
    }
}
