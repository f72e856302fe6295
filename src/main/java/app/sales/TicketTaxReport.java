/*
 * Builds a tax journal of the type T tickets of one warehouse and cash register whose days are
 * closed, between two dates within one fiscal year. run validates the dates, finds the first and
 * last ticket numbers in the range and opens the header query. nextRow turns each ticket into
 * queued rows: a header, its lines and per-rate tax totals. On each change of date it also queues
 * a day summary taken from the IVAREP data joined to that day's cash close. The pending queue,
 * currentDate, dayTotal and the four arrays are shared between nextRow and the emit methods.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.LinkedList;

import lib.util.XArray;
import lib.util.XDate;

/** Información de tickets
  */
public class TicketTaxReport extends TypedConnection
{ private Integer warehouseCode;
  private Integer cashRegister;
  /**
   * When non-null, rows are returned only for tickets numbered at or above it; null keeps every
   * row.
   */
  private Integer ticketLimit;
  private NumberSequencer yearResolver;
  private PreparedStatement minTicketStmt;
  private PreparedStatement maxTicketStmt;
  private SQLQuery ticketQuery;
  private SQLQuery lineQuery;
  /**
   * Date of the day being accumulated; it becomes null once the last day summary has been queued.
   */
  private XDate currentDate;
  private BigDecimal dayTotal = Numbers.ZERO;
  /**
   * Slot 0 holds the exempt base and slots 1 to 4 the four IVA rates. lineAmounts uses the same
   * slots, indexed by each line's TIPOIVA.
   */
  private BigDecimal[] ivaBase = new BigDecimal[5];
  private BigDecimal[] ivaPercent = new BigDecimal[5];
  private BigDecimal[] ivaTax = new BigDecimal[5];
  private BigDecimal[] lineAmounts = new BigDecimal[5];
  /**
   * Rows already computed but not yet returned, which nextRow serves in insertion order.
   */
  private final LinkedList pending = new LinkedList();
  private static final SQLRowType rowType = new SQLRowType();
  static
  { rowType.add("NUMERO", Types.INTEGER);
    rowType.add("FECHA", Types.DATE);
    rowType.add("HORA", Types.TIME);
    rowType.add("TOTAL", Types.DECIMAL);
    rowType.add("UNIDADES", Types.DECIMAL);
    rowType.add("CONCEPTO", Types.CHAR);
    rowType.add("IMPORTE", Types.DECIMAL);
    rowType.add("IVAPOR", Types.DECIMAL);
    rowType.add("IVABIM", Types.DECIMAL);
    rowType.add("IVAIMP", Types.DECIMAL);
  }

  /**
   * Registers the shared column layout for the rows this report builds.
   */
  public TicketTaxReport()
  { setRowType(rowType);
  }

  @Override
  public void run(XArray values) throws SQLException
  { Iterator iter = values.iterator();
    // Parameters are positional: warehouse, cash register, first date, last date and ticket limit.
    this.warehouseCode = (Integer)iter.next();
    this.cashRegister = (Integer)iter.next();
    XDate firstDate = XDate.get(iter.next());
    XDate lastDate = XDate.get(iter.next());
    ticketLimit = (Integer)iter.next();
    assert !iter.hasNext();
    close();
    // The year check runs first, so an invalid range fails before any ticket statement is
    // prepared.
    Integer fiscalYear = fiscalYear(firstDate, lastDate);
    Integer firstTicket =firstTicket(firstDate, lastDate);
    Integer lastTicket =lastTicket(firstDate, lastDate);
    queryHeaders(fiscalYear, firstTicket, lastTicket);
  }

  /** Prepara y obtiene el ejercicio de las fechas indicadas
    */
  private Integer fiscalYear(XDate firstDate, XDate lastDate) throws SQLException
  { if (yearResolver == null)
    { yearResolver = new NumberSequencer();
      yearResolver.copyFrom(this);
    }
    if (firstDate.compareTo(lastDate) > 0)
    { throw new SQLException("La fecha inicial debe ser anterior o igual a la final.");
    }
    // Both dates must fall in the same year as resolved by NumberSequencer; otherwise an
    // SQLException is thrown.
    Integer firstYear = yearResolver.yearOf(firstDate);
    Integer lastYear = yearResolver.yearOf(lastDate);
    if (firstYear.equals(lastYear)) return firstYear;
    else throw new SQLException("Las fechas deben ser del mismo ejercicio.");
  }

