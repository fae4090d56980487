// Stand-in for the platform API (kd.bos): the editor of a multi-select base-data field.
package kd.bos.form.field;

import kd.bos.mvc.form.FormView;

public class MulBasedataEdit extends BasedataEdit {
    public MulBasedataEdit(String key, FormView view) {
        super(key, view);
    }
}
