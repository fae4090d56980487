/*
 * Searches the tree held in the page cache for the first node whose text, or whose code-like data
 * value, contains the search text. It then focuses that node in the tree control, or shows a tip
 * when nothing matches. find walks the tree depth first and checks each node before its children;
 * matches holds the comparison rules.
 */
package kd.imc.rim.common.utils;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;

/**
 * 树节点搜索
 */
public class SearchUtil {

    private SearchUtil() {
    }

    /**
     * 在缓存的树中按节点名称或节点数据中的编码（键含number或code）查找第一个包含搜索文本的节点并定位到它，找不到时提示
     *
     * @param text    搜索文本（小写）
     * @param treeKey 树控件标识，也是树的缓存键
     */
    public static void searchMember(String text, IFormView view, IPageCache pageCache, TreeView tree, String treeKey) {
        // The tree comes from TreeUtils.getCache under treeKey, which holds only the first root
        // built by TreeUtils.build, so nodes under other roots are not searched.
        TreeNode found = find(TreeUtils.getCache(pageCache, treeKey), text);
        if (found == null) {
            // The tip lasts 2000 ms and repeats the search text.
            view.showTipNotification(String.format(ResManager.loadKDString("未找到“%s”相关的节点。", "SearchUtil_0",
                    "imc-rim-formplugin"), text), 2000);
            return;
        }
        tree.focusNode(found);
    }

    private static TreeNode find(TreeNode node, String text) {
        // A missing cache entry reaches this as null, which leads to the not-found tip.
        if (node == null) {
            return null;
        }
        if (matches(node, text)) {
            return node;
        }
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                // Children are searched in list order and the first hit stops the walk, so a match
                // under an earlier sibling beats one under a later sibling.
                TreeNode found = find(child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean matches(TreeNode node, String text) {
        // Only the node side is lowercased, so the caller must pass lowercase text; "ABC" would
        // never match.
        if (node.getText() != null && node.getText().toLowerCase().contains(text)) {
            return true;
        }
        if (node.getData() instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node.getData()).entrySet()) {
                String key = String.valueOf(e.getKey()).toLowerCase();
                // Any data key that contains number or code, in any case, qualifies, such as
                // "orgNumber" or "taxCode"; values under other keys are ignored.
                boolean code = key.contains("number") || key.contains("code");
                if (code && e.getValue() != null && e.getValue().toString().toLowerCase().contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
