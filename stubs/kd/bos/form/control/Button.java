// Stand-in for the platform API (kd.bos): a button.
package kd.bos.form.control;

import kd.bos.form.control.events.ClickListener;
import kd.bos.mvc.form.FormView;

public class Button extends Control {
    public Button(String key, FormView view) {
        super(key, view);
    }

    public void addClickListener(ClickListener listener) {
        view.addListener("click", key, listener);
    }
}
