/*
 * Extends the editable grid so that, while an article is selected in the report's cost window,
 * rows without a cost price get zero before the standard row adjustment runs.
 */
package app.sales;

import java.sql.Connection;
import java.util.ArrayList;

class CostUpdateRows extends FormGrid {

  final CostUpdateReport report;

  CostUpdateRows(CostUpdateReport report, int id,
      Connection conn, String table, String keyColumns, int mode) {
    super(id, conn, table, keyColumns, mode);
    this.report = report;
  }

  @Override
  protected void adjustRow(FieldMap row, ArrayList recordKeyIndex) {
    if (report.tableRenderer.article.getValue() != null && row.isNull("PCOSTE")) {
      row.put("PCOSTE", Numbers.ZERO);
    }
    super.adjustRow(row, recordKeyIndex);
  }

}
