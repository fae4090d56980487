// Stand-in for the platform API (kd.bos): the editor of a drop-down field.
package kd.bos.form.field;

import kd.bos.mvc.form.FormView;

public class ComboEdit extends FieldEdit {
    public ComboEdit(String key, FormView view) {
        super(key, view);
    }
}