  /** Obtiene el número del primer ticket
    */
  private Integer firstTicket(XDate minDate, XDate maxDate) throws SQLException
  { minTicketStmt = prepareStatement2
    ( "SELECT ANYO,NUMERO,FECHA FROM TICKETS,CAJASPVH C "+
      "WHERE ALMACEN=C.ALMACEN AND CAJA=C.NUMERO "+
      "AND TRUE=C.CERRADA AND FECHA=C.FECHA "+
      "AND TIPO='T' "+
      "ORDER BY ALMACEN,CAJA,FECHA INDEX ALMACEN=?,CAJA=?,FECHA>?,FECHA<?"
    );
    int index = 1;
    minTicketStmt.setObject(index++, warehouseCode);
    minTicketStmt.setObject(index++, cashRegister);
    minTicketStmt.setObject(index++, minDate);
    minTicketStmt.setObject(index++, maxDate);
    ResultSet result = minTicketStmt.executeQuery();
    Integer ticket = null;
    // Rows come ordered by date, so the first row fixes the earliest date. The loop then keeps the
    // smallest NUMERO among rows of that date and stops at the next date; for example,
    // (d1,12),(d1,10),(d2,3) gives 10. With no matching row the result is null.
    while (result.next())
    { XDate date = (XDate)result.getObject("FECHA");
      Integer number = (Integer)result.getObject("NUMERO");
      if (ticket == null)
      { minDate = date;
        ticket = number;
      }
      else if (minDate.equals(date))
      { if (ticket > number) ticket = number;
      }
      else break;
    }
    return ticket;
  }

  /** Obtiene el número del último ticket
    */
  private Integer lastTicket(XDate minDate, XDate maxDate) throws SQLException
  { maxTicketStmt = prepareStatement2
    ( "SELECT ANYO,NUMERO,FECHA FROM TICKETS,CAJASPVH C "+
      "WHERE ALMACEN=C.ALMACEN AND CAJA=C.NUMERO "+
      "AND TRUE=C.CERRADA AND FECHA=C.FECHA "+
      "AND TIPO='T' "+
      "ORDER BY ALMACEN DESC,CAJA DESC,FECHA DESC "+
      "INDEX ALMACEN=?,CAJA=?,FECHA>?,FECHA<?"
    );
    int index = 1;
    maxTicketStmt.setObject(index++, warehouseCode);
    maxTicketStmt.setObject(index++, cashRegister);
    maxTicketStmt.setObject(index++, maxDate);
    maxTicketStmt.setObject(index++, minDate);
    ResultSet result = maxTicketStmt.executeQuery();
    Integer ticket = null;
    // Mirrors firstTicket over descending order: the first row fixes the latest date, and the
    // largest NUMERO of that date is kept.
    while (result.next())
    { Integer number = (Integer)result.getObject("NUMERO");
      XDate date = (XDate)result.getObject("FECHA");
      if (ticket == null)
      { maxDate = date;
        ticket = number;
      }
      else if (maxDate.equals(date))
      { if (ticket < number) ticket = number;
      }
      else break;
    }
    return ticket;
  }

