/*
 * Runs one stored-procedure call against the sales order shown in the parent window, passing a
 * warehouse the user picks, and then reloads that order. The constructor registers the warehouse
 * field and builds the form. execute sends the action code ANULAR_SINSTOCK with the order's year,
 * series and number and the warehouse to FRM_PEDIDOS. onPostSave then refreshes the parent's order
 * form.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

class CancelOutOfStockDialog extends BaseDialog {
  
  private TextField warehouse = new NumberField(3);
  private TextField warehouseName = new TextField(40);
  
  final SalesOrderWindow parent;
  
  CancelOutOfStockDialog(SalesOrderWindow w) {
    super(w.getWindow(), "Anular restos de los artículos sin stock");
    // parent must be set before initFields, which reads the current user's warehouse through
    // parent.session.
    parent = w;
    
    initFields();
    initLayout();
  }
  
  private void initFields() {
    getFieldMap().put("ALMACEN", warehouse);
    linkLookup(warehouse, warehouseName, "ALMACENES", "Almacén");
    setInitialValue(warehouse, parent.session.currentUser().getWarehouse());
  }
  
  private void initLayout() {
    FormPanel2 form = new FormPanel2();
    form.setBorder(new FormBorder());
    form.addRow("Almacén:", warehouse, warehouseName);
    getContentPane().add(form);
  }
  
  @Override
  public void onPostSave() throws EOFException, FileNotFoundException, InterruptedIOException,
      UnsupportedEncodingException, SocketException, SQLException {
    super.onPostSave();
    parent.orderForm.reload();
  }
  
  @Override
  public void execute() {
    try {
      try (PreparedStatement stmt = getConnection().prepareStatement(
          "CALL FRM_PEDIDOS ('ANULAR_SINSTOCK','VENPEDIDOS',?,?,?,?)"
      )) {
        // Parameters are bound in placeholder order: order year, series, number, then the chosen
        // warehouse.
        int i = 1;
        stmt.setObject(i++, parent.orderForm.year.getObject());
        stmt.setObject(i++, parent.orderForm.series.getObject());
        stmt.setObject(i++, parent.orderForm.number.getObject());
        stmt.setObject(i++, warehouse.getObject());
        stmt.executeUpdate();
      }
    } catch (Throwable ex) {
      // SQLException and any other checked exception leave execute unchanged even though execute
      // declares none.
      throw sneakyThrow(ex);
    }
  }

  // Rethrows the exception as is, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The unchecked cast to T is erased, so the original throwable is thrown; the RuntimeException
    // return type only lets callers write throw sneakyThrow(ex).
    throw (T) thrown;
  }
}
