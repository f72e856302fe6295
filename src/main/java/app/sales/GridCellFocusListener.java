package app.sales;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

class GridCellFocusListener implements FocusListener {
    final FormGrid owner;
    final GridCell cell;    // ссылка на внешний класс

    GridCellFocusListener(GridCell cell, FormGrid owner) {
        this.cell = cell;
        this.owner = owner;
    }

    /**
     * Cells at or beyond columnCount are ignored.
     */
    @Override
    public void focusGained(FocusEvent e) {
        if (cell.column >= cell.owner.columnCount)
            return;

        // ячейка уже текущая или всё отключено
        if (cell.owner.focusColumn == cell.column && cell.owner.focusRow == cell.row
            || cell.owner.columnLimit == 0) {
            cell.owner.scrollToCurrent();
            cell.owner.focusPending = false;
            return;
        }

        // Only focus arriving after a focusLost moves the grid's current position; a row change
        // also triggers onRowChange.
        if (cell.owner.focusPending) {
            cell.owner.focusColumn = cell.column;
            if (cell.owner.focusRow != cell.row) {
                cell.owner.focusRow = cell.row;
                FormGrid.onRowChange(cell.owner, cell.column);
            }
            cell.owner.activateCurrentCell();
            cell.owner.focusPending = false;
        }
        cell.owner.scrollToCurrent();
    }

    @Override
    public void focusLost(FocusEvent e) {
        if (cell.column >= cell.owner.columnCount)
            return;

        // Marks that the next focusGained must move the current position.
        cell.owner.focusPending = true;
    }
}
