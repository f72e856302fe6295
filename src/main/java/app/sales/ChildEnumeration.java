/*
 * Adapts an iterator over an ArticleNode's children to the Enumeration that ArticleNode.children()
 * returns, casting each element to ArticleNode.
 */
package app.sales;

import java.util.Enumeration;
import java.util.Iterator;

class ChildEnumeration implements Enumeration {
    final Iterator iterator;
    final ArticleNode node;

    ChildEnumeration(ArticleNode node, Iterator iterator) {
        this.node = node;
        this.iterator = iterator;
    }

    @Override
    public boolean hasMoreElements() {
        return iterator.hasNext();
    }

    public ArticleNode nextNode() {
        return (ArticleNode)iterator.next();
    }

    @Override
    public Object nextElement() {
        return nextNode();
    }
}
