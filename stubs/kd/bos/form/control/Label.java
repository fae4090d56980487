// Stand-in for the platform API (kd.bos): a text label, clickable.
package kd.bos.form.control;

import kd.bos.form.control.events.ClickListener;
import kd.bos.mvc.form.FormView;

public class Label extends Control {
    public Label(String key, FormView view) {
        super(key, view);
    }

    public void addClickListener(ClickListener listener) {
        view.addListener("click", key, listener);
    }

    public void setText(String text) {
        record("setText: " + text);
    }
}
