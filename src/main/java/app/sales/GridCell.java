/*
 * Wraps one input component of the browse grid, sets its border and selection colours, and
 * attaches the focus, key and mouse listeners that drive grid navigation. Value access is
 * forwarded to the wrapped component. The row field indexes the field list and column indexes the
 * grid row, matching the getCell(field, gridRow) argument order used by the listeners. activate
 * copies both into the owner's selection before requesting focus.
 */
package app.sales;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.MatteBorder;

import lib.util.ObjectHolder;

// внутренний класс для ячейки, в которой ввод информации производится "напрямую"
class GridCell implements ObjectHolder {
    final BrowsePanel owner;

    int row;         // текущий номер строки
    int column;      // текущий номер столбца
    ObjectHolder component;   // компонент ввода

    GridCell(BrowsePanel owner, int row, int column, ObjectHolder component) {
        this.owner = owner;
        this.row = row;
        this.column = column;
        this.component = component;

        // Only JTextField components get the black-on-white selection colours; other components
        // keep their own.
        if (component instanceof JTextField) {
            var text = (JTextField) component;
            text.setSelectedTextColor(Color.black);
            text.setSelectionColor(Color.white);
        }

        // цвет верхней линии рамки зависит от номера столбца
        Color altColor = column == 0 ? FormUtils.lineColor : FormUtils.altColor;
        // The left edge is always lineColor. The top edge is lineColor only for column 0, the
        // first grid row, and altColor below it; cellBorder padding sits inside.
        CompoundBorder emptyBorder = new CompoundBorder(
            new MatteBorder(0, 1, 0, 0, FormUtils.lineColor),
            new MatteBorder(1, 0, 0, 0, altColor)
        );
        ((JComponent) component).setBorder(new CompoundBorder(emptyBorder, FormUtils.cellBorder));

        owner.setCellColors((JComponent) this.component, false);
        ((Component) this.component).addFocusListener(new GridCellFocusListener(this, owner));
        ((Component) this.component).addKeyListener(new GridCellKeyListener(this, owner));
        ((Component) this.component).addMouseListener(new GridCellMouseListener(this, owner));
    }

    final JComponent getComponent() {
        return (JComponent) component;
    }

    //тут переопределяем методы из интерфейса
    @Override
    public Object getObject() {
        return component.getObject();
    }

    @Override
    public void setObject(Object value) {
        component.setObject(value);
    }

    final void activate() {
        // The selection is stored before focus is requested. The focus listener then finds this
        // cell already current, so it only scrolls instead of reloading the row.
        owner.selectedRow = column;
        owner.selectedColumn = row;

        var c = (JComponent) component;
        // An already focused cell gets no new focus event, so its text is selected directly
        // instead.
        if (!c.isFocusOwner())
            c.requestFocusInWindow();
        else if (c instanceof TextField)
            ((TextField) c).selectAll();
    }

    final boolean isFocused() {
        return ((JComponent) component).isFocusOwner();
    }

    final boolean isCellEnabled() {
        return ((JComponent) component).isEnabled();
    }

    void setCellEnabled(boolean state) {
        ((JComponent) component).setEnabled(state);
    }

    // доступ к setCellEnabled() для BrowsePanel
    static void changeEnabledState(GridCell cell, boolean state) {
        cell.setCellEnabled(state);
    }
}
