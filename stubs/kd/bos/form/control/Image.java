// Stand-in for the platform API (kd.bos): an image control that takes uploads.
package kd.bos.form.control;

import kd.bos.form.control.events.UploadListener;
import kd.bos.mvc.form.FormView;

public class Image extends Control {
    public Image(String key, FormView view) {
        super(key, view);
    }

    public void addUploadListener(UploadListener listener) {
        view.addListener("upload", key, listener);
    }
}
