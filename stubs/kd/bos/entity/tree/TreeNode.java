// Stand-in for the platform API (kd.bos): node of a tree control.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {

    private String id;
    private String parentid;
    private String text;
    private Object data;
    private List<TreeNode> children;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    /**
     * Depth-first search of this node and its descendants down to {@code depth} levels below it
     * (this node is level 0); null when no node has the id.
     */
    public TreeNode getTreeNode(String id, int depth) {
        if (id == null ? this.id == null : id.equals(this.id)) {
            return this;
        }
        if (depth <= 0 || children == null) {
            return null;
        }
        for (TreeNode child : children) {
            if (child == null) {
                continue;
            }
            TreeNode found = child.getTreeNode(id, depth - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
