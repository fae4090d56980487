// Stand-in for the platform API (kd.bos): listener for search box enter.
package kd.bos.form.control.events;

public interface SearchEnterListener {

    default void search(SearchEnterEvent evt) {
    }
}
