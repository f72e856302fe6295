/*
 * Creates a budget from the sales order shown in the parent window and then opens it. The user
 * picks the budget year, series and date. execute passes the order key and those three values to
 * VENPEDIDOS_PRESUP and keeps the NUMERO it returns. onPostSave uses that number with the chosen
 * year and series to open the PRESUPUESTOS form, so execute must run first; otherwise budgetNumber
 * is still null when the form opens.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XDate;

class GenerateBudgetDialog extends BaseDialog {
  
  private NumberField year = new NumberField(4);
  private TextField series = new TextField(2);
  private TextField seriesName = new TextField(30);
  private TextField budgetDate = new DateField();
  /**
   * Set only by execute from the procedure's result row and read by onPostSave.
   */
  private Integer budgetNumber;
  
  final SalesOrderWindow parent;
  
  GenerateBudgetDialog(SalesOrderWindow w) {
    super(w.getWindow(), "Generar presupuesto");
    parent = w;
    
    initFields();
    initLayout();
  }
  
  private void initFields() {
    FieldMap map = getFieldMap();
    map.put("ANYO", year);
    map.put("SERIE", series);
    linkLookup(series, seriesName, "PRESUPSERIES", "Serie");
    
    // The year is derived by the configuration from today's date, not taken from the order.
    setDefaultValue(year, parent.config.getYear(new XDate()));
    setRequired(series, "Serie");
    setDefaultValue(budgetDate, XDate.CURRENT);
  }
  
  private void initLayout() {
    FormPanel2 form = new FormPanel2();
    form.setBorder(new FormBorder());
    form.addField("Año:", year);
    form.addRow("Serie:", series, seriesName);
    form.addField("Fecha:", budgetDate);
    getContentPane().add(form);
  }
  
  @Override
  public void onPostSave() throws EOFException, FileNotFoundException, InterruptedIOException,
      UnsupportedEncodingException, SocketException, SQLException {
    super.onPostSave();
    FieldMap map = new FieldMap("ANYO", "SERIE", "NUMERO");
    map.put("ANYO", year.getObject());
    map.put("SERIE", series.getObject());
    map.put("NUMERO", budgetNumber);
    getDesktop().openForm("PRESUPUESTOS", map);
  }
  
  @Override
  public void execute() {
    try {
      try (PreparedStatement stmt = getConnection().prepareStatement(
          "CALL VENPEDIDOS_PRESUP (?,?,?,?,?,?)"
      )) {
        int i = 1;
        stmt.setObject(i++, parent.orderForm.year.getObject());
        stmt.setObject(i++, parent.orderForm.series.getObject());
        stmt.setObject(i++, parent.orderForm.number.getObject());
        stmt.setObject(i++, year.getObject());
        stmt.setObject(i++, series.getObject());
        stmt.setObject(i++, budgetDate.getObject());
        try (ResultSet rset = stmt.executeQuery()) {
          // The return value of next is not checked: with no row, getObject runs without a current
          // row and JDBC raises an SQLException, which is rethrown unchanged below.
          rset.next();
          budgetNumber = (Integer) rset.getObject("NUMERO");
        }
      }
    } catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }

  // Rethrows the exception as is, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // Same erased cast as in the other dialog: the original throwable escapes, and the return type
    // exists only so callers can write throw.
    throw (T) thrown;
  }
}
