package app.sales;

import java.sql.Connection;
import java.util.ArrayList;

/**
 * Browse panel for labor cost rows that never saves a null cost.
 */
class LaborCostTable extends BrowsePanel {

    final LaborCostUpdateWindow owner;  // owner window

    LaborCostTable(LaborCostUpdateWindow owner, int rows, Connection c, String tableName,
            String keyFields, int anchorColumn) {
        super(rows, c, tableName, keyFields, anchorColumn);
        this.owner = owner;
    }

    /** Fills an empty cost before saving the row changes. */
    @Override
    protected void updateRow(FieldMap previous, ArrayList changedCols) {

        // replace an empty cost
        if (previous.isNull("PCOSTE")) {
            // An empty cost is stored as zero rather than left null.
            previous.put("PCOSTE", Numbers.ZERO);
        }

        // save changes
        super.updateRow(previous, changedCols);
    }
}
