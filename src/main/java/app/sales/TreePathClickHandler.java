/*
 * Forwards a mouse click on the tree to the panel's onClick only when the click falls inside the
 * panel's button. The button's bounds are treated as relative to the clicked node's bounds. Clicks
 * that miss every node, or come when the panel has no button, are ignored.
 */
package app.sales;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.tree.TreePath;

class TreePathClickHandler extends MouseAdapter {

    final FormController panel;
    final FormWindow owner;

    TreePathClickHandler(FormController panel, FormWindow owner) {
        this.panel = panel;
        this.owner = owner;
    }

    @Override
    public void mouseClicked(MouseEvent event) {
        // With no button there is nothing to hit.
        if (panel.button == null) {
            return;
        }
        final Point point = event.getPoint();
        TreePath treePath = panel.tree.getPathForLocation(point.x, point.y);
        if (treePath == null) {
            return;
        }
        Rectangle r2 = panel.tree.getPathBounds(treePath);
        Rectangle r1 = panel.button.getBounds();
        // Translate the click into the coordinates of the clicked node
        point.x -= r2.x;
        point.y -= r2.y;
        if (r1.contains(point)) {
            panel.onClick();
        }
    }
}
