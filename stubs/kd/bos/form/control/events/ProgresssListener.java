// Stand-in for the platform API (kd.bos): listener for progress bar ticks (name spelled as in the platform).
package kd.bos.form.control.events;

public interface ProgresssListener {

    default void onProgress(ProgressEvent evt) {
    }
}
