package app.sales;

import java.util.ArrayList;
import java.util.function.Function;

// внутренний класс у ячейки таблицы, значение которой изменяется автоматически
class LookupColumnSpec extends FieldSpec {
    /**
     * Column spec for a lookup cell; also creates the owner's lookupColumn list on first use.
     */
    final BrowsePanel owner2;

    Function formatter; // внешняя функция, производящая преобразование данных для отображения

    LookupColumnSpec(BrowsePanel owner, String key, int row, int width, int height,
                     Function formatter) {
        // A lookup column is always created non-editable, with height passed as the max length.
        super(owner, key, row, width, height, false);
        owner2 = owner;
        this.formatter = formatter;
        if (owner.rowCells == null)
            owner.rowCells = new ArrayList<>();
    }
}