  /** Prepara la consulta de las cabeceras
    */
  private void queryHeaders(Integer fiscalYear, Integer ticketMin, Integer ticketMax)
  { StringBuilder query = new StringBuilder();
    // IVAREP is reached through the cash close of each ticket's date, giving the exempt base and
    // four rate, base and tax triples.
    query.append
    ( "SELECT CODIGO,NUMERO,FECHA,HORA,TOTAL,I.BASEEX" +
      ",I.IVAPOR1,I.IVABIM1,I.IVAIMP1" +
      ",I.IVAPOR2,I.IVABIM2,I.IVAIMP2" +
      ",I.IVAPOR3,I.IVABIM3,I.IVAIMP3" +
      ",I.IVAPOR4,I.IVABIM4,I.IVAIMP4" +
      " FROM TICKETS,CAJASPVH C,IVAREP I"
    );
    query.append(" WHERE ALMACEN=C.ALMACEN AND CAJA=C.NUMERO");
    query.append(" AND TRUE=C.CERRADA AND FECHA=C.FECHA");
    query.append(" AND C.IVAANYO=I.ANYO AND C.IVASERIE=I.SERIE");
    query.append(" AND C.IVANUMERO=I.NUMERO");
    query.append(" ORDER BY ANYO,ALMACEN,CAJA,TIPO,NUMERO");
    // Reads only type T tickets of the resolved year, warehouse and register, bounded by the two
    // ticket numbers found earlier.
    query.append(" INDEX ANYO=?,ALMACEN=?,CAJA=?,TIPO='T'");
    // Inclusive bounds keep the first and last ticket numbers themselves.
    query.append(",NUMERO>?,NUMERO<?");
    ticketQuery = newQuery(query.toString());
    int index = 1;
    ticketQuery.set(index++, fiscalYear);
    ticketQuery.set(index++, warehouseCode);
    ticketQuery.set(index++, cashRegister);
    ticketQuery.set(index++, ticketMin);
    ticketQuery.set(index++, ticketMax);
    ticketQuery.run();
    if (ticketQuery.hasNext()) currentDate = ticketQuery.getDate("FECHA");
  }

  /** Prepara las filas resultantes para un ticket
    */
  private void emitTicket()
  { Integer number = ticketQuery.getInteger("NUMERO");
    SQLRow header = newRow();
    header.set("NUMERO", number);
    header.set("FECHA", currentDate);
    header.set("HORA", ticketQuery.getTime("HORA"));
    pending.add(header);
    BigDecimal total = ticketQuery.getBigDecimal("TOTAL");
    dayTotal = dayTotal.add(total);
    // These arrays are refilled for every ticket, and emitDaySummary reads them as the last
    // emitted ticket left them.
    ivaBase[0] = ticketQuery.getBigDecimal("I.BASEEX");
    ivaPercent[0] = Numbers.ZERO;
    ivaTax[0] = Numbers.ZERO;
    lineAmounts[0] = Numbers.ZERO;
    for (int i = 1; i < ivaPercent.length; i++)
    { ivaBase[i] = ticketQuery.getBigDecimal("I.IVABIM"+i);
      ivaPercent[i] = ticketQuery.getBigDecimal("I.IVAPOR"+i);
      ivaTax[i] = ticketQuery.getBigDecimal("I.IVAIMP"+i);
      lineAmounts[i] = Numbers.ZERO;
    }
    // The line query is prepared once and rerun for each ticket with its CODIGO.
    if (lineQuery == null)
    { lineQuery = newQuery
      ( "SELECT NOMBRE,A.NOMBRE,UNIDADES,PRECIOFIN,TIPOIVA "+
        "FROM TICKETSLIN,ARTICULOS A "+
        "WHERE ARTICULO=A.CODIGO AND NOT INVISIBLE "+
        "ORDER BY TICKET,LINEA "+
        "INDEX TICKET=?"
      );
    }
    lineQuery.set(1, ticketQuery.getInteger("CODIGO"));
    lineQuery.run();
    while (lineQuery.hasNext())
    { SQLRow line = newRow();
      BigDecimal amount = lineAmount();
      line.set("NUMERO", number);
      line.set("UNIDADES", lineQuery);
      line.set("CONCEPTO", lineName());
      line.set("IMPORTE", amount);
      pending.add(line);
      addLineTax(amount);
      lineQuery.next();
    }
    emitTaxSummary(number, total);
  }

  /** Obtiene el nombre de la línea
    */
  private String lineName()
  { String name = lineQuery.getString("A.NOMBRE");
    // Falls back to the line's own name when the line has no article name.
    return name == null ? lineQuery.getString("NOMBRE") : name;
  }

  /** Obtiene el importe de la línea
    */
  private BigDecimal lineAmount()
  { return lineQuery.getBigDecimal("UNIDADES").
      multiply(lineQuery.getBigDecimal("PRECIOFIN")).
      setScale(2, RoundingMode.HALF_UP);
  }

