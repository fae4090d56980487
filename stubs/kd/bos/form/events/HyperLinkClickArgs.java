// Stand-in for the platform API (kd.bos): cancellable wrapper of a list hyperlink click.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private boolean cancel;

    public HyperLinkClickArgs(HyperLinkClickEvent e) {
        super(e);
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return (HyperLinkClickEvent) getSource();
    }

    public String getFieldName() {
        return getHyperLinkClickEvent().getFieldName();
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
