// Stand-in for the platform API (kd.bos): listener for entry row clicks.
package kd.bos.form.control.events;

public interface RowClickEventListener {

    default void entryRowClick(RowClickEvent evt) {
    }
}
