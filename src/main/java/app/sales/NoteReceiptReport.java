/*
 * Ticket body listing the notes settled through a customer's tickets on one date. loadQuery runs
 * the query keyed by CLIENTE and FECHA and gives it to the page; fillRows writes the header, one
 * line per note with its code and total, and a closing total line. Labels come from the page's
 * params (ACUENTA, NOTA, TOTAL), while the customer name and date for the header are taken from
 * params at construction.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;

import lib.util.XDate;

class NoteReceiptReport extends TicketBody {

  private String customerName;
  private XDate date;

  final NoteReceiptPage owner;

  //---------------------------------------------------------------------------

  NoteReceiptReport(NoteReceiptPage owner, Rectangle box, FieldMap params) {
    super(owner, box);
    this.owner = owner;

    customerName = params.getString("NOMBRE");
    date = params.getDate("FECHA");
  }

  //---------------------------------------------------------------------------

  @Override
  protected void loadQuery(Connection conn, FieldMap params) {
  
    // Notas liquidadas en tickets del cliente y la fecha.

    SQLQuery query = new SQLQuery(conn, 
      "SELECT N.ALMACEN,N.CAJA,N.NUMERO,TOTAL"
              + " FROM TICKETS,TICKETS N"
              + " WHERE ACTNOTA=N.CODIGO AND ACTNOTA<>NULL"
              + " ORDER BY CLIENTE,FECHA,ALMACEN,CAJA,TIPO,NUMERO"
              + " INDEX CLIENTE=?,FECHA=?");

    // Bound in the order of the INDEX clause: customer first, then date.
    query.set(1, params.get("CLIENTE"));
    query.set(2, params.get("FECHA"));

    query.run();

    owner.setQuery(query);
  }

  //---------------------------------------------------------------------------
  
  @Override
  protected void addTicketHeader(SQLQuery query) {
  
    String title = owner.params.getString("ACUENTA") + "  -  "
      + owner.dateFormatter.format(date);

    SQLRow row = new SQLRow(rowType);
    row.set("TEXTO", title);
    rows.add(row);

    SQLRow name = new SQLRow(rowType);
    name.set("TEXTO", customerName);
    rows.add(name);
    
    // A null entry follows the header, as one does before the total line.
    rows.add(null);
  }

  //---------------------------------------------------------------------------

  @Override
  protected void fillRows(ReportTable rb, SQLQuery query) {
    // The header is written here, before any note line.
    addTicketHeader(query);

    // Notas liquidadas:

    BigDecimal grandTotal = Numbers.ZERO;

    while (query.hasNext()) {

      // Joins the three N. columns with dots: 2, 1 and 45 give 2.1.45.
      String notecode = query.get("N.ALMACEN") + "." + query.get("N.CAJA") +
        "." + query.get("N.NUMERO");

      BigDecimal ticketTotal = query.getBigDecimal("TOTAL");
      // grandTotal starts at Numbers.ZERO, so with no notes the total line is still added, holding
      // that value.
      grandTotal = grandTotal.add(ticketTotal);

      SQLRow row1 = new SQLRow(rowType);
      row1.set("CONCEPTO", owner.params.get("NOTA") + "  " + notecode);
      row1.set("VALOR", ticketTotal);
      rows.add(row1);

      query.next();
    }

    rows.add(null);
  
    // Línea de totales.

    SQLRow row2 = new SQLRow(rowType);
    row2.set("TITULO", owner.params.get("TOTAL") + ":");
    row2.set("TOTAL", grandTotal);
    rows.add(row2);
  }
}
