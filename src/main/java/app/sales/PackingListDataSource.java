/*
 * Supplies the packing-list report's two page sources: a detail source that runs the query and
 * builds rows, and a background source that draws the shared layout.
 */
package app.sales;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;

class PackingListDataSource extends BaseDocument2 {

  /**
   * Assigned by the PackingListPage constructor; the background page reads it, so the detail page
   * must be built first.
   */
  PrintLayoutConfig layout;
  final PackingListReport owner;

  PackingListDataSource(final PackingListReport owner, final FieldMap pars) {
  	super(owner, pars);
    this.owner = owner;
  }

  @Override
  public PageSource createDetailPage(final Rectangle pageArea, final Connection conn, final FieldMap pars)
    throws SQLException {

  	return new PackingListPage(this, pageArea, conn, pars);
  }

  @Override
  public PageSource createBackgroundPage(final Rectangle pageArea, final Connection conn, final FieldMap pars) {
    return new PackingListStaticPage(this, pageArea);
  }

}
