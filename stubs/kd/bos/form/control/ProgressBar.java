// Stand-in for the platform API (kd.bos): a progress bar whose ticks go to its listeners.
package kd.bos.form.control;

import kd.bos.form.control.events.ProgresssListener;
import kd.bos.mvc.form.FormView;

public class ProgressBar extends Control {
    public ProgressBar(String key, FormView view) {
        super(key, view);
    }

    public void addProgressListener(ProgresssListener listener) {
        view.addListener("progress", key, listener);
    }
}
