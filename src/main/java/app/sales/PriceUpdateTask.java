/*
 * Background task that calls ARTICDESGL_CALCULAR and steps through its result rows, showing each
 * code as progress. Rows with a NOMBRE are handed to a dialog runner to confirm and save, and
 * cancelling that runner can stop the loop. The runner is created with the task and disposed with
 * it.
 */
package app.sales;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

class PriceUpdateTask extends BackgroundTask
{
  private boolean updatePrices;
  private boolean selectOnly;
  private final ArticleFormRunner progressDialog;
  final PriceBreakdownReport report;

  PriceUpdateTask(PriceBreakdownReport report, boolean updatePrices, boolean selectOnly)
  {
    super(report);
    this.report = report;
    this.updatePrices = updatePrices;
    this.selectOnly = selectOnly;
    progressDialog = new ArticleFormRunner(report.getContext(), "Desgloses - Actualización de precios");
  }


  @Override
  public void execute()
    throws InterruptedException, InvocationTargetException, SQLException
  {
    StringBuilder callSql = new StringBuilder();
    callSql.append("CALL ARTICDESGL_CALCULAR (");
    // selectOnly gives "CALL ARTICDESGL_CALCULAR ('SELECT')". Otherwise the call is "CALL
    // ARTICDESGL_CALCULAR ('UPDATE',TRUE)", or FALSE when updatePrices is off.
    if (selectOnly)
    { callSql.append("'SELECT'"); }
    else
    { callSql.append("'UPDATE',").append(updatePrices ? "TRUE" : "FALSE"); }
    callSql.append(")");
    try (Statement stmt = getConnection().createStatement())
      {
      ResultSet rs = stmt.executeQuery(callSql.toString());
      // isRunning is checked before each fetch, so a cancel takes effect at the next row.
      while (isRunning() && rs.next())
        {
          showStatus("Realizado hasta:  " + rs.getString("CODIGO"));
          // A row without NOMBRE only advances the status text.
          if (rs.getString("NOMBRE") == null)
            continue;
          handleRowConfirmation(rs);
        }
      }
  }

  private void handleRowConfirmation(ResultSet rs)
    throws InterruptedException, InvocationTargetException, SQLException
  {
    showStatus("Esperando confirmación:  " + rs.getString("CODIGO"));
    // Five price levels. Columns MARGEN1..5 and PVENTA1..5 go to array indexes 0..4.
    BigDecimal[] margins = new BigDecimal[5];
    BigDecimal[] prices = new BigDecimal[5];
    for (int i = 1; i <= 5; i++)
      {
        margins[i - 1] = rs.getBigDecimal("MARGEN" + i);
        prices[i - 1] = rs.getBigDecimal("PVENTA" + i);
      }
    progressDialog.runSaveMain(getConnection(), rs.getString("CODIGO"), rs.getString("NOMBRE"), 
        rs.getBigDecimal("COSTEBRUTO"), rs.getBigDecimal("COSTEFIJO"), rs.getBigDecimal("IVAPOR"), 
        rs.getInt("ESCALAV"), rs.getBoolean("MARGENV"), updatePrices, margins, 
        prices, rs.getBigDecimal("PVENTAIVA"), 
        rs.getBigDecimal("C.PCOSTE"), rs.getBigDecimal("C.MARGEN"), 
        rs.getBigDecimal("C.PRECIO"), rs.getBoolean("C.NETO"));
    // invokeAndWait asks on the event thread and blocks this thread until the user answers, so a
    // cancel is in place before the loop's next isRunning check.
    if (progressDialog.isCancelled())
      EventQueue.invokeAndWait(() -> {
            if (askCancel())
              cancel();
          });
  }


  @Override
  public void dispose()
  {
    super.dispose();
    if (progressDialog != null)
      progressDialog.disposeAll();
  }
}
