/*
 * Ties a receipt report together. It holds the layout built from the display parameters, the
 * number of rows per receipt and a running receipt counter. It hands out a ReceiptDataPage and a
 * ReceiptContinuationPage that both read those shared values.
 */
package app.sales;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;

// Definición genérica de un informe de recibos.
class ReceiptReportDef extends BaseDocument2 {

  ReceiptLayout layout;
  int copies;
  /**
   * Raised by ReceiptDataPage for each receipt fetched and read by ReceiptContinuationPage;
   * nothing here resets it.
   */
  int pageCounter = 0;
  final ReceiptWindow owner;

  // Constructor.
  ReceiptReportDef(ReceiptWindow owner, FieldMap params, Dimension pageSize, Insets margins,
      FieldMap paramsv) {
    super(owner, params, pageSize, margins);
    this.owner = owner;
    // One original plus NUMCOPIAS copies, so NUMCOPIAS 2 gives three rows per receipt.
    copies = params.getInt("NUMCOPIAS") + 1;
    layout = new ReceiptLayout(this, paramsv);
  }

  @Override
  public PageSource createDataPage(Rectangle pageBounds, Connection connection, FieldMap params)
      throws SQLException {

    return new ReceiptDataPage(this, pageBounds, connection, params);
  }

  @Override
  public PageSource createEmptyPage(Rectangle pageBounds, Connection connection,
      FieldMap params) {

    return new ReceiptContinuationPage(this, pageBounds);
  }
}
