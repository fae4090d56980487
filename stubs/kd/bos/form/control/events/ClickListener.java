// Stand-in for the platform API (kd.bos): listener for control clicks.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

    default void click(EventObject evt) {
    }
}
