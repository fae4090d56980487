// Stand-in for the platform API (kd.bos): the editor of a base-data field (opens an F7 picker).
package kd.bos.form.field;

import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.mvc.form.FormView;

public class BasedataEdit extends FieldEdit {
    public BasedataEdit(String key, FormView view) {
        super(key, view);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        view.addListener("f7", key, listener);
    }
}
