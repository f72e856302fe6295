/*
 * Exports the trial balance as rows straight from JDBC. The constructor prepares and runs the
 * procedure with the same five filter values as TrialBalancePages, then writes a header row. The
 * last three header cells appear only when EJERCICIO is set. writeRow then writes one account per
 * call until the results run out. The header and data cell counts match because both test the same
 * flag.
 */
package app.sales;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class TrialBalanceRows extends ReportRows {
  final TrialBalanceReport report;
  private PreparedStatement statement;
  private ResultSet results;
  private boolean includeFiscalYear;

  TrialBalanceRows(TrialBalanceReport report, ReportOutput outp, Connection con, FieldMap filter) throws IOException, SQLException {

    super(outp);
    this.report = report;
    // This flag is read once and used for the header and for every data row, so the column counts
    // always agree.
    this.includeFiscalYear = filter.getBoolean("EJERCICIO");
    int ix = 1;
    statement = con.prepareStatement("CALL INF_BALANCE_COMPROBACION (?,?,?,?,?)");
    statement.setObject(ix++, filter.getValue("DESDE"));
    statement.setObject(ix++, filter.getValue("HASTA"));
    statement.setObject(ix++, filter.getValue("NIVEL"));
    statement.setObject(ix++, filter.getValue("FECHAINI"));
    statement.setObject(ix++, filter.getValue("FECHAFIN"));
    results = statement.executeQuery();
    addCell("Cuenta");
    addCell("Título");
    addCell("Debe periodo");
    addCell("Haber periodo");
    addCell("Saldo periodo");
    if (includeFiscalYear) {
      addCell("Debe ejercicio");
      addCell("Haber ejercicio");
      addCell("Saldo ejercicio");
    }
    endRow();
  } // TrialBalanceRows

  @Override public boolean writeRow() throws IOException, SQLException {
    // A new ResultSet starts before its first row, so next must be called before reading. That is
    // the reverse of the SQLQuery-based classes.
    if (!results.next()) {
      return false;
    } else {
      BigDecimal cr = results.getBigDecimal("DEBE");
      BigDecimal db = results.getBigDecimal("HABER");
      // DEBETOT and HABERTOT are read even when the flag is off, so the procedure's result must
      // always include both columns.
      BigDecimal crejer = results.getBigDecimal("DEBETOT");
      BigDecimal dbejer = results.getBigDecimal("HABERTOT");
      addCell(results.getString("CODIGO"));
      addCell(results.getString("NOMBRE"));
      addCell(cr);
      addCell(db);
      // The balance is debit minus credit and can be negative. For example, 300 and 120 gives 180.
      addCell(cr.subtract(db));
      if (includeFiscalYear) {
        addCell(crejer);
        addCell(dbejer);
        addCell(crejer.subtract(dbejer));
      }
      endRow();
      return true;
    }
  } // writeRow
} // TrialBalanceRows
