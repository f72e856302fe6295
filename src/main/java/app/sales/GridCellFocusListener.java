/*
 * Keeps the owner's current cell in step with keyboard focus. focusLost marks a pending refresh.
 * The next focusGained on a cell that is not already current adopts that cell, loading the row
 * data when the grid row changes, and then scrolls it into view. Cells at or past rowCount are
 * ignored on both events.
 */
package app.sales;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

class GridCellFocusListener implements FocusListener {
    final BrowsePanel owner;
    final GridCell cell;    // ссылка на внешний класс

    GridCellFocusListener(GridCell cell, BrowsePanel owner) {
        this.cell = cell;
        this.owner = owner;
    }

    @Override
    public void focusGained(FocusEvent e) {
        if (cell.column >= cell.owner.rowCount)
            return;

        // ячейка уже текущая или всё отключено
        if (cell.owner.selectedRow == cell.column && cell.owner.selectedColumn == cell.row
            || cell.owner.windowSize == 0) {
            cell.owner.scrollToCurrent();
            cell.owner.refreshPending = false;
            return;
        }

        // Example: focus leaves field 2 of grid row 0 for field 1 of grid row 3. focusLost set
        // refreshPending, so here selectedColumn becomes 1, selectedRow becomes 3, and
        // loadCurrentRow(3) runs.
        if (cell.owner.refreshPending) {
            cell.owner.selectedColumn = cell.row;
            if (cell.owner.selectedRow != cell.column) {
                cell.owner.selectedRow = cell.column;
                cell.owner.loadCurrentRow(cell.column);
            }
            cell.owner.focusCurrent();
            cell.owner.refreshPending = false;
        }
        cell.owner.scrollToCurrent();
    }

    @Override
    public void focusLost(FocusEvent e) {
        if (cell.column >= cell.owner.rowCount)
            return;

        cell.owner.refreshPending = true;
    }
}
