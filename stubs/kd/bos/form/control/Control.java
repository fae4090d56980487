// Stand-in for the platform API (kd.bos): a control on a page, known by its key.
package kd.bos.form.control;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;

public class Control {
    protected final String key;
    protected final FormView view;

    public Control(String key, FormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    protected void record(String text) {
        kd.bos.host.Recorder.line("[" + view.getFormId() + "] " + key + " " + text);
    }
}
