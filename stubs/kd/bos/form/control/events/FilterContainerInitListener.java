// Stand-in for the platform API (kd.bos): listener for the init of a filter panel.
package kd.bos.form.control.events;

public interface FilterContainerInitListener {
    void filterContainerInit(FilterContainerInitEvent evt);
}
