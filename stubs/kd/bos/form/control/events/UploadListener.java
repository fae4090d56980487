// Stand-in for the platform API (kd.bos): listener for file uploads.
package kd.bos.form.control.events;

public interface UploadListener {

    default void upload(UploadEvent evt) {
    }

    default void afterUpload(UploadEvent evt) {
    }
}
