// Stand-in for the platform API (kd.bos): listener for tree node clicks.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {

    default void treeNodeClick(TreeNodeEvent evt) {
    }
}
