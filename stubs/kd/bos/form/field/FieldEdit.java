// Stand-in for the platform API (kd.bos): the editor of a field.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class FieldEdit extends Control {
    public FieldEdit(String key, FormView view) {
        super(key, view);
    }

    public String getFieldKey() {
        return key;
    }

    public void setCaption(LocaleString caption) {
        record("caption: " + caption.getLocaleValue());
    }

    public void setMustInput(boolean mustInput) {
        record("mustInput: " + mustInput);
    }
}
