/*
 * Defines the materials listing report: it opens its filter dialog on creation, produces paginated
 * output through JobSummaryReport or row output through MaterialRowSource, and provides the stored
 * procedure query that both read.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

public class MaterialReport
  extends ReportBase {

  ManagementParams parameters;

  public MaterialReport (AppContext context, ManagementParams parameters) {

    super(context, "Trabajos - Listado de materiales");

    this.parameters = parameters;

    new MaterialFilterPanel(this);
  }

  //////////////////////////////////////////////////////////////////
  @Override
  public PageSource createPage (Rectangle s, Connection c, FieldMap rpf)
    throws SQLException {

    return new JobSummaryReport(this, s, c, rpf);
  }

  ////////////////////////////////////////////////////////////////
  @Override
  public ReportRows createRows (ReportOutput o, Connection c, FieldMap rpf)
    throws IOException, SQLException {

    return new MaterialRowSource(this, o, c, rpf);
  }

  SQLQuery buildQuery (Connection con, FieldMap rpf)
    throws SQLException {

    SQLQuery q;

    // The eight parameters are set in this order and must match the procedure's placeholders.
    q = new SQLQuery(con, "CALL INF_TRABAMAT (?,?,?,?,?,?,?,?)");

    int p = 1;
    q.set(p++, rpf.get("FECHAINI"));
    q.set(p++, rpf.get("FECHAFIN"));
    q.set(p++, rpf.get("DEPARTAMENTO"));
    q.set(p++, rpf.get("CLIENTE"));
    q.set(p++, rpf.get("PROYECTO"));
    q.set(p++, rpf.get("MOTIVANUL"));
    q.set(p++, rpf.get("TAREA"));
    q.set(p++, situationCodes(rpf));
    q.run();

    return q;
  }

  private String situationCodes (FieldMap rpf)
    throws SQLException {

    StringBuilder s = new StringBuilder();

    // Selected states become one code string in a fixed order, so pending and invoiced give "0F";
    // with none selected an SQLException is raised before the query runs.
    for (char ch : new char[] { '0', '1', '2', 'F', '3' }) {
      if (rpf.getBoolean("SITUACION" + ch)) {
        s.append(ch);
      }
    }
    if (s.length() == 0) {
      throw new SQLException("Se debe seleccionar al menos una situaci\u00f3n.");
    }
    return s.toString();
  }
}
