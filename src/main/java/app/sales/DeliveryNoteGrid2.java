/*
 * Grid of delivery-note rows that keeps the frame's running total in step with the selection,
 * using each row's TOTALBARAN amount.
 */
package app.sales;

import java.math.BigDecimal;
import java.sql.Connection;

class DeliveryNoteGrid2 extends ColumnSet {

    final ManualInvoicingFrame frame;

    DeliveryNoteGrid2(ManualInvoicingFrame frame, int columnCount, Connection dbc, String table, String key,
                      int preloadLines, boolean multiple) {
        super(columnCount, dbc, table, key, preloadLines, multiple);
        this.frame = frame;
    }

    @Override
    public boolean onSelectionChanged(FieldMap map, boolean isHeader) {
        BigDecimal value = map.getDecimal("TOTALBARAN");
        // isHeader true adds the amount and false subtracts it; for example 120.50 with isHeader
        // false lowers the total by 120.50.
        frame.addToTotal(isHeader ? value : value.negate());
        return true;
    }

    @Override
    public boolean onRowSelected(FieldMap map) {
        frame.addToTotal(map.getDecimal("TOTALBARAN"));
        return true;
    }

}
