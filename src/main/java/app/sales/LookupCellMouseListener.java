/*
 * Routes clicks on a lookup cell to the current field's cell in the same grid row, and ignores
 * clicks when that target cell is disabled. A single click activates and focuses the target cell.
 * A double click, when this lookup cell's own component is a TextField not already editing, opens
 * the editor and saves changes in finally.
 */
package app.sales;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class LookupCellMouseListener extends MouseAdapter {
    final BrowsePanel owner;
    final LookupCell cell;    // ссылка на внешний класс

    LookupCellMouseListener(LookupCell cell, BrowsePanel owner) {
        this.cell = cell;
        this.owner = owner;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        boolean commit = false;
        try {
            if (!cell.owner.getCell(cell.owner.selectedColumn, cell.row).isCellEnabled())
                return;

            switch (e.getClickCount()) {
                case 1:
                    cell.owner.getCell(cell.owner.selectedColumn, cell.row).activate();
                    cell.owner.focusCurrent();
                    break;

                case 2:
                    var text = (cell.component instanceof TextField) ? (TextField) cell.component : null;
                    if (text != null && !text.isEditing()) {
                        cell.owner.openEditor();
                        commit = true;
                    }
                    break;
            }
        } finally {
            if (commit)
                cell.owner.saveChanges();
        }
    }
}
