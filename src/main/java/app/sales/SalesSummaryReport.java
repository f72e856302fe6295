/*
 * Produces one summary row per seller and date by merging two queries, one over tickets and one
 * over delivery-note boxes, both sorted by seller and then date. run releases any earlier queries
 * and starts both with optional seller, date-range and warehouse filters. nextRow then repeatedly
 * takes whichever query's current row sorts first and sums all consecutive rows from either query
 * that share that seller and date. Ticket rows of type T and F feed separate totals, and
 * delivery-note rows feed a third.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class SalesSummaryReport extends TypedConnection {

  /**
   * Set by run through the two runQuery methods, advanced by nextRow, and closed and set to null
   * by close.
   */
  private SQLQuery ticketQuery;
  private SQLQuery albaranQuery;
  /**
   * One row object is reused: every nextRow call overwrites and returns it, so callers must copy
   * the values before calling again. The static block fills rowType during class initialization,
   * so it is complete before this initializer runs.
   */
  private final SQLRow row = newRowOf( rowType );

  private static final SQLRowType rowType = new SQLRowType();
  static {
    rowType.add( "VENDEDOR", Types.INTEGER );
    rowType.add( "NOMBRE", Types.CHAR );
    rowType.add( "FECHA", Types.DATE );
    rowType.add( "TICKETTOT", Types.DECIMAL );
    rowType.add( "FACTURATOT", Types.DECIMAL );
    rowType.add( "ALBTOT", Types.DECIMAL );
  }

  // runnable list ......................................................... //

  @Override
  public void run (XArray aList) throws SQLException {
    // Arguments are positional: seller, from date, to date, warehouse. A null seller or warehouse,
    // or a date that is null after XDate.get, leaves out that filter.
    Iterator iter = aList.iterator();
    Integer anIntegerArg = (Integer) iter.next();
    XDate aFromDate = XDate.get( iter.next() );
    XDate aToDate = XDate.get( iter.next() );
    Integer aWarehouseNumber = (Integer) iter.next();
    assert (!iter.hasNext());
    // Releases the queries from any previous run before both are replaced.
    close();
    runTicketQuery(
      anIntegerArg,
      aFromDate,
      aToDate,
      aWarehouseNumber
    );
    runAlbaranQuery(
      anIntegerArg,
      aFromDate,
      aToDate,
      aWarehouseNumber
    );
  }

  // result set ............................................................ //

  private void runTicketQuery (
    Integer anIntegerArg,
    XDate aFromDate,
    XDate aToDate,
    Integer aWarehouseNumber
  ) {
    StringBuilder scmd = new StringBuilder();
    scmd.append( "SELECT VENDEDOR,V.NOMBREF,FECHA,TIPO,TOTAL " );
    scmd.append( "FROM TICKETS,CONTACTOS V " );
    // TIPO is limited to T and F, the only ticket types nextRow accepts.
    scmd.append( "WHERE 'R'=V.TIPO AND VENDEDOR=V.CODIGO" );
    scmd.append( " AND (TIPO='T' OR TIPO='F')" );
    if (aWarehouseNumber != null) {
      scmd.append( " AND ALMACEN=" + aWarehouseNumber );
    }
    // The merge in nextQuery depends on this seller-then-date order, so both queries must keep it.
    scmd.append( " ORDER BY VENDEDOR,FECHA" );

    // build index
    ArrayList index = new ArrayList();
    // Key conditions go after INDEX, separated by commas, and both date bounds are exclusive;
    // seller 3 with both dates gives INDEX VENDEDOR=3,FECHA>'from',FECHA<'to'.
    if (anIntegerArg != null) {
      index.add( "VENDEDOR=" + anIntegerArg );
    }
    if (aFromDate != null) {
      index.add( "FECHA>'" + aFromDate + "'" );
    }
    if (aToDate != null) {
      index.add( "FECHA<'" + aToDate + "'" );
    }
    for (int i = 0; i < index.size(); ++i) {
      scmd.append( (i == 0) ? " INDEX " : "," );
      scmd.append( (String) index.get( i ) );
    }

    // run query
    ticketQuery = newQuery( scmd.toString() );
    ticketQuery.run();
  }

  /**
   * Uses the same filters and ordering as runTicketQuery, over CAJASALB rows joined to their
   * delivery note by year, series and number to read A.TOTALBARAN.
   */
  private void runAlbaranQuery (
    Integer anIntegerArg,
    XDate aFromDate,
    XDate aToDate,
    Integer aWarehouseNumber
  ) {
    StringBuilder scmd = new StringBuilder();
    scmd.append( "SELECT VENDEDOR,V.NOMBREF,FECHA,A.TOTALBARAN " );
    scmd.append( "FROM CAJASALB,CONTACTOS V,VENALBARANES A " );
    scmd.append( "WHERE 'R'=V.TIPO AND VENDEDOR=V.CODIGO " );
    scmd.append( "AND ALBANYO=A.ANYO AND ALBSERIE=A.SERIE " );
    scmd.append( "AND ALBNUMERO=A.NUMERO" );
    if (aWarehouseNumber != null) {
      scmd.append( " AND ALMACEN=" + aWarehouseNumber );
    }
    scmd.append( " ORDER BY VENDEDOR,FECHA" );

    // build index
    ArrayList index = new ArrayList();
    if (anIntegerArg != null) {
      index.add( "VENDEDOR=" + anIntegerArg );
    }
    if (aFromDate != null) {
      index.add( "FECHA>'" + aFromDate + "'" );
    }
    if (aToDate != null) {
      index.add( "FECHA<'" + aToDate + "'" );
    }
    for (int i = 0; i < index.size(); ++i) {
      scmd.append( (i == 0) ? " INDEX " : "," );
      scmd.append( (String) index.get( i ) );
    }

    albaranQuery = newQuery( scmd.toString() );
    albaranQuery.run();
  }

  private boolean hasMore () {
    return (ticketQuery.hasNext() || albaranQuery.hasNext());
  }

  /**
   * Returns the query whose current row sorts first by seller and then by date, or the only one
   * that still has rows, or null when both are exhausted. For example, a ticket at seller 5 and an
   * albaran at seller 4 give albaranQuery.
   */
  private SQLQuery nextQuery () {
    if (ticketQuery.hasNext() && albaranQuery.hasNext()) {
      int no1 = ticketQuery.getInt( "VENDEDOR" );
      int no2 = albaranQuery.getInt( "VENDEDOR" );
      if (no1 < no2) {
        return ticketQuery;
      } else if (no1 > no2) {
        return albaranQuery;
      } else {
        assert (no1 == no2);
        XDate d1 = ticketQuery.getDate( "FECHA" );
        XDate d2 = albaranQuery.getDate( "FECHA" );
        // On equal dates albaranQuery is picked, because compareTo then returns zero.
        return (d1.compareTo( d2 ) < 0) ? ticketQuery : albaranQuery;
      }
    } else {
      if (ticketQuery.hasNext()) {
        return ticketQuery;
      } else if (albaranQuery.hasNext()) {
        return albaranQuery;
      } else {
        return null;
      }
    }
  }

  /**
   * A null query, which nextQuery returns at the end, closes the group; otherwise the current
   * seller and date must both be equal to the group's.
   */
  private boolean sameGroup (
    SQLQuery anySQLQuery, Integer anIntegerArg, XDate aXDate
  ) {
    if (anySQLQuery == null) {
      return false;
    } else {
      return (anIntegerArg.equals( anySQLQuery.get( "VENDEDOR" ) )
        && aXDate.equals( anySQLQuery.get( "FECHA" ) ));
    }
  }

  // rs methods ............................................................ //

  @Override
  public SQLRow nextRow () {
    // Returns null once both queries are exhausted; run must have been called first, because
    // hasMore reads both query fields.
    if (!hasMore()) {
      return null;
    } else {
      SQLQuery anySQLQuery = nextQuery();
      Integer anIntegerArg = (Integer) anySQLQuery.get( "VENDEDOR" );
      String aString = anySQLQuery.getString( "V.NOMBREF" );
      XDate aXDate = anySQLQuery.getDate( "FECHA" );
      BigDecimal total1 = Numbers.ZERO;
      BigDecimal total2 = Numbers.ZERO;
      BigDecimal total3 = Numbers.ZERO;
      // The do-while always consumes the row that opened the group, then adds every following row
      // from either query with the same seller and date. Example: tickets T 10 and F 20 plus an
      // albaran of 5, all for seller 7 on one date, give totals 10, 20 and 5.
      do {
        if (anySQLQuery == ticketQuery) {
          String aType = anySQLQuery.getString( "TIPO" );
          BigDecimal aBigDecimal = anySQLQuery.getBigDecimal( "TOTAL" );
          if (aType.equals( "T" )) {
            total1 = total1.add( aBigDecimal );
          } else if (aType.equals( "F" )) {
            total2 = total2.add( aBigDecimal );
          } else {
            throw new AssertionError();
          }
        } else if (anySQLQuery == albaranQuery) {
          total3 = total3.add( anySQLQuery.getBigDecimal( "A.TOTALBARAN" ) );
        } else {
          throw new AssertionError();
        }
        // The current query must be advanced before the next pick, or the loop would read the same
        // row again.
        anySQLQuery.next();
        anySQLQuery = nextQuery();
      } while (sameGroup( anySQLQuery, anIntegerArg, aXDate ));
      // return row
      row.set( "VENDEDOR", anIntegerArg );
      row.set( "NOMBRE", aString );
      row.set( "FECHA", aXDate );
      row.set( "TICKETTOT", total1 );
      row.set( "FACTURATOT", total2 );
      row.set( "ALBTOT", total3 );
      return row;
    }
  }

  @Override
  public void close () throws SQLException {
    closeResource( ticketQuery );
    ticketQuery = null;
    closeResource( albaranQuery );
    albaranQuery = null;
  }

}
