package app.sales;

import java.awt.EventQueue;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * Mouse handling for an input cell: a single click moves the focus, a double click opens the
 * editor.
 */
class GridCellMouseListener extends MouseAdapter {
    final BrowsePanel owner;
    final GridCell cell;    // ссылка на внешний класс

    GridCellMouseListener(GridCell cell, BrowsePanel owner) {
        this.cell = cell;
        this.owner = owner;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        boolean commit = false;
        try {
            cell.owner.stopEditing();
            // Uses the grid's current column in the clicked cell's row (getCell takes the column
            // first; a GridCell keeps its grid row in column); a disabled cell ignores the click.
            GridCell c = cell.owner.getCell(cell.owner.selectedColumn, cell.column);
            if (!c.isCellEnabled())
                return;

            switch (e.getClickCount()) {
                case 1:
                    // недоступный компонент сам фокус не получит, поэтому активируем ячейку сразу
                    if (!((JComponent) cell.component).isEnabled())
                        cell.owner.getCell(cell.owner.selectedColumn, cell.column).activate();

                    // Deferred so activation and selection happen after the press's own focus
                    // handling.
                    EventQueue.invokeLater(() -> {
                        cell.owner.focusCurrent();
                        cell.owner.markSelection();
                    });
                    break;

                case 2:
                    var text = (cell.component instanceof TextField) ? (TextField) cell.component : null;
                    // The editor opens only on a text cell not already being edited, and the edit
                    // is committed in finally.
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
