/*
 * Ticket table whose row inclusion is decided by its TicketFilterWindow. Each row passed to
 * includeRow is added to or subtracted from that window's running total, and the row is kept.
 */
package app.sales;

import java.sql.Connection;

class TicketListTable extends ColumnSet {
  final TicketFilterWindow owner;

  TicketListTable(TicketFilterWindow owner, int viewRows, Connection conn,
          String table, String fields, int mode, boolean sim) {
    super(viewRows, conn, table, fields, mode, sim);
    this.owner = owner;
  }

  /** {@inheritDoc} */
  @Override
  public boolean includeRow(FieldMap rec, boolean skip, boolean count) {
    // The count argument is ignored; only skip decides whether the total goes up or down.
    return owner.adjustTotal(rec, skip);
  }
}
