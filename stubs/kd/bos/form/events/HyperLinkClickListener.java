// Stand-in for the platform API (kd.bos): listener for hyperlink cell clicks.
package kd.bos.form.events;

public interface HyperLinkClickListener {

    default void hyperLinkClick(HyperLinkClickEvent evt) {
    }
}
