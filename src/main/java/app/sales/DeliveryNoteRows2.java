/*
 * Produces a delivery-note report as a stream of rows, built from a header query over sales
 * delivery notes and an optional line query over their lines. run reads the filter list,
 * optionally collects a client and every client invoiced through it, builds and runs the header
 * query, and prepares the line query. nextRow then emits one header row followed by that note's
 * line rows, and re-runs the header query for each further client of the tree. The header state
 * (exchange rate, queries, client iterator) is shared between calls, so run must precede nextRow,
 * and close releases both queries.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.IntSparseSet;
import lib.util.XArray;
import lib.util.XDate;

public class DeliveryNoteRows2 extends TypedConnection
{
  /**
   * Shared column layout of every emitted row; header and line rows use the same type, with the
   * fields of the other kind left null.
   */
  private static final SQLRowType rowType = new SQLRowType();

  static
  {
    rowType.add ("ANYO"         , java.sql.Types.INTEGER);
    rowType.add ("SERIE"        , java.sql.Types.CHAR);
    rowType.add ("NUMERO"       , java.sql.Types.INTEGER);
    rowType.add ("FECHA"        , java.sql.Types.DATE);
    rowType.add ("CLIENTE"      , java.sql.Types.INTEGER);
    rowType.add ("C.NOMBRE"     , java.sql.Types.CHAR);
    rowType.add ("C.RACTUAL"    , java.sql.Types.DECIMAL);
    rowType.add ("C.RLIMITE"    , java.sql.Types.DECIMAL);
    rowType.add ("C.RDISP"      , java.sql.Types.DECIMAL);
    rowType.add ("REFERENCIA"   , java.sql.Types.CHAR);
    rowType.add ("SITUACION"    , java.sql.Types.CHAR);
    rowType.add ("TOTALBARAN"   , java.sql.Types.DECIMAL);
    rowType.add ("PROYECTO"     , java.sql.Types.CHAR);
    rowType.add ("REPRESENTANTE", java.sql.Types.CHAR);
    rowType.add ("COMISION"     , java.sql.Types.DECIMAL);
    rowType.add ("RUTA"         , java.sql.Types.CHAR);
    rowType.add ("FORMAPAGO"    , java.sql.Types.CHAR);
    rowType.add ("DTOCOM"       , java.sql.Types.DECIMAL);
    rowType.add ("DTOESP"       , java.sql.Types.DECIMAL);
    rowType.add ("DTOPPAG"      , java.sql.Types.DECIMAL);
    rowType.add ("ATRANSPORTE"  , java.sql.Types.CHAR);
    rowType.add ("TPORTES"      , java.sql.Types.CHAR);
    rowType.add ("PORTES"       , java.sql.Types.DECIMAL);
    rowType.add ("EMBALAJES"    , java.sql.Types.DECIMAL);
    rowType.add ("BULTOS"       , java.sql.Types.INTEGER);
    rowType.add ("PESO"         , java.sql.Types.DECIMAL);
    rowType.add ("VOLUMEN"      , java.sql.Types.CHAR);
    rowType.add ("FAMILIA"      , java.sql.Types.CHAR);
    rowType.add ("F.NOMBRE"     , java.sql.Types.CHAR);
    rowType.add ("ARTICULO"     , java.sql.Types.CHAR);
    rowType.add ("A.NOMBRE"     , java.sql.Types.CHAR);
    rowType.add ("ARTSERIE"     , java.sql.Types.CHAR);
    rowType.add ("CAJAS"        , java.sql.Types.INTEGER);
    rowType.add ("UNIDADES"     , java.sql.Types.DECIMAL);
    rowType.add ("PRECIO"       , java.sql.Types.DECIMAL);
    rowType.add ("DESCUENTO"    , java.sql.Types.DECIMAL);
    rowType.add ("IMPORTE"      , java.sql.Types.DECIMAL);
    rowType.add ("TIPOLIN"      , java.sql.Types.CHAR);
    rowType.add ("OBSERV"       , java.sql.Types.CHAR);
  }

  /**
   * A single row object reused by every nextRow call, so a returned row is only valid until the
   * next call.
   */
  private final SQLRow
    outputRow = newRowOf (rowType);
  /**
   * Position of the CLIENTE=? placeholder in the header query, recorded so nextRow can rebind it
   * for the next client of the tree.
   */
  private int
    clientParamIndex;
  private java.util.Iterator
    clientIterator;
  private SQLQuery
    headerQuery,
    lineQuery;
  private boolean
    withDetails;
  /**
   * Exchange rate of the current header, kept so the lines emitted after it are scaled with the
   * same rate.
   */
  private BigDecimal
    exchangeRate;
  /**
   * Cached default sales level read once from PARGEST; close does not reset it, so it lasts for
   * the object's lifetime.
   */
  private Integer
    salesLevel;

  @Override
  public void run (XArray par)
    throws java.sql.SQLException
  {
    // Parameters are positional and must arrive in exactly this order; too few makes next throw,
    // and any extra one is rejected below.
    Iterator i = par.iterator();
    String serie = (String)i.next();
    XDate dateFr = XDate.get(i.next()), dateTo = XDate.get(i.next());
    Integer clientFilt = (Integer)i.next();
    Integer repFilt = (Integer)i.next();
    Integer routeFilt = (Integer)i.next();
    Integer paymentFilt = (Integer)i.next();
    Integer projectFilt = (Integer)i.next();
    Boolean invoicedFilt = (Boolean)i.next();
    Boolean signFilt = (Boolean)i.next();
    boolean unsigned = (Boolean)i.next();
    Boolean notInvoiceFilt = (Boolean)i.next();
    boolean withLines = (Boolean)i.next();
      withDetails = (Boolean)i.next();
    Boolean includeTreeFilt = (Boolean)i.next();
    XArray types = (XArray)i.next();

    if (i.hasNext()) throw new SQLException();
      // Releases the queries of any previous run before new ones replace them.
      close();

    if (clientFilt != null)
      loadClientTree (clientFilt);

    StringBuilder sql = new StringBuilder();
    sql.append ("SELECT ANYO,SERIE,NUMERO,FECHA,CLIENTE,CX.NOMBREF,");
    sql.append ("C.RLIMITE,C.PAGOSPDT,C.PDTSERV,C.PDTFACT,");
    sql.append ("REFERENCIA,FACANYO,NOFACTURAR,CAMBIO,TOTALBARAN");
    if (withDetails) {
      sql.append (",PROYECTO,PY.NOMBRE");
      sql.append (",RX.NOMBREF,COMISION,FORMAPAGO,FP.NOMBRE");
      sql.append (",DTOCOM,DTOESP,DTOPPAG,AX.NOMBREF,TPORTES.NOMBRE");
      sql.append (",PORTES,EMBALAJES,BULTOS,PESO,VOLUMEN");
      sql.append (",CLIRUTAS.NOMBRE,OBSERV");
    }
    sql.append (" FROM VENALBARANES,CLIENTES C,CONTACTOS CX");
    if (withDetails) {
      sql.append (",PROYECTOS PY,");
      sql.append ("REPRESENTANTES R,CONTACTOS RX,FORMASPAGO FP,");
      sql.append ("ACREEDORES A,CONTACTOS AX,TPORTES,CLIRUTAS");
    }
    // The type check is a table expression with two placeholders in the FROM clause, so its values
    // must be bound before the SERIE placeholder.
    if (types != null) {
      sql.append (",TIPOS_COMPROBAR");
      sql.append (" ('CLITIPOS','CLIENTE',CLIENTE,?,?)");
    }
    sql.append (" WHERE CLIENTE=C.CODIGO");
    sql.append (" AND C.TIPO=CX.TIPO AND C.CODIGO=CX.CODIGO");
    if (withDetails) {
      sql.append (" AND PROYECTO=PY.CODIGO");
      sql.append (" AND REPRESENTANTE=R.CODIGO");
      sql.append (" AND R.TIPO=RX.TIPO AND R.CODIGO=RX.CODIGO");
      sql.append (" AND FORMAPAGO=FP.CODIGO");
      sql.append (" AND ATRANSPORTE=A.CODIGO");
      sql.append (" AND A.TIPO=AX.TIPO AND A.CODIGO=AX.CODIGO");
      sql.append (" AND TPORTES=TPORTES.CODIGO");
      sql.append (" AND RUTA=CLIRUTAS.CODIGO");
    }
    if (types != null) sql.append (" AND TIPOS_COMPROBAR");

    // Only the series is bound as a parameter; the dates and numeric codes are written into the
    // SQL text.
    if (serie != null)
      sql.append (" AND SERIE=?");
    if (dateFr != null)
      sql.append (" AND FECHA>='" + dateFr + "'");
    if (dateTo != null)
      sql.append (" AND FECHA<='" + dateTo + "'");
    if (repFilt != null)
      sql.append (" AND REPRESENTANTE=" + repFilt);
    if (routeFilt != null)
      sql.append (" AND RUTA=" + routeFilt);
    if (paymentFilt != null)
      sql.append (" AND FORMAPAGO=" + paymentFilt);
    if (projectFilt != null)
      sql.append (" AND PROYECTO=" + projectFilt);
    if (notInvoiceFilt != null) {
      sql.append (" AND ");
      if (notInvoiceFilt) sql.append ("NOT ");
      sql.append ("NOFACTURAR");
    }
    // A false flag keeps notes with an invoice year; a true flag keeps notes without one, except
    // in unsigned mode, where that condition is moved into the INDEX clause of the ordering below.
    if (invoicedFilt != null) {
      if (!invoicedFilt)
        sql.append (" AND FACANYO<>NULL");
      else if (!unsigned)
        sql.append (" AND FACANYO=NULL");
    }
    if (signFilt != null)
      sql.append (" AND FIRMA" + (signFilt ? "<>" : "=") + "NULL");

    sql.append (" ORDER BY ");
    // With both unsigned and the invoiced flag set, the ordering starts with FACANYO and already
    // has an INDEX clause, so a client condition is joined with a comma; otherwise a client
    // condition opens a new INDEX clause.
    if (unsigned && invoicedFilt != null && invoicedFilt) {
      sql.append ("FACANYO,CLIENTE,ANYO,SERIE,NUMERO INDEX FACANYO=NULL");
      if (clientFilt != null)
        sql.append (',');
    } else {
      if (unsigned) sql.append ("CLIENTE,ANYO,SERIE,NUMERO");
      else sql.append ("CLIENTE,FECHA");
      if (clientFilt != null)
        sql.append (" INDEX ");
    }
    // This placeholder is always the last one in the text, which is why its index is whatever j
    // has reached.
    if (clientFilt != null) sql.append ("CLIENTE=?");
    headerQuery = newQuery (sql.toString());
    int j = 1;
    if (types != null) {
      headerQuery.set (j++, includeTreeFilt);
      headerQuery.set (j++, types);
    }
    if (serie != null)
      headerQuery.set (j++, serie);
    // Only the first client of the tree is bound here; nextRow binds the rest one at a time when
    // the current result runs out.
    if (clientIterator != null && clientIterator.hasNext()) {
      headerQuery.set (clientParamIndex = j, clientIterator.next());
    }
    headerQuery.run();

    // The line query is prepared but not run; nextRow binds year, series and number from each
    // header before running it.
    if (withLines) {
      sql.setLength (0);
      sql.append ("SELECT ARTICULO,A.NOMBRE,");
      sql.append ("A.FAMILIA,F.NOMBRE,A.UNICAJA,A.ESCALAV,");
      sql.append ("NOMBRE,OBSERV,ARTSERIE,UNIDADES,CAJAS,");
      sql.append ("PRECIO,DESCUENTO,TIPOLIN ");
      sql.append ("FROM VENALBLIN,ARTICULOS A,FAMILIAS F ");
      sql.append ("WHERE ARTICULO=A.CODIGO AND A.FAMILIA=F.CODIGO ");
      sql.append ("ORDER BY ANYO,SERIE,NUMERO,LINEA ");
      sql.append ("INDEX ANYO=?,SERIE=?,NUMERO=?");
      lineQuery = newQuery (sql.toString());
    }
  }

  // Collects the given client and every client invoiced through it (CFACTURAR), recursively.
  private void loadClientTree (Integer clientFilt)
    throws SQLException
  {
    // One prepared statement is shared by the whole recursive walk instead of being prepared per
    // client.
    try (
      PreparedStatement ps = prepareStatement2 (
        "SELECT CODIGO FROM CLIENTES ORDER BY CFACTURAR INDEX CFACTURAR=?")
    ) {
      IntSparseSet set = new IntSparseSet();
      collectChildClients (ps, set, clientFilt);
      // For example, if 11 and 12 are invoiced through 10 and 13 through 12, a filter of 10 yields
      // the clients 10, 11, 12 and 13.
      clientIterator = set.iterator();
    }
  }

  /**
   * Depth-first walk: children are copied into a list before recursing because the same prepared
   * statement is re-executed by each recursive call, which would replace the open result set. A
   * code already in the set is not walked again, so a cycle in CFACTURAR ends the walk.
   */
  private void collectChildClients
    (PreparedStatement ps,IntSparseSet set,Integer clientFilt)
    throws SQLException
  {
    // add reports whether the code was new, so a repeated code stops the walk here.
    if (!set.add (clientFilt.intValue()))
      return;
    ArrayList<Integer> children = new ArrayList<>();
    ps.setObject (1, clientFilt);
    ResultSet children_rs = ps.executeQuery();
    while (children_rs.next())
      children.add ((Integer)children_rs.getObject(1));
    for (Integer i : children)
      collectChildClients (ps, set, i);
  }

  /**
   * Returns the article's own ESCALAV when the current line's article has one; otherwise it falls
   * back to the management parameter row with CODIGO 1, queried only on first need and then
   * cached.
   */
  private int getSalesLevel()
    throws SQLException
  {
    Integer local = lineQuery.getInteger ("A.ESCALAV");
    if (local != null)
      return local;
    if (salesLevel == null)
      try (
        Statement st2 = createStatement2();
      ) {
        ResultSet rs = st2.executeQuery
          ("SELECT ESCALAV FROM PARGEST WHERE CODIGO=1");
        rs.next();
        salesLevel = (Integer)rs.getObject ("ESCALAV");
      }
    return salesLevel;
  }

  @Override
  public SQLRow nextRow()
    throws java.sql.SQLException
  {
    // Clearing first keeps fields from the previous row out of this one, so a line row carries no
    // header fields and a header row carries no line fields.
    outputRow.setNulls();
lt:
    while (true)
    {
      // Pending lines take priority, so after a header row its lines are emitted before the header
      // query moves on.
      if (lineQuery != null && lineQuery.hasNext()) {
        outputRow.set ("FAMILIA", lineQuery, "A.FAMILIA");
        outputRow.set ("F.NOMBRE", lineQuery);
        String item = lineQuery.getString ("ARTICULO");
        outputRow.set ("ARTICULO", item);
        // A line without an article takes its description from the line's own NOMBRE column
        // instead of the article name.
        if (item == null)
          outputRow.set ("A.NOMBRE", lineQuery, "NOMBRE");
        else
          outputRow.set ("A.NOMBRE", lineQuery);

        BigDecimal units = lineQuery.getBigDecimal ("UNIDADES");
        BigDecimal upb   = lineQuery.getBigDecimal ("A.UNICAJA");
        Integer boxes    = (Integer)lineQuery.get ("CAJAS");
        BigDecimal price = lineQuery.getBigDecimal ("PRECIO");
        BigDecimal disc  = lineQuery.getBigDecimal ("DESCUENTO");
        // The unit price is converted with the current header's exchange rate at the sales level
        // precision, and the amount is computed from the converted price.
        price = ArticlePricing.scalePrice (price, exchangeRate, getSalesLevel());
        BigDecimal amount =
          ArticlePricing.applyDiscountTotal (units, price, disc);

        String type = lineQuery.getString ("TIPOLIN");
        // Line type N is reported as no type.
        if ("N".equals (type)) type = null;

        outputRow.set ("ARTSERIE", lineQuery);
        // The box count is derived from units, units per box and the stored box count.
        outputRow.set ("CAJAS", StockLookup.boxCount (units, upb, boxes));
        outputRow.set ("UNIDADES", units);
        outputRow.set ("PRECIO", price);
        outputRow.set ("DESCUENTO", disc);
        outputRow.set ("IMPORTE", amount);
        outputRow.set ("TIPOLIN", type);
        outputRow.set ("OBSERV", lineQuery);
        lineQuery.next();
      }
      else if (headerQuery.hasNext())
      {
        // The rate is stored in the field before the lines are run, because the line rows emitted
        // next read it.
        exchangeRate = headerQuery.getBigDecimal ("CAMBIO");
        BigDecimal finalTotal = headerQuery.getBigDecimal ("TOTALBARAN");
        // Unlike line prices, the note total is always scaled to 2 decimals.
        finalTotal = ArticlePricing.scalePrice (finalTotal, exchangeRate, 2);

        outputRow.set ("ANYO", headerQuery);
        outputRow.set ("SERIE", headerQuery);
        outputRow.set ("NUMERO", headerQuery);
        outputRow.set ("FECHA", headerQuery);
        outputRow.set ("CLIENTE", headerQuery);
        outputRow.set ("C.NOMBRE", headerQuery, "CX.NOMBREF");
        fillCreditFields();
        outputRow.set ("REFERENCIA", headerQuery);
        outputRow.set ("TOTALBARAN", finalTotal);
        // NOFACTURAR takes precedence, so a non-invoiceable note is labelled as such even when it
        // has an invoice year.
        if (headerQuery.getBoolean ("NOFACTURAR"))
          outputRow.set ("SITUACION", "No Facturable");
        else if (headerQuery.get ("FACANYO") == null)
          outputRow.set ("SITUACION", "Pendiente");
        else
          outputRow.set ("SITUACION", "Facturado");

        if (withDetails) {
          Integer projectId = headerQuery.getInteger ("PROYECTO");
          // Shown as code and name, for example 7: Warehouse; left null when the note has no
          // project.
          if (projectId != null)
            outputRow.set ("PROYECTO",
              projectId + ": " + headerQuery.get ("PY.NOMBRE"));
          outputRow.set ("REPRESENTANTE", headerQuery, "RX.NOMBREF");
          outputRow.set ("COMISION", headerQuery);
          outputRow.set ("FORMAPAGO", headerQuery.get ("FORMAPAGO")+ ": " +
                                      headerQuery.get ("FP.NOMBRE"));
          outputRow.set ("DTOCOM", headerQuery);
          outputRow.set ("DTOESP", headerQuery);
          outputRow.set ("DTOPPAG", headerQuery);
          outputRow.set("ATRANSPORTE",headerQuery,"AX.NOMBREF");
          outputRow.set("TPORTES",headerQuery,"TPORTES.NOMBRE");
          outputRow.set ("PORTES", headerQuery);
          outputRow.set ("EMBALAJES", headerQuery);
          outputRow.set ("BULTOS", headerQuery);
          outputRow.set ("PESO", headerQuery);
          outputRow.set ("VOLUMEN", headerQuery);
          outputRow.set ("RUTA", headerQuery, "CLIRUTAS.NOMBRE");
          outputRow.set ("OBSERV", headerQuery);
        }

        // Binds year, series and number of this note, so the next calls emit its lines in LINEA
        // order.
        if (lineQuery != null) {
          int i = 1;
          lineQuery.set (i++, headerQuery.get ("ANYO"));
          lineQuery.set (i++, headerQuery.get ("SERIE"));
          lineQuery.set (i++, headerQuery.get ("NUMERO"));
          lineQuery.run();
        }

        // Advanced after the lines are set up, because the key values above are read from the
        // current header row.
        headerQuery.next();
      } else {
        // Move on to the next client of the invoicing tree
        if (clientIterator != null && clientIterator.hasNext()) {
          // The header query is re-run for the next client, and the loop continues so the caller
          // gets that client's first note without seeing an empty row.
          headerQuery.set (clientParamIndex, clientIterator.next());
          headerQuery.run();
          continue lt;
        }
        // Null marks the end of the report once headers, lines and clients are all exhausted.
        return null;
      }

      return outputRow;
    }
  }

  /**
   * Current risk is the sum of payments pending receipt, services pending collection and sales
   * pending collection; the available amount is the limit minus that sum, and stays null when the
   * client has no limit. For example, a limit of 5000 with 1200, 300 and 500 pending gives a risk
   * of 2000 and 3000 available.
   */
  private void fillCreditFields()
  {
    BigDecimal creditLim = headerQuery.getBigDecimal ("C.RLIMITE");
    BigDecimal paymentsPendingReceipt = headerQuery.getBigDecimal ("C.PAGOSPDT");
    BigDecimal servicesPendingCollection = headerQuery.getBigDecimal ("C.PDTSERV");
    BigDecimal salesPendingCollection = headerQuery.getBigDecimal ("C.PDTFACT");
    BigDecimal crActual = paymentsPendingReceipt.add
      (servicesPendingCollection).add (salesPendingCollection);
    BigDecimal crDisp = null;
    if (creditLim != null)
      crDisp = creditLim.subtract (crActual);
    outputRow.set ("C.RACTUAL", crActual);
    outputRow.set ("C.RLIMITE", creditLim);
    outputRow.set ("C.RDISP", crDisp);
  }

  @Override
  public void close()
    throws java.sql.SQLException
  {
    // Dropping the iterator stops nextRow from re-running the header query for further clients.
    clientIterator = null;
    closeResource (headerQuery);
      // Nulling the fields lets a second close, such as the one run makes, skip queries already
      // released, and makes nextRow skip the line branch.
      headerQuery = null;
    closeResource (lineQuery);
      lineQuery = null;
  }
}
