// Stand-in for the platform API (kd.bos): a tree; clicking a node goes to its node-click listeners.
package kd.bos.form.control;

import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.mvc.form.FormView;

public class TreeView extends Control {
    public TreeView(String key, FormView view) {
        super(key, view);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        view.addListener("treeNode", key, listener);
    }

    /**
     * In this stub the nodes only become a text of id=text pairs handed to record, whereas the
     * platform's tree control adds them to the tree shown on the client.
     */
    public void addNodes(List<TreeNode> nodes) {
        StringBuilder sb = new StringBuilder("addNodes:");
        for (TreeNode n : nodes) {
            sb.append(' ').append(n.getId()).append('=').append(n.getText());
        }
        record(sb.toString());
    }

    public void addNode(TreeNode node) {
        record("addNode: " + describe(node));
    }

    private static String describe(TreeNode n) {
        StringBuilder sb = new StringBuilder(n.getId() + "=" + n.getText());
        if (n.getChildren() != null && !n.getChildren().isEmpty()) {
            sb.append(" [");
            for (TreeNode c : n.getChildren()) {
                sb.append(describe(c)).append("; ");
            }
            sb.setLength(sb.length() - 2);
            sb.append(']');
        }
        return sb.toString();
    }

    public void deleteAllNodes() {
        record("deleteAllNodes");
    }

    public void focusNode(TreeNode node) {
        record("focusNode " + (node == null ? null : node.getId()));
    }

    /** Clicks a node from code: the listeners get the event as if the user clicked it. */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNodeEvent evt = new TreeNodeEvent(this, parentId, nodeId);
        for (Object l : view.getListeners("treeNode", key)) {
            ((TreeNodeClickListener) l).treeNodeClick(evt);
        }
    }
}
