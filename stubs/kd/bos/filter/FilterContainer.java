// Stand-in for the platform API (kd.bos): the filter panel of a list; its init and search go to the listeners.
package kd.bos.filter;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.mvc.form.FormView;

public class FilterContainer extends Control {
    public FilterContainer(String key, FormView view) {
        super(key, view);
    }

    public void setBillFormId(String formId) {
        record("billFormId " + formId);
    }

    public void setNeedShareScheme(boolean share) {
        record("needShareScheme " + share);
    }

    public void addFilterContainerInitListener(FilterContainerInitListener listener) {
        view.addListener("filterContainerInit", key, listener);
    }

    public void addSearchClickListener(SearchClickListener listener) {
        view.addListener("filterSearch", key, listener);
    }
}
