// Stand-in for the platform API (kd.bos): listener for the search button of a filter panel.
package kd.bos.form.control.events;

public interface SearchClickListener {
    void search(SearchClickEvent evt);
}
