/*
 * Builds a summary of sales documents for one warehouse and register over a date range, grouped
 * either by hour of day or by weekday. run reads six parameters, then processRows merges ticket
 * headers with their lines and albaran headers with their lines into one SQLRow per period, kept
 * in a TreeMap. Those rows are copied into the buffer in ascending period order and handed out one
 * at a time by nextRow. The four prepared statements are built on first use, reused for every
 * document, and released by close.
 */
package app.sales;

import data.jdbc.RowSource;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TreeMap;

import lib.util.RingDeque;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

public class SalesReport2 extends RowSource {

  private PreparedStatement ticketsStatement, ticketLinesStatement;
  private PreparedStatement albaranesStatement, albaranLinesStatement;

  /**
   * Holds the finished rows between processRows and nextRow; it is cleared at the start of each
   * processing pass.
   */
  private RingDeque buffer = new RingDeque();
  /**
   * Shared by every rowFor call, so rowFor must not run concurrently on one instance.
   */
  private GregorianCalendar calendar = new GregorianCalendar();

  @Override
  public void run(XArray params) throws SQLException {
    assert params.size() == 1;
    // The first parameter is itself a list of six values, read in a fixed order by processRows.
    Iterator iterator = ((XArray) params.get(0)).iterator();
    // Rows are gathered only when isFirstPass() is true; otherwise nextRow keeps draining the
    // existing buffer.
    if (isFirstPass()) {
      processRows(iterator);
    }
  }

  private void processRows(Iterator iterator) throws SQLException {
    // Expected order: warehouse, register, from date, to date, include-unregistered flag, and a
    // one-character grouping type ('H' for hour, 'D' for weekday).
    Integer warehouse = (Integer) iterator.next();
    Integer register = (Integer) iterator.next();
    XDate from = XDate.get(iterator.next());
    XDate to = XDate.get(iterator.next());
    boolean unregistered = ((Boolean) iterator.next()).booleanValue();
    String type = (String) iterator.next();
    assert !iterator.hasNext();

    buffer.clear();
    assert type.length() == 1;
    char dayHour = type.charAt(0);
    // Keyed by period number, so values() yields periods in ascending order and tickets and
    // albaranes of the same period share one row.
    TreeMap rows = new TreeMap();
    // ===== TICKETS =====
    addTicketRows(dayHour, rows, warehouse, register, from, to, unregistered);
    // ===== ALBARANES =====
    addAlbaranRows(dayHour, rows, warehouse, register, from, to);
    buffer.addAll(rows.values());
  }

  private void addTicketRows(char dayHour, TreeMap rows, Integer warehouse, Integer register, XDate from, XDate to, boolean unregistered) throws SQLException {
    ResultSet rs = queryTickets(warehouse, register, from, to, unregistered);
    int count = 1;
    while (rs.next()) {
      showProgress("Tickets", count++);
      // Finding or creating the period row also counts this ticket in DOCUMENTOS.
      SQLRow row = rowFor(rows, dayHour, rs);
      row.add("TICKETS", rs.getBigDecimal("TOTAL"));
      ResultSet ticketLines = queryTicketLines(rs);
      while (ticketLines.next()) {
        // Adds every line's units to the period row, not just the last line's.
        row.add("UNIDADES", ticketLines.getBigDecimal("UNIDADES"));
      }
    }
  }

  private ResultSet queryTickets(Integer warehouse, Integer register, XDate from, XDate to, boolean unregistered) throws SQLException {
    if (ticketsStatement == null) {
      StringBuilder sb = new StringBuilder();
      sb.append("SELECT CODIGO,FECHA,HORA,TOTAL ");
      sb.append("FROM TICKETS ");
      sb.append("WHERE ACTNOTA=NULL AND TIPO<>'A' ");
      // The flag only shapes the SQL when the statement is first built; later calls reuse that
      // text until close clears the statement.
      if (!unregistered) {
        sb.append("AND TIPO<>'N' ");
      }
      sb.append("ORDER BY ALMACEN,CAJA,FECHA ");
      // The four placeholders are bound in this order below: warehouse, register, from, to.
      sb.append("INDEX ALMACEN=?,CAJA=?,FECHA>?,FECHA<?");
      ticketsStatement = prepareStatement2(sb.toString());
    }
    int col = 1;
    ticketsStatement.setObject(col++, warehouse);
    ticketsStatement.setObject(col++, register);
    ticketsStatement.setObject(col++, from);
    ticketsStatement.setObject(col++, to);
    return ticketsStatement.executeQuery();
  }

  private ResultSet queryTicketLines(ResultSet rs) throws SQLException {
    if (ticketLinesStatement == null) {
      ticketLinesStatement = prepareStatement2("SELECT UNIDADES FROM TICKETSLIN WHERE CANON=NULL ORDER BY TICKET,LINEA INDEX TICKET=?");
    }
    // Binds the current ticket's CODIGO, so this must run while rs is still on that ticket.
    ticketLinesStatement.setObject(1, rs.getObject("CODIGO"));
    return ticketLinesStatement.executeQuery();
  }

