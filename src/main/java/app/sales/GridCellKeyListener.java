/*
 * Turns key presses in a grid cell into navigation. Ctrl+Home, Ctrl+End, Page Up and Page Down
 * click the owner's record buttons. Up and Down save the current row and walk grid rows within the
 * same field, while Left, Right and Enter walk across fields of the same grid row. The walk stops
 * at the first enabled cell, and when none is left it falls back to the previous or next grid row.
 * Follow-up work is collected in flags and done in the finally block, so focusing, selection
 * marking and snapshot release happen even after an early return or an error.
 */
package app.sales;

import static java.awt.event.KeyEvent.VK_DOWN;
import static java.awt.event.KeyEvent.VK_END;
import static java.awt.event.KeyEvent.VK_ENTER;
import static java.awt.event.KeyEvent.VK_HOME;
import static java.awt.event.KeyEvent.VK_LEFT;
import static java.awt.event.KeyEvent.VK_PAGE_DOWN;
import static java.awt.event.KeyEvent.VK_PAGE_UP;
import static java.awt.event.KeyEvent.VK_RIGHT;
import static java.awt.event.KeyEvent.VK_UP;

import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class GridCellKeyListener extends KeyAdapter {
    final BrowsePanel owner;
    final GridCell cell;   // ссылка на внешний класс

    GridCellKeyListener(GridCell cell, BrowsePanel owner) {
        this.cell = cell;
        this.owner = owner;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        boolean activate = false;  // требуется активация текущей ячейки
        boolean select = false;    // требуется выделение текущей строки
        boolean commit = false;    // требуется запись изменений
        UndoSnapshot snapshot = null;    // снимок, освобождаемый по завершении

        try {
            TextField text = (cell.component instanceof TextField) ? (TextField) cell.component : null;  // поле ввода ячейки, если это TextField
            GridCell c;

            // шаги по строкам и по столбцам, с которыми ищется первая доступная ячейка
            int rowStep = 0;
            int columnStep = 0;

            switch (e.getKeyCode()) {
                // The modifier mask must equal Ctrl exactly. Plain Home or Ctrl+Shift+Home returns
                // without action and without consuming the event, so the field's own key handling
                // still runs.
                case VK_HOME: // ctrl + Home
                    if (e.getModifiersEx() == InputEvent.CTRL_DOWN_MASK)
                        cell.owner.firstButton.doClick();
                    return;

                case VK_END: // ctrl + End
                    if (e.getModifiersEx() == InputEvent.CTRL_DOWN_MASK)
                        cell.owner.lastButton.doClick();
                    return;

                case VK_PAGE_DOWN:
                    cell.owner.nextButton.doClick();
                    return;

                case VK_PAGE_UP:
                    cell.owner.prevButton.doClick();
                    return;

                case VK_DOWN:
                    // The snapshot is taken before the field action and the row save, and it is
                    // released in finally whatever happens.
                    snapshot = new UndoSnapshot(cell.owner);
                    cell.owner.fireFieldAction();
                    cell.owner.saveCurrentRow();
                    // A column step moves along grid rows within the same field, e.g. from grid
                    // row 2 to grid row 3.
                    columnStep = +1;
                    break;

                case VK_UP:
                    snapshot = new UndoSnapshot(cell.owner);
                    cell.owner.fireFieldAction();
                    cell.owner.saveCurrentRow();
                    columnStep = -1;
                    break;

                case VK_LEFT:
                    // Left leaves the cell only when the caret is at position 0 or text is
                    // selected; otherwise the field moves its caret itself. A cell that is not a
                    // TextField is always left.
                    if (text != null && text.getSelectionEnd() != 0 && text.getSelectionStart() == text.getSelectionEnd())
                        return;

                    c = cell.owner.getCell(cell.owner.selectedColumn, cell.owner.selectedRow);
                    if (c.component instanceof TextField)
                        ((TextField) c.component).placeCaret();
                    // A row step moves across the fields of the same grid row.
                    rowStep = -1;
                    break;

                case VK_RIGHT:
                    // Example: with text abc and the caret at 1, the key stays in the field. With
                    // the caret at 3, or with any selection, the walk moves to the next enabled
                    // field.
                    if (text != null && text.getSelectionStart() == text.getSelectionEnd() &&
                        text.getSelectionStart() != text.getText().length())
                        return;

                    c = cell.owner.getCell(cell.owner.selectedColumn, cell.owner.selectedRow);
                    if (c.component instanceof TextField)
                        ((TextField) c.component).placeCaret();
                    rowStep = +1;
                    break;

                case VK_ENTER:
                    snapshot = new UndoSnapshot(cell.owner);
                    cell.owner.fireFieldAction();

                    // проверяем, есть ли дальше доступные поля ввода
                    boolean nextActive = true;
                    // Scans the fields after this one in the current grid row. The row is saved
                    // only when none of them is an enabled TextField, as with Enter in the last
                    // editable field.
                    for (int i = cell.row + 1; i < cell.owner.fields.size(); ++i) {
                        c = cell.owner.getCell(i, cell.owner.selectedRow);
                        if (c.isCellEnabled() && c.component instanceof TextField)
                            nextActive = false;
                    }
                    if (nextActive)
                        cell.owner.saveCurrentRow();
                    rowStep = +1;
                    break;

                default:
                    return;
            }

            if (rowStep == 0 && columnStep == 0)
                return;

            int r = cell.row + rowStep;
            int col = cell.column + columnStep;

            // Walks from the neighbouring cell in the chosen direction while staying within
            // fields.size() and rowCount, and skips disabled cells.
            while (
                r >= 0 && r < cell.owner.fields.size() && col >= 0 && col < cell.owner.rowCount) {
                c = cell.owner.getCell(r, col);
                if (c.isCellEnabled()) {
                    // A vertical move only sets activate. A horizontal move also records the field
                    // index and asks for the row selection to be marked. In both cases activate()
                    // on the found cell updates the owner's selection.
                    if (rowStep == 0)
                        activate = true;
                    else {
                        select = true;
                        cell.owner.selectedColumn = r;
                    }
                    c.activate();
                    return;
                }

                r += rowStep;
                col += columnStep;
            }
            // доступная ячейка в этом направлении не найдена

            if (col < 0) {
                cell.owner.goPreviousRow(null);
                activate = true;
                return;
            }
            // Down at or past windowSize moves to the next row. There is no return here, but a
            // vertical move ends at the check below because its rowStep is 0.
            if (col >= cell.owner.windowSize) {
                cell.owner.goNextRow(null);
                activate = true;
            }

            // Right or Enter past the last enabled field wraps to the next grid row. Since
            // columnStep is 0, col still equals this cell's grid row: from grid row 2 with
            // windowSize 10, selectedRow becomes 3, while the last row of the window calls
            // goNextRow instead. Left before the first enabled field skips this branch and stays
            // put.
            if (rowStep > 0) {
                if (col + 1 < cell.owner.windowSize)
                    cell.owner.selectedRow = col + 1;
                else
                    cell.owner.goNextRow(null);
                activate = true;

                // поиск начинаем сначала
                for (int i = 0; i < cell.owner.fields.size(); ++i) {
                    c = cell.owner.getCell(i, cell.owner.selectedRow);
                    if (c.isCellEnabled()) {
                        cell.owner.selectedColumn = i;
                        select = true;
                        c.activate();
                        return;
                    }
                }
            }
        } catch (AssertionError | Exception w) {
            cell.owner.showError(w);
        } finally {
            if (activate)
                cell.owner.focusCurrent();
            if (select)
                cell.owner.markSelection();
            if (commit)
                cell.owner.saveChanges();
            if (snapshot != null)
                snapshot.release();
        }
    }
}
