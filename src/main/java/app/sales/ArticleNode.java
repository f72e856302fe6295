/*
 * Tree node for an article breakdown, holding a code and name and a list of children. Creating a
 * node with a parent appends it to that parent's children, so a tree is built top-down in the
 * order nodes are made. The JTree reads it through the TreeNode interface, and ChildEnumeration
 * wraps its child list. Nodes can be added but never removed or reparented.
 */
package app.sales;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.tree.TreeNode;

class ArticleNode implements TreeNode {
    /**
     * Package-visible because the tree frame reads it to build lookups and to locate the selected
     * article.
     */
    String code;
    private String name;
    private ArticleNode parent;
    /**
     * Raw list that only ever receives ArticleNode objects; getChildAt casts on the way out.
     */
    private ArrayList children = new ArrayList();

    ArticleNode(ArticleNode parentNode, String articleCode, String articleName) {
        // A null parent makes this a root; otherwise the node joins its parent's list, so sibling
        // order is creation order.
        if (parentNode != null)
            parentNode.addChild(this);
        parent = parentNode;
        code = articleCode;
        name = articleName;
    }

    private void addChild(ArticleNode childNode) {
        children.add(childNode);
    }

    @Override
    public TreeNode getChildAt(int index) {
        return (TreeNode)children.get(index);
    }

    @Override
    public int getChildCount() {
        return children.size();
    }

    @Override
    public TreeNode getParent() {
        return parent;
    }

    @Override
    public int getIndex(TreeNode childNode) {
        return children.indexOf(childNode);
    }

    @Override
    public boolean getAllowsChildren() {
        // True only once a child exists, so a model that asks this shows childless nodes as
        // leaves.
        return !children.isEmpty();
    }

    @Override
    public boolean isLeaf() {
        return children.isEmpty();
    }

    @Override
    public Enumeration children() {
        return new ChildEnumeration(this, children.iterator());
    }

    @Override
    public String toString() {
        // Example: code A100 and name Bolt display as "A100  :  Bolt".
        return code + "  :  " + name;
    }
}
