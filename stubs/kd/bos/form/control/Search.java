// Stand-in for the platform API (kd.bos): a search box.
package kd.bos.form.control;

import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.mvc.form.FormView;

public class Search extends Control {
    public Search(String key, FormView view) {
        super(key, view);
    }

    public void addEnterListener(SearchEnterListener listener) {
        view.addListener("search", key, listener);
    }
}
