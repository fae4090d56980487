// Stand-in for the platform API (kd.bos): file upload event.
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Object[] urls;

    public UploadEvent(Object source, Object[] urls) {
        super(source);
        this.urls = urls;
    }

    /** Paths of the uploaded files in the attachment file service. */
    public Object[] getUrls() {
        return urls;
    }
}
