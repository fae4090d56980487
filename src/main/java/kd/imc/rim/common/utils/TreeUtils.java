/*
 * Assembles flat tree nodes into a hierarchy by parent id, shows them in a tree control, and
 * caches the first root as JSON in the page cache under the control's key. getCache turns that
 * JSON back into a node tree, which SearchUtil searches. build must run before getCache returns
 * anything for a key.
 */
package kd.imc.rim.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;

/**
 * 树控件工具类：按父节点id组装平铺的节点，显示到树控件并把根节点缓存在页面缓存中（键为树控件标识）
 */
public class TreeUtils {

    private TreeUtils() {
    }

    /**
     * 组装并显示树
     *
     * @param tree      树控件
     * @param nodes     平铺的节点，父节点id为空或不在列表中的节点为根节点
     * @param pageCache 页面缓存
     * @param clear     调用方都为true：先清空树上原有的节点
     */
    public static void build(TreeView tree, List<TreeNode> nodes, IPageCache pageCache, boolean clear) {
        Map<String, TreeNode> byId = new HashMap<>(nodes.size());
        for (TreeNode node : nodes) {
            // Children are reset first, so rebuilding from the same node objects does not append
            // duplicate children.
            node.setChildren(null);
            // Ids are map keys, so with a duplicate id only the last node receives children,
            // though every node is still placed.
            byId.put(node.getId(), node);
        }
        List<TreeNode> roots = new ArrayList<>(1);
        for (TreeNode node : nodes) {
            // A node whose parent id is null or not in the list becomes a root, such as a subtree
            // loaded without its ancestors.
            TreeNode parent = node.getParentid() == null ? null : byId.get(node.getParentid());
            if (parent == null) {
                roots.add(node);
            } else {
                parent.addChild(node);
            }
        }
        // The control is always cleared before the roots are added.
        tree.deleteAllNodes();
        for (TreeNode root : roots) {
            tree.addNode(root);
        }
        if (!roots.isEmpty()) {
            // Only the first root is serialized, so with several roots the cache, and any search
            // over it, covers only the first root's subtree. With no nodes, the previous cache
            // entry is left in place.
            pageCache.put(tree.getKey(), JSON.toJSONString(roots.get(0)));
        }
    }

    /**
     * 取缓存的根节点，未缓存时返回null
     */
    public static TreeNode getCache(IPageCache pageCache, String key) {
        String cache = pageCache.get(key);
        // A missing entry and an empty entry both return null.
        return StringUtils.isEmpty(cache) ? null : JSON.parseObject(cache, TreeNode.class);
    }
}
