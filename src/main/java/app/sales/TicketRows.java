/*
 * Lists tickets from a date range, filtered by warehouse, cash register, customer, salesman and
 * document type. When lines are requested, each ticket is followed by the rows of its lines. run
 * builds the ticket query and, if lines are wanted, prepares a line query. nextRow first drains
 * the lines of the ticket it returned last, then returns the next ticket and reruns the line query
 * with that ticket's CODIGO, so the output reads header, its lines, next header. A single shared
 * outputRow is cleared and refilled on every call.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/** Información de tickets
  */
public class TicketRows extends TypedConnection
{ private SQLQuery ticketQuery;
  private SQLQuery lineQuery;
  /**
   * Built from the static rowType, which the static block below fills when the class is
   * initialized, before any instance exists.
   */
  private final SQLRow outputRow = newRowOf(rowType);
  private static final SQLRowType rowType = new SQLRowType();
  static
  { rowType.add("FECHA", Types.DATE);
    rowType.add("ALMACEN", Types.INTEGER);
    rowType.add("CAJA", Types.INTEGER);
    rowType.add("TIPO", Types.CHAR);
    rowType.add("NUMERO", Types.INTEGER);
    rowType.add("CLIENTE", Types.INTEGER);
    rowType.add("NOMBRE", Types.CHAR);
    rowType.add("VENDEDOR", Types.INTEGER);
    rowType.add("IMPORTE", Types.DECIMAL);
    rowType.add("TARJETA", Types.CHAR);
    rowType.add("ARTICULO", Types.CHAR);
    rowType.add("ARTSERIE", Types.CHAR);
    rowType.add("CAJAS", Types.INTEGER);
    rowType.add("UNIDADES", Types.DECIMAL);
    rowType.add("PRECIO", Types.DECIMAL);
  }

  @Override
  public void run(XArray values) throws SQLException
  { Iterator iter = values.iterator();
    // Parameters are positional: two dates, warehouse, cash register, customer, salesman, then
    // five flags for tickets, invoices, notes, on-hold tickets and lines. The flags are unboxed,
    // so none may be null.
    XDate firstDate = XDate.get(iter.next());
    XDate lastDate = XDate.get(iter.next());
    Integer warehouseCode = (Integer)iter.next();
    Integer cashRegisterNumber = (Integer)iter.next();
    Integer customer = (Integer)iter.next();
    Integer salesman = (Integer)iter.next();
    boolean includeTickets = (Boolean)iter.next();
    boolean includeInvoices = (Boolean)iter.next();
    boolean includeNotes = (Boolean)iter.next();
    boolean includeOnHoldTickets = (Boolean)iter.next();
    boolean includeLines = (Boolean)iter.next();
    assert !iter.hasNext();
    // Previous cursors are closed first, so lineQuery stays null when lines are not requested, and
    // nextRow then never emits line rows.
    close();
    queryTickets(
      firstDate, lastDate, warehouseCode, cashRegisterNumber,
      customer, salesman, includeTickets, includeInvoices, includeNotes,
      includeOnHoldTickets
    );
    if (includeLines) queryLines();
  }

  /** Prepara la consulta principal
    */
  private void queryTickets
    ( XDate firstDate, XDate lastDate,
      Integer warehouseCode, Integer cashRegisterNumber,
      Integer customer, Integer salesman,
      boolean includeTickets, boolean includeInvoices, boolean includeNotes,
      boolean includeOnHoldTickets
    )
  { StringBuilder query = new StringBuilder();
    query.append("SELECT CODIGO,FECHA,ALMACEN,CAJA,TIPO,NUMERO,");
    query.append("CLIENTE,C.NOMBREF,VENDEDOR,V.NOMBREF,");
    query.append("TOTAL,BANTARJETA ");
    query.append("FROM TICKETS,CONTACTOS C,CONTACTOS V ");
    // Customers are matched as contacts of type C and salesmen as contacts of type R.
    query.append("WHERE 'C'=C.TIPO AND CLIENTE=C.CODIGO ");
    query.append("AND 'R'=V.TIPO AND VENDEDOR=V.CODIGO");
    if (warehouseCode != null)
    { query.append(" AND ALMACEN="+warehouseCode);
      // A cash register given without a warehouse adds no filter.
      if (cashRegisterNumber != null)
      { query.append(" AND CAJA="+cashRegisterNumber);
      }
    }
    if (customer != null)
    { query.append(" AND CLIENTE="+customer);
    }
    if (salesman != null)
    { query.append(" AND VENDEDOR="+salesman);
    }
    // Each cleared flag excludes one type code; these are the same codes nextRow translates into
    // labels.
    if (!includeTickets) query.append(" AND TIPO<>'T'");
    if (!includeInvoices) query.append(" AND TIPO<>'F'");
    if (!includeNotes) query.append(" AND TIPO<>'N'");
    if (!includeOnHoldTickets) query.append(" AND TIPO<>'A'");
    query.append(" ORDER BY FECHA,ALMACEN,CAJA,TIPO,NUMERO");
    // Dates are embedded as text and both bounds are inclusive, so the first and last dates are
    // included.
    query.append(" INDEX FECHA>'"+firstDate+"',FECHA<'"+lastDate+"'");
    ticketQuery = newQuery(query.toString());
    ticketQuery.run();
  }

