package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.TypedConnection;

import java.sql.SQLException;

import lib.util.XArray;
import lib.util.XMap;

/**
 * FRM_ENVIOMAIL (action, record): the procedure of the mail log's form. GET gives the stored EML
 * message (EMLFILE) of the log entry with the record's CODIGO.
 */
public class MailLogProcedure extends TypedConnection {

  private SQLRow row;

  public MailLogProcedure() {
    defineColumns("EMLFILE BINARY");
  }

  @Override
  public void run(XArray args) throws SQLException {
    if (!"GET".equals(args.get(0)))
      throw new SQLException("Acción desconocida: " + args.get(0));
    row = newRow();
    row.set("EMLFILE", MailResendDialog.readMessage(getConnection(), ((Number) ((XMap) args.get(1)).get("CODIGO")).intValue()));
  }

  @Override
  public SQLRow nextRow() {
    SQLRow r = row;
    row = null;
    return r;
  }
}
