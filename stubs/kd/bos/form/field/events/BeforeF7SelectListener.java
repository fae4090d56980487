// Stand-in for the platform API (kd.bos): listener called before a base-data selector opens.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    default void beforeF7Select(BeforeF7SelectEvent evt) {
    }
}
