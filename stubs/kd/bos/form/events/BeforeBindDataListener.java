// Stand-in for the platform API (kd.bos): listener called before a control binds its data.
package kd.bos.form.events;

public interface BeforeBindDataListener {

    default void beforeBindData(BeforeBindDataEvent evt) {
    }
}