  /** Prepara la consulta de las líneas
    */
  private void queryLines()
  { lineQuery = newQuery(
      "SELECT ARTICULO,A.NOMBRE,NOMBRE,ARTSERIE,CAJAS,UNIDADES,PRECIOFIN "+
      "FROM TICKETSLIN,ARTICULOS A "+
      "WHERE ARTICULO=A.CODIGO "+
      "ORDER BY TICKET,LINEA "+
      "INDEX TICKET=?"
    );
  }

  /** Recupera la siguiente fila
    */
  @Override
  public SQLRow nextRow()
  { outputRow.setNulls();
    if (lineQuery != null && lineQuery.hasNext())
    { String articleCode = lineQuery.getString("ARTICULO");
      BigDecimal units = lineQuery.getBigDecimal("UNIDADES");
      BigDecimal price = lineQuery.getBigDecimal("PRECIOFIN");
      // Line amount is units times final price, rounded half up to two decimals; for example, 3 x
      // 1.255 = 3.765 gives 3.77.
      BigDecimal amount = units.multiply(price);
      // Lines without an article take their own NOMBRE; otherwise the article's name is used.
      outputRow.set("NOMBRE", lineQuery, articleCode == null ? "NOMBRE" : "A.NOMBRE");
      outputRow.set("ARTICULO", articleCode);
      outputRow.set("ARTSERIE", lineQuery);
      outputRow.set("CAJAS", lineQuery);
      outputRow.set("UNIDADES", units);
      outputRow.set("PRECIO", price);
      outputRow.set("IMPORTE", amount.setScale(2, RoundingMode.HALF_UP));
      lineQuery.next();
      return outputRow;
    }
    else if (ticketQuery != null && ticketQuery.hasNext())
    { boolean credit = ticketQuery.get("BANTARJETA") != null;
      String type = ticketQuery.getString("TIPO");
      if ("T".equals(type)) type = "Ticket";
      else if ("F".equals(type)) type = "Factura";
      else if ("N".equals(type)) type = "Nota";
      else if ("A".equals(type)) type = "Aparcado";
      else type = "?";
      outputRow.set("FECHA", ticketQuery);
      outputRow.set("ALMACEN", ticketQuery);
      outputRow.set("CAJA", ticketQuery);
      outputRow.set("TIPO", type);
      outputRow.set("NUMERO", ticketQuery);
      outputRow.set("CLIENTE", ticketQuery);
      outputRow.set("NOMBRE", ticketQuery, "C.NOMBREF");
      outputRow.set("VENDEDOR", ticketQuery);
      outputRow.set("IMPORTE", ticketQuery, "TOTAL");
      outputRow.set("TARJETA", credit ? "X" : null);
      if (lineQuery != null)
      { lineQuery.set(1, ticketQuery.get("CODIGO"));
        lineQuery.run();
      }
      ticketQuery.next();
      return outputRow;
    }
    else return null;
  }

  /** Destructor
    */
  @Override
  public void close() throws SQLException
  { closeResource(ticketQuery);
    ticketQuery = null;
    closeResource(lineQuery);
    lineQuery = null;
  }
}
