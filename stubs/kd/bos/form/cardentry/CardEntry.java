// Stand-in for the platform API (kd.bos): a card list showing an entry.
package kd.bos.form.cardentry;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.mvc.form.FormView;

public class CardEntry extends Control {
    public CardEntry(String key, FormView view) {
        super(key, view);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        view.addListener("rowClick", key, listener);
    }

    public String getEntryKey() {
        return key;
    }
}
