/*
 * Builds a two-pass report of order lines with their delivery status, for purchases or sales. On
 * the first pass run reads the filter parameters, selects the matching order lines and writes them
 * into the temporary table #PEDLIN, splitting each line into a served part dated by its latest
 * delivery and a pending part with no delivery date. On the second pass run receives only the
 * class, reads #PEDLIN back joined to the contact names, and nextRow copies each row into one
 * shared output row. configureTables must run before any query, because every statement text is
 * built from the table and column names it sets.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.RowSource;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class DeliveryLineSource
extends RowSource
{
  /**
   * Cursor over the order lines on the first pass and over #PEDLIN on the second;
   * lookupDeliveryDate reads its first four columns as the line key.
   */
  private SQLQuery rows;
  private PreparedStatement insertStatement;
  /**
   * Prepared lazily by lookupDeliveryDate and reused for every line; close resets it to null so
   * the next run prepares it again against the current delivery table.
   */
  private PreparedStatement dateStatement;
  private PreparedStatement ticketDateStatement;
  private String partyColumn;
  private String orderTable;
  private String lineTable;
  private String deliveryTable;
  /**
   * One row instance reused by every nextRow call, so a caller must read it before asking for the
   * next row.
   */
  private final SQLRow outputRow = new SQLRow( rowType);
  private static final SQLRowType rowType = new SQLRowType();

  static
  {
    rowType.add( "SUJETO", Types.INTEGER);
    rowType.add( "NOMBRE", Types.CHAR);
    rowType.add( "ANYO", Types.INTEGER);
    rowType.add( "SERIE", Types.CHAR);
    rowType.add( "NUMERO", Types.INTEGER);
    rowType.add( "FPEDIDO", Types.DATE);
    rowType.add( "FSERVICIO", Types.DATE);
    rowType.add( "ALBARAN", Types.DATE);
    rowType.add( "ARTICULO", Types.CHAR);
    rowType.add( "DESCRIP", Types.CHAR);
    rowType.add( "UNIDADES", Types.DECIMAL);
  }


  @Override
  public SQLRowType getRowType( XArray params )
  {
    // The first pass passes the class plus seven filters, so a list longer than one gets the empty
    // row type; the second pass passes only the class and gets the full report row type.
    return ((XArray)params.get( 0)).size() > 1 ? EMPTY_ROW_TYPE : rowType;
  }


  @Override
  public void run(XArray params )
    throws SQLException
  {
    assert params.size() == 1;

    XArray sub = (XArray) params.get( 0);
    Iterator i = sub.iterator();
    // Releases the cursor and statements of a previous run before the tables are reconfigured.
    close();

    configureTables( (String) i.next());

    if( isFirstPass())
    {
      // The seven filters follow the class in this fixed order and are read positionally, so the
      // list must hold exactly these values.
      Integer orderYear = (Integer) i.next();
      String orderSerial = (String) i.next();
      Integer partyCode = (Integer) i.next();
      XDate serviceFrom = XDate.get( i.next());
      XDate serviceTo = XDate.get( i.next());
      XDate orderFrom = XDate.get( i.next());
      XDate orderTo = XDate.get( i.next());
      assert !i.hasNext();

      fillPendingLines( orderYear, orderSerial, partyCode, serviceFrom, serviceTo, orderFrom, orderTo);
    }
    else
    {
      assert !i.hasNext();
      queryPendingLines();
    }
  }


  /**
   * Chooses the purchase tables for "Compras" and the sales tables for anything else; the
   * assertion checks for "Ventas" only when assertions are enabled.
   */
  private void configureTables( String class_ )
  {
    if( "Compras".equals( class_))
    {
      this.partyColumn = "PROVEEDOR";
      this.orderTable = "COMPEDIDOS";
      this.lineTable = "COMPEDLIN";
      this.deliveryTable = "COMALBLIN";
    }
    else
    {
      assert "Ventas".equals( class_);
      this.partyColumn = "CLIENTE";
      this.orderTable = "VENPEDIDOS";
      this.lineTable = "VENPEDLIN";
      this.deliveryTable = "VENALBLIN";
    }
  }


  /**
   * Fills the temporary table #PEDLIN with the matching order lines: one row for the served
   * units when they were delivered after the service date, and one row for the units still pending.
   */

  private void fillPendingLines
  ( Integer orderYear, String orderSerial, Integer partyCode
  , XDate serviceFrom, XDate serviceTo, XDate orderFrom, XDate orderTo
  )
    throws SQLException
  {
    // The table must exist before insertDeliveryLines prepares its insert, and the line cursor
    // must be open before that method walks it.
    createTempTable();
    queryLines( orderYear, orderSerial, partyCode, serviceFrom, serviceTo, orderFrom, orderTo);
    insertDeliveryLines();
  }


  private void createTempTable()
    throws SQLException
  {
    try( Statement sta = createStatement2())
    {
      // The key is the party plus a running CODIGO, so one order line can occupy two rows, one
      // served and one pending.
      sta.executeUpdate
      ( "CREATE TABLE #PEDLIN (SUJETO    INTEGER NOT NULL,"
      + "CODIGO    INTEGER NOT NULL,"
      + "ANYO      INTEGER NOT NULL,"
      + "SERIE     CHAR(2) NOT NULL,"
      + "NUMERO    INTEGER NOT NULL,"
      + "LINEA     INTEGER NOT NULL,"
      + "FPEDIDO   DATE NOT NULL,"
      + "FSERVICIO DATE NOT NULL,"
      + "ALBARAN   DATE,"
      + "ARTICULO  CHAR(15),"
      + "DESCRIP   CHAR(45) NOT NULL,"
      + "UNIDADES  DECIMAL(3) NOT NULL,"
      + "PRIMARY KEY (SUJETO,CODIGO))"
      );
    }
  }


  private void queryLines
  ( Integer orderYear, String orderSerial, Integer partyCode
  , XDate serviceFrom, XDate serviceTo, XDate orderFrom, XDate orderTo
  )
  {
    StringBuilder b = new StringBuilder();
    // ANYO, SERIE, NUMERO and LINEA come first so lookupDeliveryDate can bind them by position 1
    // to 4; the unqualified FSERVICIO and NOMBRE come from the line table and the P. ones from the
    // order header.
    b.append( "SELECT ANYO,SERIE,NUMERO,LINEA,");
    b.append( "P." + this.partyColumn + ",P.FPEDIDO,");
    b.append( "FSERVICIO,P.FSERVICIO,ARTICULO,A.NOMBRE,NOMBRE,");
    b.append( "UNIDADES,UNISERVIDO,UNIANULADO ");
    b.append( "FROM " + this.lineTable + "," + this.orderTable + " P,ARTICULOS A ");
    b.append( "WHERE ANYO=P.ANYO AND SERIE=P.SERIE ");
    b.append( "AND NUMERO=P.NUMERO AND ARTICULO=A.CODIGO ");
    // Asks for at least one of the two service dates, which the NOT NULL FSERVICIO column of
    // #PEDLIN needs.
    b.append( "AND (FSERVICIO<>NULL OR P.FSERVICIO<>NULL) ");

    if( partyCode != null)
    {
      b.append( "AND P." + this.partyColumn + "=" + partyCode + " ");
    }

    if( orderFrom != null)
    {
      b.append( "AND P.FPEDIDO>='" + orderFrom + "' ");
    }

    if( orderTo != null)
    {
      b.append( "AND P.FPEDIDO<='" + orderTo + "' ");
    }

    // The service range is tested on the line's own service date when it has one and on the
    // header's date otherwise, the same choice getServiceDate makes.
    if( serviceFrom != null)
    {
      b.append( "AND (");
      b.append( "FSERVICIO<>NULL ");
      b.append(     "AND FSERVICIO>='" + serviceFrom + "'");
      b.append( " OR ");
      b.append( "FSERVICIO=NULL AND P.FSERVICIO<>NULL ");
      b.append(     "AND P.FSERVICIO>='" + serviceFrom + "'");
      b.append( ")");
    }

    if( serviceTo != null)
    {
      b.append( "AND (");
      b.append( "FSERVICIO<>NULL ");
      b.append(     "AND FSERVICIO<='" + serviceTo + "'");
      b.append( " OR ");
      b.append( "FSERVICIO=NULL AND P.FSERVICIO<>NULL ");
      b.append(     "AND P.FSERVICIO<='" + serviceTo + "'");
      b.append( ")");
    }

    b.append( "ORDER BY ANYO,SERIE,NUMERO,LINEA ");
    // The year goes into the index clause as text; the serial, when given, is the query's only
    // placeholder, so it is bound as parameter 1.
    b.append( "INDEX ANYO=" + orderYear);

    if( orderSerial != null)
    {
      b.append( ",SERIE=?");
    }

    this.rows = newQuery( b.toString());

    if( orderSerial != null)
    {
      this.rows.set( 1, orderSerial);
    }

    this.rows.run();
  }


  /**
   * Returns the latest FECHA among the delivery lines of the current order line, or null when
   * there are none. For sales with no delivery line it falls back to the date of the TICKETS row
   * linked to the order through VENPEDTPV, taking the first row found; that lookup binds only
   * year, serial and number, so it matches the whole order.
   */
  private XDate lookupDeliveryDate()
    throws SQLException
  {
    if( this.dateStatement == null)
    {
      this.dateStatement = prepareStatement2
      ( "SELECT FECHA FROM " + this.deliveryTable
      + " ORDER BY PEDANYO,PEDSERIE,PEDNUMERO,PEDLINEA "
      + "INDEX PEDANYO=?,PEDSERIE=?,PEDNUMERO=?,PEDLINEA=?"
      );
    }

    for( int i = 1; i <= 4; i++)
    {
      this.dateStatement.setObject( i, this.rows.get( i));
    }

    XDate deliveryDate = null;

    for( ResultSet res = this.dateStatement.executeQuery(); res.next();)
    {
      XDate date = (XDate) res.getObject( 1);

      // Keeps the largest date, so with deliveries on two days the later one wins.
      if( deliveryDate == null || deliveryDate.compareTo( date) < 0)
        deliveryDate = date;
    }

    if( deliveryDate == null && this.deliveryTable.equals( "VENALBLIN"))
    {
      if( this.ticketDateStatement == null)
      {
        this.ticketDateStatement = prepareStatement2
        ( "SELECT T.FECHA FROM VENPEDTPV,TICKETS T "
        + "WHERE ANYO=? AND SERIE=? AND NUMERO=? AND TICKET=T.CODIGO"
        );
      }

      for( int i = 1; i <= 3; i++)
      {
        this.ticketDateStatement.setObject( i, this.rows.get( i));
      }

      ResultSet res;

      if( ( res =this.ticketDateStatement.executeQuery()).next())
      {
        deliveryDate = (XDate) res.getObject( 1);
      }

      System.out.println( deliveryDate);
    }

    return deliveryDate;
  }


  /**
   * The line's own service date overrides the order header's.
   */
  private XDate getServiceDate()
  {
    XDate date = this.rows.getDate( "FSERVICIO");

    if( date == null)
      date = this.rows.getDate( "P.FSERVICIO");

    return date;
  }


  /**
   * i is both the running CODIGO key and the progress counter, and it grows only when a row is
   * inserted, so keys stay unique across all lines.
   */
  private void insertDeliveryLines()
    throws SQLException
  {
    int i = 1;

    this.insertStatement = prepareInsert
    ( "#PEDLIN"
    , "CODIGO", "SUJETO", "ANYO", "SERIE", "NUMERO", "LINEA"
    , "FPEDIDO", "FSERVICIO", "ARTICULO", "DESCRIP", "UNIDADES", "ALBARAN"
    );

    while( this.rows.hasNext())
    {
      showProgress( "Leyendo líneas de pedido...  " + i);

      final XDate serviceDate = getServiceDate( );
      final XDate deliveryDate = lookupDeliveryDate();

      BigDecimal units = this.rows.getBigDecimal( "UNIDADES");
      BigDecimal servedUnits = this.rows.getBigDecimal( "UNISERVIDO");
      BigDecimal cancelledUnits = this.rows.getBigDecimal( "UNIANULADO");
      // Example: 10 ordered, 6 served and 1 cancelled leave 3 pending.
      BigDecimal pendingUnits = units.subtract( servedUnits.add( cancelledUnits));
      String itemId = this.rows.getString( "ARTICULO");
      String descrip = itemId == null ? this.rows.getString( "NOMBRE") : this.rows.getString( "A.NOMBRE");

      int par = 1;
      // Slot 1 is CODIGO, slots 2 to 10 follow the prepareInsert column order, and slots 11 and 12
      // (UNIDADES, ALBARAN) are set per inserted row below.
      int codeIndex = par++;
      this.insertStatement.setObject( par++, this.rows.get( "P." + this.partyColumn));
      this.insertStatement.setObject( par++, this.rows.get( "ANYO"));
      this.insertStatement.setObject( par++, this.rows.get( "SERIE"));
      this.insertStatement.setObject( par++, this.rows.get( "NUMERO"));
      this.insertStatement.setObject( par++, this.rows.get( "LINEA"));
      this.insertStatement.setObject( par++, this.rows.get( "P.FPEDIDO"));
      this.insertStatement.setObject( par++, serviceDate);
      this.insertStatement.setObject( par++, itemId);
      this.insertStatement.setObject( par++, descrip);
      int unitsIndex = par++;
      int dateIndex = par;

      // The served units get their own row only when the delivery came after the service date;
      // with service on day 5 and delivery on day 7, the 6 served units are written with day 7,
      // while a delivery on day 5 or earlier writes nothing here.
      if( deliveryDate != null && serviceDate.compareTo( deliveryDate) < 0)
      {
        this.insertStatement.setObject( codeIndex, i++);
        this.insertStatement.setObject( unitsIndex, servedUnits);
        this.insertStatement.setObject( dateIndex, deliveryDate);
        this.insertStatement.executeUpdate();
      }

      // Pending units go into a second row with no delivery date; a line fully served or cancelled
      // writes no pending row.
      if( pendingUnits.signum() > 0)
      {
        this.insertStatement.setObject( codeIndex, i++);
        this.insertStatement.setObject( unitsIndex, pendingUnits);
        this.insertStatement.setObject( dateIndex, null);
        this.insertStatement.executeUpdate();
      }

      // Advanced at the end so lookupDeliveryDate and the getters above all read the same line.
      this.rows.next();
    }
  }


  private void queryPendingLines()
  {
    // The first letter of the party column, P or C, selects the contact type, and ordering by
    // SUJETO then CODIGO returns each party's rows in insertion order.
    final String text
    = "SELECT SUJETO,S.NOMBREF,ANYO,SERIE,NUMERO,FPEDIDO,FSERVICIO,ALBARAN,"
    + "ARTICULO,DESCRIP,UNIDADES FROM #PEDLIN,CONTACTOS S WHERE '" + this.partyColumn.charAt( 0)
    + "'=S.TIPO AND SUJETO=S.CODIGO ORDER BY SUJETO,CODIGO";

    this.rows = newQuery( text);
    this.rows.run();
  }


  @Override
  public SQLRow nextRow()
  {
    // Returns null once the #PEDLIN cursor is exhausted, which ends the report.
    if( ! this.rows.hasNext())
    {
      return null;
    }

    this.outputRow.set( "SUJETO", this.rows);
    this.outputRow.set( "NOMBRE", this.rows, "S.NOMBREF");
    this.outputRow.set( "ANYO", this.rows);
    this.outputRow.set( "SERIE", this.rows);
    this.outputRow.set( "NUMERO", this.rows);
    this.outputRow.set( "FPEDIDO", this.rows);
    this.outputRow.set( "FSERVICIO", this.rows);
    this.outputRow.set( "ALBARAN", this.rows);
    this.outputRow.set( "ARTICULO", this.rows);
    this.outputRow.set( "DESCRIP", this.rows);
    this.outputRow.set( "UNIDADES", this.rows);
    this.rows.next();

    return this.outputRow;
  }


  @Override
  public void close()
    throws SQLException
  {
    // Each resource is nulled after closing so that the lazily prepared statements are rebuilt on
    // the next run.
    closeResource( this.rows);
    this.rows = null;

    closeResource( this.insertStatement);
    this.insertStatement = null;

    closeResource( this.dateStatement);
    this.dateStatement = null;

    closeResource( this.ticketDateStatement);
    this.ticketDateStatement = null;
  }

}