  private void addAlbaranRows(char dayHour, TreeMap rows, Integer warehouse, Integer register, XDate from, XDate to) throws SQLException {
    ResultSet rs = queryAlbaranes(warehouse, register, from, to);
    int count = 1;
    while (rs.next()) {
      showProgress("Albaranes", count++);
      SQLRow row = rowFor(rows, dayHour, rs);
      row.add("ALBARANES", rs.getBigDecimal("A.TOTALBARAN"));
      ResultSet albaranLines = queryAlbaranLines(rs);
      while (albaranLines.next()) {
        row.add("UNIDADES", albaranLines.getBigDecimal("UNIDADES"));
      }
    }
  }

  private ResultSet queryAlbaranes(Integer warehouse, Integer register, XDate from, XDate to) throws SQLException {
    if (albaranesStatement == null) {
      albaranesStatement = prepareStatement2("SELECT FECHA,HORA,ALBANYO,ALBSERIE,ALBNUMERO,A.TOTALBARAN FROM CAJASALB,VENALBARANES A WHERE ALBANYO=A.ANYO AND ALBSERIE=A.SERIE AND ALBNUMERO=A.NUMERO ORDER BY ALMACEN,NUMERO,FECHA INDEX ALMACEN=?,NUMERO=?,FECHA>?,FECHA<?");
    }
    int col = 1;
    albaranesStatement.setObject(col++, warehouse);
    // The register value is bound to the NUMERO placeholder of the index clause.
    albaranesStatement.setObject(col++, register);
    albaranesStatement.setObject(col++, from);
    albaranesStatement.setObject(col++, to);
    return albaranesStatement.executeQuery();
  }

  private ResultSet queryAlbaranLines(ResultSet rs) throws SQLException {
    if (albaranLinesStatement == null) {
      albaranLinesStatement = prepareStatement2("SELECT UNIDADES FROM VENALBLIN WHERE (TIPOLIN='N' OR TIPOLIN='I') AND CANON=NULL ORDER BY ANYO,SERIE,NUMERO INDEX ANYO=?,SERIE=?,NUMERO=?");
    }
    int col = 1;
    // Year, series and number of the current albaran select its lines; rs must still be on that
    // header.
    albaranLinesStatement.setObject(col++, rs.getObject("ALBANYO"));
    albaranLinesStatement.setObject(col++, rs.getObject("ALBSERIE"));
    albaranLinesStatement.setObject(col++, rs.getObject("ALBNUMERO"));
    return albaranLinesStatement.executeQuery();
  }

  /**
   * Returns the row for the document's period, creating it with zeroed totals when the period is
   * new.
   */
  private SQLRow rowFor(TreeMap rows, char dayHour, ResultSet rs) throws SQLException {
    int key;
    if ('H' == dayHour) {
      key = ((XTime) rs.getObject("HORA")).getHora();
    } else {
      assert 'D' == dayHour;
      calendar.setTime(rs.getDate("FECHA"));
      int weekDay = calendar.get(GregorianCalendar.DAY_OF_WEEK);
      // Monday = 0 ... Sunday = 6
      key = weekDay == 1 ? weekDay + 5 : weekDay - 2;
    }
    SQLRow row = (SQLRow) rows.get(key);
    if (row == null) {
      rows.put(key, row = new SQLRow(rowType));
      row.set("PERIODO", Integer.valueOf(key));
      // A new row starts at one document because the current document is being counted; later
      // documents in the same period add 1 each.
      row.set("DOCUMENTOS", Integer.valueOf(1));
      row.set("UNIDADES", Numbers.ZERO);
      row.set("TICKETS", Numbers.ZERO);
      row.set("ALBARANES", Numbers.ZERO);
    } else {
      row.add("DOCUMENTOS", 1);
    }
    return row;
  }

  /**
   * Five columns: period key, document count, total units, ticket total and albaran total.
   */
  private static final SQLRowType rowType;
  static {
    rowType = new SQLRowType();
    rowType.add("PERIODO", Types.INTEGER);
    rowType.add("DOCUMENTOS", Types.INTEGER);
    rowType.add("UNIDADES", Types.DECIMAL);
    rowType.add("TICKETS", Types.DECIMAL);
    rowType.add("ALBARANES", Types.DECIMAL);
  }
  @Override
  public SQLRowType getRowType(XArray params) {
    return ((XArray) params.get(0)).isEmpty() ? rowType : EMPTY_ROW_TYPE;
  }

  @Override
  public SQLRow nextRow() {
    // Returns null once every buffered row has been handed out.
    return buffer.isEmpty() ? null : (SQLRow) buffer.removeFirst();
  }

  @Override
  public void close() throws SQLException {
    // Each statement is set to null so the next query prepares it again.
    closeResource(ticketsStatement);ticketsStatement=null;
    closeResource(ticketLinesStatement);ticketLinesStatement=null;
    closeResource(albaranesStatement);albaranesStatement=null;
    closeResource(albaranLinesStatement);albaranLinesStatement=null;
  }

}
