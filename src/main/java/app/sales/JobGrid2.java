/*
 * Jobs grid that keeps the frame's running total in step with the selection, using computeTotal
 * for each row's amount.
 */
package app.sales;

import java.math.BigDecimal;
import java.sql.Connection;

class JobGrid2 extends ColumnSet {

    final ManualInvoicingFrame frame;

    JobGrid2(ManualInvoicingFrame frame, int columnCount, Connection dbc, String table, String key,
             int preloadLines, boolean multiple) {
        super(columnCount, dbc, table, key, preloadLines, multiple);
        this.frame = frame;
    }

    @Override
    public boolean onSelectionChanged(FieldMap map, boolean isHeader) {
        // The amount is computed rather than read, so a job without IMPORTEFAC still counts as the
        // sum of its two part totals.
        BigDecimal value = frame.computeTotal(map);
        frame.addToTotal(isHeader ? value : value.negate());
        return true;
    }

    @Override
    public boolean onRowSelected(FieldMap map) {
        frame.addToTotal(frame.computeTotal(map));
        return true;
    }

}
