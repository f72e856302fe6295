/*
 * Produces an order report for purchases or sales as a stream of rows written into one shared
 * output row. run reads the filters, builds and runs the header query, and prepares an optional
 * per-order line query whose parameters are left unbound. nextRow then alternates: it emits a
 * header row, binds the line query to that order and runs it, and on the following calls emits
 * each of its lines until they are exhausted before moving to the next header. The exchange rate
 * read from a header is kept in a field and used to price the lines of that same order.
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

public class OrderReport4
extends TypedConnection
{
  private String orderType;
  private String lineTable;
  private String partyColumn;
  private String partyTable;
  private SQLQuery headerQuery;
  private SQLQuery lineQuery;
  private boolean withDetails;
  private boolean withInternalNotes;
  /**
   * Set from each header's CAMBIO and used by the line rows that follow, so lines are priced at
   * their own order's rate.
   */
  private BigDecimal exchangeRate;
  /**
   * Built by configure with both header and line columns; nextRow clears it each time, so a header
   * row carries no line fields and a line row no header fields.
   */
  private SQLRow outputRow;


  @Override
  public void run( XArray params )
    throws SQLException
  {
    // Parameters are read positionally; the agent code is present only when the type is not
    // COMPEDIDOS, so purchase lists carry one value fewer.
    Iterator i = params.iterator();
    String orderType = (String) i.next();
    XDate from = XDate.get( i.next());
    XDate to = XDate.get( i.next());
    String orderSerial = (String) i.next();
    Integer partyCode = (Integer) i.next();
    Integer agentCode = orderType.equals( "COMPEDIDOS") ? null : (Integer) i.next();
    Integer projectCode = (Integer) i.next();
    Boolean servedOrders = (Boolean) i.next();
    XDate serviceFrom = XDate.get( i.next());
    XDate serviceTo = XDate.get( i.next());
    boolean withDelivered = (Boolean) i.next();
    boolean withPending = (Boolean) i.next();
    boolean withWriteoffs = (Boolean) i.next();
    this.withDetails = (Boolean) i.next();
    this.withInternalNotes = (Boolean) i.next();
    Boolean taxableOption = (Boolean) i.next();
    XArray taxRates = (XArray) i.next();
    assert !i.hasNext();


    // Closes the previous queries, so a run without line options leaves lineQuery null.
    close();

    // Must run before the text is built, since the table and party column names come from it; an
    // unknown order type fails here with an SQLException.
    configure( orderType);

    StringBuilder text = new StringBuilder();

    text.append( "SELECT ANYO,SERIE,NUMERO,FPEDIDO,FSERVICIO,");
    text.append( this.partyColumn + ",SX.NOMBREF,REFERENCIA,");
    text.append( "CAMBIO,TOTPEDIDO,TOTPENDIENTE");

    // Detail columns are matched by tables in the FROM list and joins in the WHERE clause below,
    // so a change here must be mirrored in both places.
    if( this.withDetails)
    {
      text.append( ",FORMASPAGO.NOMBRE,DTOCOM,DTOESP,DTOPPAG");
      text.append( ",TPORTES.NOMBRE,OBSERV");

      if( this.withInternalNotes)
      {
        text.append( ",OBSINT");
      }

      if( orderType.equals( "VENPEDIDOS"))
      {
        text.append( ",RX.NOMBREF,COMISION");
      }

      text.append( ",ENOMBREF,ENOMBREC,EDOMICILIO,EDOMICILIO2");
      text.append( ",ECPOSTAL,EPOBLACION,EPROVINCIA,EPAIS");
    }

    text.append( " FROM " + orderType);
    text.append( "," + this.partyTable + " S,CONTACTOS SX");

    if( this.withDetails)
    {
      text.append( ",FORMASPAGO,TPORTES");

      if( orderType.equals( "VENPEDIDOS"))
      {
        text.append( ",REPRESENTANTES R,CONTACTOS RX");
      }
    }

    // The first argument of TIPOS_COMPROBAR is built from the first three letters of the party
    // column, giving PROTIPOS or CLITIPOS; its two placeholders come before the serial's in the
    // text, so they are bound first.
    if( taxRates != null)
    {
      text.append( ",TIPOS_COMPROBAR ('");
      text.append( this.partyColumn.substring( 0, 3));
      text.append( "TIPOS','" + this.partyColumn + "'," + this.partyColumn + ",?,?)");
    }


    text.append( " WHERE " + this.partyColumn + "=S.CODIGO");
    text.append( " AND S.TIPO=SX.TIPO AND S.CODIGO=SX.CODIGO");

    if( this.withDetails)
    {
      text.append( " AND FORMAPAGO=FORMASPAGO.CODIGO");
      text.append( " AND TPORTES=TPORTES.CODIGO");

      if( orderType.equals( "VENPEDIDOS"))
      {
        text.append( " AND REPRESENTANTE=R.CODIGO");
        text.append( " AND R.TIPO=RX.TIPO AND R.CODIGO=RX.CODIGO");
      }
    }

    if( taxRates != null)
    {
      text.append( " AND TIPOS_COMPROBAR");
    }

    if( from != null)
    {
      text.append( " AND FPEDIDO>='" + from + "'");
    }

    if( to != null)
    {
      text.append( " AND FPEDIDO<='" + to + "'");
    }

    if( orderSerial != null)
    {
      text.append( " AND SERIE=?");
    }

    if( partyCode != null)
    {
      text.append( " AND " + this.partyColumn + "=" + partyCode);
    }

    if( agentCode != null)
    {
      text.append( " AND REPRESENTANTE=" + agentCode);
    }

    if( projectCode != null)
    {
      text.append( " AND PROYECTO=" + projectCode);
    }

    // The service-date range filters only when servedOrders is TRUE; null or FALSE ignores it.
    if( servedOrders != null && servedOrders)
    {
      if( serviceFrom != null)
      {
        text.append( " AND FSERVICIO>='" + serviceFrom + "'");
      }

      if( serviceTo != null)
      {
        text.append( " AND FSERVICIO<='" + serviceTo + "'");
      }
    }


    text.append( " ORDER BY ");

    // servedOrders has three states: null orders by party and order date, TRUE with delivered
    // lines orders by SERVIDO and service date within SERVIDO=FALSE, and the remaining cases
    // restrict SERVIDO to its negation, so FALSE gives SERVIDO=true and TRUE gives SERVIDO=false.
    if( servedOrders == null)
    {
      text.append( this.partyColumn + ",FPEDIDO,ANYO,SERIE,NUMERO ");

      if( partyCode != null)
      {
        text.append( " INDEX " + this.partyColumn + "=" + partyCode);
      }
    }
    else if( servedOrders && withDelivered)
    {
      text.append( "SERVIDO,FSERVICIO," + this.partyColumn + ",ANYO,SERIE,NUMERO ");
      text.append( "INDEX SERVIDO=FALSE");

      if( serviceFrom != null)
      {
        text.append( ",FSERVICIO>'" + serviceFrom + "'");
      }

      if( serviceTo != null)
      {
        text.append( ",FSERVICIO<'" + serviceTo + "'");
      }
    }
    else
    {
      text.append( "SERVIDO," + this.partyColumn + ",ANYO,SERIE,NUMERO ");
      text.append( "INDEX SERVIDO=" + ! servedOrders);

      if( partyCode != null)
      {
        text.append( "," + this.partyColumn + "=" + partyCode);
      }
    }


    this.headerQuery = newQuery( text.toString());

    // Parameters are bound in the order their placeholders appear: the two tax values, then the
    // serial.
    int par = 1;

    if( taxRates != null)
    {
      this.headerQuery.set( par++, taxableOption);
      this.headerQuery.set( par++, taxRates);
    }

    if( orderSerial != null)
    {
      this.headerQuery.set( par++, orderSerial);
    }

    this.headerQuery.run();


    // The line query exists only when pending or written-off lines are wanted; with both flags off
    // nextRow emits headers alone.
    if( withWriteoffs || withPending)
    {
      text.setLength( 0);
      text.append( "SELECT ARTICULO,A.NOMBRE,NOMBRE,OBSERV,");

      if( this.withInternalNotes)
      {
        text.append( "OBSINT,");
      }

      if( "COMPEDLIN".equals( this.lineTable))
      {
        text.append( "A.ESCALAC,P.REFERENCIA,");
      }
      else if( "VENPEDLIN".equals( this.lineTable))
      {
        text.append( "A.ESCALAV,");
      }
      else
      {
        throw new AssertionError();
      }

      text.append( "PRECIO,DESCUENTO,UNIDADES,UNISERVIDO,UNIANULADO ");
      text.append( "FROM " + this.lineTable + ",ARTICULOS A");

      // Purchase lines also join their order header and the supplier rates, the *= outer joins
      // keeping lines that have no rate row for that supplier.
      if( "COMPEDLIN".equals( this.lineTable))
        text.append( ",COMPEDIDOS C,TARIFASPRO P");

      text.append( " WHERE ARTICULO=A.CODIGO ");

      if( "COMPEDLIN".equals( this.lineTable))
        text.append( "AND ANYO=C.ANYO AND SERIE=C.SERIE "
          + "AND NUMERO=C.NUMERO AND ARTICULO*=P.ARTICULO "
          + "AND C.PROVEEDOR*=P.PROVEEDOR ");

      // With only one of the two flags set the lines are restricted by SERVIDO; with both set no
      // restriction is added.
      if( ! withPending)
        text.append( "AND SERVIDO ");

      if( ! withWriteoffs)
        text.append( "AND NOT SERVIDO ");

      text.append( "ORDER BY ANYO,SERIE,NUMERO,LINEA ");
      // The three placeholders are the order key, bound for each header in nextRow before the
      // query runs.
      text.append( "INDEX ANYO=?,SERIE=?,NUMERO=?");
      this.lineQuery = newQuery( text.toString());
    }
  }


  /**
   * Also builds the output row type: header columns, REPRESENTANTE and COMISION for sales only,
   * the delivery address, then line columns with P.REFERENCIA for purchases only.
   */
  private void configure( String orderType )
    throws SQLException
  {
    this.orderType = orderType;

    if( orderType.equals( "COMPEDIDOS"))
    {
      this.lineTable = "COMPEDLIN";
      this.partyColumn = "PROVEEDOR";
      this.partyTable = "PROVEEDORES";
    }
    else if( orderType.equals( "VENPEDIDOS"))
    {
      this.lineTable = "VENPEDLIN";
      this.partyColumn = "CLIENTE";
      this.partyTable = "CLIENTES";
    }
    else
      throw new SQLException();


    SQLRowType type = new SQLRowType();
    type.add( "ANYO", Types.INTEGER);
    type.add( "SERIE", Types.CHAR);
    type.add( "NUMERO", Types.INTEGER);
    type.add( "FPEDIDO", Types.DATE);
    type.add( this.partyColumn, Types.INTEGER);
    type.add( "S.NOMBRE", Types.CHAR);
    type.add( "REFERENCIA", Types.CHAR);
    type.add( "TOTPEDIDO", Types.DECIMAL);
    type.add( "PENDIENTE", Types.DECIMAL);
    type.add( "FORMAPAGO", Types.CHAR);
    type.add( "DTOCOM", Types.DECIMAL);
    type.add( "DTOESP", Types.DECIMAL);
    type.add( "DTOPPAG", Types.DECIMAL);
    type.add( "FSERVICIO", Types.DATE);
    type.add( "TPORTES", Types.CHAR);

    if( orderType.equals( "VENPEDIDOS"))
    {
      type.add( "REPRESENTANTE", Types.CHAR);
      type.add( "COMISION", Types.DECIMAL);
    }

    type.add( "ENOMBREF", Types.CHAR);
    type.add( "ENOMBREC", Types.CHAR);
    type.add( "EDOMICILIO", Types.CHAR);
    type.add( "EDOMICILIO2", Types.CHAR);
    type.add( "ECPOSTAL", Types.CHAR);
    type.add( "EPOBLACION", Types.CHAR);
    type.add( "EPROVINCIA", Types.CHAR);
    type.add( "EPAIS", Types.CHAR);
    type.add( "ARTICULO", Types.CHAR);
    type.add( "A.NOMBRE", Types.CHAR);

    if( orderType.equals( "COMPEDIDOS"))
      type.add( "P.REFERENCIA", Types.CHAR);

    type.add( "PRECIO", Types.DECIMAL);
    type.add( "DESCUENTO", Types.DECIMAL);
    type.add( "UNIDADES", Types.DECIMAL);
    type.add( "IMPORTE", Types.DECIMAL);
    type.add( "PDTUNI", Types.DECIMAL);
    type.add( "PDTIMP", Types.DECIMAL);
    type.add( "OBSERV", Types.CHAR);

    this.outputRow = newRowOf( type);
  }


  /**
   * Reads the article scale column that matches the line table, which must be the one run added to
   * the line query's select list.
   */
  private int getScale()
  {
    if( "COMPEDLIN".equals( this.lineTable))
    {
      return this.lineQuery.getInt( "A.ESCALAC");
    }

    if( "VENPEDLIN".equals( this.lineTable))
    {
      return this.lineQuery.getInt( "A.ESCALAV");
    }

    throw new AssertionError();
  }


  /**
   * Joins public and internal notes. Example: "A" and "B" give "A\nObservaciones internas:\nB";
   * with no public notes the result starts with the heading, and without internal notes, or when
   * they are not requested, the public notes come back alone, possibly null.
   */
  private String buildObservations( SQLQuery q )
  {
    String publicNotes = q.getString( "OBSERV");
    String internalNotes = this.withInternalNotes ? q.getString( "OBSINT") : null;

    if( internalNotes == null)
    {
      return publicNotes;
    }

    StringBuilder buf = new StringBuilder();

    if( publicNotes != null)
    {
      buf.append( publicNotes);
      buf.append( "\n");
    }

    buf.append( "Observaciones internas:\n");
    buf.append( internalNotes);

    return buf.toString();
  }


  @Override
  public SQLRow nextRow()
  {
    // Clears values from the previous row so fields not set below come out null.
    this.outputRow.setNulls();

    // Lines of the current order are drained before the next header is read; lineQuery is null
    // when no line options were set.
    if( this.lineQuery != null && this.lineQuery.hasNext())
    {
      String itemId = this.lineQuery.getString( "ARTICULO");
      this.outputRow.set( "ARTICULO", itemId);

      // A line without an article shows its own NOMBRE in place of the article name.
      if( itemId == null)
        this.outputRow.set( "A.NOMBRE", this.lineQuery, "NOMBRE");
      else
        this.outputRow.set( "A.NOMBRE", this.lineQuery);

      if( "COMPEDLIN".equals( this.lineTable))
        this.outputRow.set( "P.REFERENCIA", this.lineQuery);

      BigDecimal quantity = this.lineQuery.getBigDecimal( "UNIDADES");
      BigDecimal delivered = this.lineQuery.getBigDecimal( "UNISERVIDO");
      BigDecimal cancelled = this.lineQuery.getBigDecimal( "UNIANULADO");
      BigDecimal baseUnitPrice = this.lineQuery.getBigDecimal( "PRECIO");
      BigDecimal discount = this.lineQuery.getBigDecimal( "DESCUENTO");

      // The price is converted with the current order's exchange rate at the article's scale, and
      // both the line amount and the pending amount use that converted price.
      BigDecimal unitPrice = ArticlePricing.scalePrice( baseUnitPrice, this.exchangeRate, getScale());
      BigDecimal impt = ArticlePricing.applyDiscountTotal( quantity, unitPrice, discount);

      // Example: 10 units with 4 delivered and 2 cancelled leave 4 pending; a result of zero or
      // less blanks both pending columns.
      BigDecimal pendingQuantity = quantity.subtract( delivered.add( cancelled));
      BigDecimal pendingAmount = null;

      if( pendingQuantity.signum() > 0)
        pendingAmount = ArticlePricing.applyDiscountTotal( pendingQuantity, unitPrice, discount);
      else
        pendingQuantity = null;

      this.outputRow.set( "PRECIO", unitPrice);
      this.outputRow.set( "DESCUENTO", discount);
      this.outputRow.set( "IMPORTE", impt);
      this.outputRow.set( "UNIDADES", quantity);
      this.outputRow.set( "PDTUNI", pendingQuantity);
      this.outputRow.set( "PDTIMP", pendingAmount);
      this.outputRow.set( "OBSERV", buildObservations( this.lineQuery));
      this.lineQuery.next();

      return this.outputRow;
    }

    if( this.headerQuery.hasNext())
    {
      // Obtenemos el tipo de cambio.
      this.exchangeRate = this.headerQuery.getBigDecimal( "CAMBIO");
      BigDecimal orderBaseSum = this.headerQuery.getBigDecimal( "TOTPEDIDO");
      BigDecimal pendingBaseSum = this.headerQuery.getBigDecimal( "TOTPENDIENTE");
      // Totals are converted at the order's rate and rounded half up to cents; 120.50 at 1.1 gives
      // 132.55.
      BigDecimal orderSum = orderBaseSum.multiply( this.exchangeRate).setScale( 2, RoundingMode.HALF_UP);
      BigDecimal pendingSum = pendingBaseSum.multiply( this.exchangeRate).setScale( 2, RoundingMode.HALF_UP);

      // A fully served order shows a blank pending total instead of zero.
      if( pendingSum.signum() == 0)
        pendingSum = null;

      this.outputRow.set( "ANYO", this.headerQuery);
      this.outputRow.set( "SERIE", this.headerQuery);
      this.outputRow.set( "NUMERO", this.headerQuery);
      this.outputRow.set( "FPEDIDO", this.headerQuery);
      this.outputRow.set( "FSERVICIO", this.headerQuery);
      this.outputRow.set( this.partyColumn, this.headerQuery);
      this.outputRow.set( "S.NOMBRE", this.headerQuery, "SX.NOMBREF");
      this.outputRow.set( "REFERENCIA", this.headerQuery);
      this.outputRow.set( "TOTPEDIDO", orderSum);
      this.outputRow.set( "PENDIENTE", pendingSum);

      if( this.withDetails)
      {
        this.outputRow.set( "FORMAPAGO", this.headerQuery, "FORMASPAGO.NOMBRE");
        this.outputRow.set( "DTOCOM", this.headerQuery);
        this.outputRow.set( "DTOESP", this.headerQuery);
        this.outputRow.set( "DTOPPAG", this.headerQuery);
        this.outputRow.set( "TPORTES", this.headerQuery, "TPORTES.NOMBRE");
        this.outputRow.set( "OBSERV", buildObservations( this.headerQuery));

        if( this.orderType.equals( "VENPEDIDOS"))
        {
          this.outputRow.set( "REPRESENTANTE", this.headerQuery, "RX.NOMBREF");
          this.outputRow.set( "COMISION", this.headerQuery);
        }

        this.outputRow.set( "ENOMBREF", this.headerQuery);
        this.outputRow.set( "ENOMBREC", this.headerQuery);
        this.outputRow.set( "EDOMICILIO", this.headerQuery);
        this.outputRow.set( "EDOMICILIO2", this.headerQuery);
        this.outputRow.set( "ECPOSTAL", this.headerQuery);
        this.outputRow.set( "EPOBLACION", this.headerQuery);
        this.outputRow.set( "EPROVINCIA", this.headerQuery);
        this.outputRow.set( "EPAIS", this.headerQuery);
      }

      // The line query is bound with this header's key before headerQuery advances, so the next
      // calls return this order's lines.
      if( this.lineQuery != null)
      {
        int par = 1;
        this.lineQuery.set( par++, this.headerQuery.get( "ANYO"));
        this.lineQuery.set( par++, this.headerQuery.get( "SERIE"));
        this.lineQuery.set( par++, this.headerQuery.get( "NUMERO"));
        this.lineQuery.run();
      }

      this.headerQuery.next();

      return this.outputRow;
    }

    return null;
  }


  @Override
  public void close()
    throws SQLException
  {
    // Both queries are nulled so that nextRow and a later run find no stale cursor.
    closeResource( this.headerQuery);
    this.headerQuery = null;

    closeResource( this.lineQuery);
    this.lineQuery = null;
  }

}
