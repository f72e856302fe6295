/*
 * Grid cell whose shown value is recomputed by refreshValue, which passes the source FieldMap
 * through the formatter and stores the result in the display component. Unlike GridCell it
 * registers only a mouse listener, so it takes part in clicks but not in key or focus navigation.
 * Here row is the grid row, used as getCell's second argument by its mouse listener.
 */
package app.sales;

import java.awt.Color;
import java.awt.Component;
import java.lang.ref.WeakReference;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.border.CompoundBorder;
import javax.swing.border.MatteBorder;

import lib.util.ObjectHolder;

// Ячейка таблицы, значение которой изменяется автоматически
class LookupCell implements ObjectHolder {
    final BrowsePanel owner;

    int row;        // номер строки
    ObjectHolder component;  // компонент отображения
    /**
     * Held weakly: once the FieldMap is otherwise unreachable, get() returns null and the
     * formatter receives null.
     */
    private WeakReference source;  // ссылка на внешний FieldMap, где прописано входное значение
    private Function formatter; // внешняя функция, производящая преобразование данных

    LookupCell(BrowsePanel owner, int row, ObjectHolder component, FieldMap source, Function formatter) {
        this.owner = owner;
        this.row = row;
        this.component = component;
        this.source = new WeakReference<>(source);
        this.formatter = formatter;

        // Same border scheme as GridCell: the top line uses lineColor for grid row 0 and altColor
        // below it.
        Color altColor = row == 0 ? FormUtils.lineColor : FormUtils.altColor;
        CompoundBorder emptyBorder = new CompoundBorder(
            new MatteBorder(0, 1, 0, 0, FormUtils.lineColor),
            new MatteBorder(1, 0, 0, 0, altColor)
        );
        ((JComponent) component).setBorder(new CompoundBorder(emptyBorder, FormUtils.cellBorder));

        owner.setCellColors((JComponent) this.component, false);
        ((Component) this.component).addMouseListener(new LookupCellMouseListener(this, owner));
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
    public void setObject(Object o) {
        component.setObject(o);
    }

    final void refreshValue() {
        component.setObject(formatter.apply(source.get()));
    }
}