  /** Acumula los totales de la línea
    */
  private void addLineTax(BigDecimal amount)
  { int lineTaxRate = lineQuery.getInt("TIPOIVA");
    lineAmounts[lineTaxRate] = lineAmounts[lineTaxRate].add(amount);
  }


  /** Genera una fila con los totales por tipo de IVA aplicado
    */
  private void emitTaxSummary(Integer ticketNumber, BigDecimal total)
  { SQLRow header = newRow();
    header.set("NUMERO", ticketNumber);
    header.set("TOTAL", total);
    pending.add(header);
    // Each slot with a non-zero accumulated amount yields a row. Its base is taken out of the
    // tax-inclusive amount as 100 x amount / (100 + rate), rounded half up to two decimals, and
    // the tax is the remainder; for example, 121.00 at 21 gives base 100.00 and tax 21.00.
    for (int i = 0; i < ivaPercent.length; i++)
    { if (lineAmounts[i].signum() != 0)
      { BigDecimal taxBase = Numbers.HUNDRED.multiply(lineAmounts[i]).
          divide(Numbers.HUNDRED.add(ivaPercent[i]),
          2, RoundingMode.HALF_UP
        );
        SQLRow line = newRow();
        line.set("NUMERO", ticketNumber);
        line.set("IVAPOR", ivaPercent[i]);
        line.set("IVABIM", taxBase);
        line.set("IVAIMP", lineAmounts[i].subtract(taxBase));
        pending.add(line);
      }
    }
  }

  /** Genera una fila con los totales por tipo de IVA aplicado al día
    */
  private void emitDaySummary()
  { SQLRow header = newRow();
    // The day summary uses the IVAREP figures rather than the accumulated line amounts, and lists
    // only slots with a non-zero base.
    header.set("FECHA", currentDate);
    header.set("TOTAL", dayTotal);
    pending.add(header);
    for (int i = 0; i < ivaPercent.length; i++)
    { if (ivaBase[i].signum() != 0)
      { SQLRow line = newRow();
        line.set("IVAPOR", ivaPercent[i]);
        line.set("IVABIM", ivaBase[i]);
        line.set("IVAIMP", ivaTax[i]);
        pending.add(line);
      }
    }
    // Moves to the date of the ticket now under the cursor, or to null at the end, which stops
    // nextRow from queuing another summary.
    currentDate = ticketQuery.hasNext() ? ticketQuery.getDate("FECHA") : null;
    dayTotal = Numbers.ZERO;
  }

  /** Recupera la siguiente fila
    */
  @Override
  public SQLRow nextRow()
  { if (!pending.isEmpty()) return (SQLRow)pending.removeFirst();
    else if (!ticketQuery.hasNext() && currentDate != null)
    { emitDaySummary();
      return (SQLRow)pending.removeFirst();
    }
    else while (ticketQuery.hasNext())
    { Integer number = ticketQuery.getInteger("NUMERO");
      XDate date = ticketQuery.getDate("FECHA");
      // A ticket of the current day is expanded and the cursor advanced. A new date instead queues
      // the summary of the finished day and leaves the cursor on that ticket for the next pass.
      if (currentDate.equals(date))
      { emitTicket();
        ticketQuery.next();
        // With a limit, rows are kept only when the ticket number reaches it. For example, limit
        // 50 drops ticket 48's rows, though its total stays in dayTotal.
        if (ticketLimit == null || ticketLimit <= number) return (SQLRow)pending.removeFirst();
        pending.clear();
      }
      else
      { emitDaySummary();
        // Here number belongs to the first ticket of the next day, so that ticket's number decides
        // whether the day summary is kept or dropped.
        if (ticketLimit == null || ticketLimit <= number) return (SQLRow)pending.removeFirst();
        pending.clear();
      }
    }
    return null;
  }

  /** Destructor
    */
  @Override
  public void close() throws SQLException
  { closeResource(minTicketStmt);
    minTicketStmt = null;
    closeResource(maxTicketStmt);
    maxTicketStmt = null;
    closeResource(ticketQuery);
    ticketQuery = null;
    closeResource(lineQuery);
    lineQuery = null;
    closeResource(yearResolver);
  }
}
