// Stand-in for the platform API (kd.bos): listener for toolbar item clicks.
package kd.bos.form.control.events;

public interface ItemClickListener {

    default void itemClick(ItemClickEvent evt) {
    }
}
