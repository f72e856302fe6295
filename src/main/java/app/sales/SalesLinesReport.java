/*
 * Builds a per-article sales report, optionally split by client, in two passes over a temporary
 * table #VENTAS. The first pass creates the table and prepared insert and update statements. It
 * then walks invoiced delivery notes, invoiced jobs and tickets of the chosen year and the year
 * before. For each header it reruns a line query bound to that header's keys and adds every line
 * into a month column. The second pass joins #VENTAS with article and contact data and serves one
 * output row per nextRow call. Both passes share byClient and the query fields, which close
 * releases at the start of each run.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.RowSource;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class SalesLinesReport extends RowSource {
  /**
   * Each header query yields one document per row; the matching lines query is prepared once and
   * rerun for every header with that header's keys bound.
   */
  private SQLQuery albaranHeaders, albaranLines;
  private SQLQuery trabajoHeaders, trabajoLines;
  private SQLQuery ticketHeaders, ticketLines;
  private SQLQuery outputQuery;
  /**
   * Insert and update share one column-to-parameter numbering held in columnIndexes; any parameter
   * not being written for the current sale is kept at zero between calls.
   */
  private PreparedStatement insertStatement;
  private PreparedStatement updateStatement;
  /**
   * Created on first use in createTempTable and kept across runs; it supplies the year bounds for
   * tickets and the year extraction in monthOf.
   */
  private NumberSequencer dateHelper;
  /**
   * Set from the parameters of whichever pass runs; it decides whether CLIENTE is a key column, a
   * bound parameter and an output column.
   */
  private boolean byClient;
  /**
   * Scratch calendar reused by every monthOf call.
   */
  private GregorianCalendar monthCalendar=new GregorianCalendar();
  /**
   * Maps column names such as UNI3 or ARTICULO to 1-based parameter positions; filled by
   * prepareInsert and read for both statements. With byClient, UNI0..IMP13 take 1..28, CLIENTE
   * takes 29 and ARTICULO 30; otherwise ARTICULO is 29.
   */
  private HashMap columnIndexes=new HashMap();
  /**
   * A single row instance is refilled and returned by each nextRow call, so a caller must copy it
   * before asking for the next row.
   */
  private final SQLRow outputRow=new SQLRow(rowType);

  // First pass (XArray)[ Integer anyo, Integer cliente, String articulo, String familia, Boolean agruparPorCliente,
  //	Boolean precioBruto, Boolean comprobarTiposCliente, XArray tiposClientes, Boolean comprobarTiposArticulo, XArray tiposArticulos ]
  // Second pass (XArray)[ Boolean agruparPorCliente ]

  @Override public SQLRowType getRowType (XArray params) {
    // The first pass passes ten values and so exposes no columns; the second pass passes one value
    // and gets the report row type.
    XArray queryParams=(XArray)params.get(0);
    return queryParams.size()>1 ? EMPTY_ROW_TYPE : rowType;
  }

  @Override public void run(XArray params) throws SQLException {
    assert params.size()==1;
    XArray queryParams=(XArray)params.get(0);
    // Releases any queries and statements left from a previous pass before new ones are built.
    close();
    if (isFirstPass())
      fillSalesTable(queryParams);
    else
      queryOutputRows(queryParams);
  }

  private void fillSalesTable (XArray params) throws SQLException {
    Iterator it=params.iterator();
    Integer anyo=(Integer)it.next();
    Integer cliente=(Integer)it.next();
    String articulo=(String)it.next();
    String familia=(String)it.next();
    // byClient must be set before createTempTable and prepareInsert, since both shape their SQL on
    // it.
    byClient=(Boolean)it.next();
    boolean precioBruto=(Boolean)it.next();
    Boolean comprobarTiposCliente=(Boolean)it.next();
    XArray tiposClientes=(XArray)it.next();
    Boolean comprobarTiposArticulo=(Boolean)it.next();
    XArray tiposArticulos=(XArray)it.next();
    assert !it.hasNext();
    // Order matters: createTempTable also creates dateHelper, which queryTickets and monthOf need,
    // and prepareInsert fills columnIndexes before any update runs.
    createTempTable();
    prepareInsert();
    prepareUpdate();
    // Only prepares the lines query; it runs once per header inside addAlbaranLines. The returned
    // position, 1 or 3, is where the header keys get bound.
    int articuloParamIndex=queryAlbaranLines(articulo,familia,comprobarTiposArticulo,tiposArticulos);
    int i=1;
    queryAlbaranes(anyo,cliente,comprobarTiposCliente,tiposClientes);
    // Same cursor pattern for each source: hasNext tests the current row, which is processed
    // before next advances; the counter only feeds showProgress.
    while (albaranHeaders.hasNext()) {
      showProgress("Albaranes",i++);
      addAlbaranLines(anyo,articuloParamIndex,precioBruto);
      albaranHeaders.next();
    }
    articuloParamIndex=queryTrabajoLines(articulo,familia,comprobarTiposArticulo,tiposArticulos);
    i=1;
    queryTrabajos(anyo,cliente,comprobarTiposCliente,tiposClientes);
    while (trabajoHeaders.hasNext()) {
      showProgress("Trabajos",i++);
      addTrabajoLines(anyo,articuloParamIndex,precioBruto);
      trabajoHeaders.next();
    }
    // Tickets take no precioBruto flag, because their lines are priced without header discounts.
    articuloParamIndex=queryTicketLines(articulo,familia,comprobarTiposArticulo,tiposArticulos);
    i=1;
    queryTickets(anyo,cliente,comprobarTiposCliente,tiposClientes);
    while (ticketHeaders.hasNext()) {
      showProgress("Tickets",i++);
      addTicketLines(anyo,articuloParamIndex);
      ticketHeaders.next();
    }
  }

  private void createTempTable () throws SQLException {
    // dateHelper is built only once and kept for later runs.
    if (dateHelper==null) {
      dateHelper=new NumberSequencer();
      dateHelper.copyFrom(this);
    }
    StringBuilder sql=new StringBuilder();
    sql.append("CREATE TABLE #VENTAS (");
    // The primary key makes each client-article pair, or each article, a single row, which the
    // update-then-insert in insertSale relies on.
    if (byClient)
      sql.append("CLIENTE  INTEGER  NOT NULL,");
    sql.append("ARTICULO CHAR(15) NOT NULL,");
    // Fourteen unit/amount pairs: 0 for the previous year, 1 to 12 for the months of the chosen
    // year, 13 for the chosen year's total.
    for (int i=0;i<=13;i++) {
      sql.append("UNI").append(i).append(" DECIMAL(2) NOT NULL,");
      sql.append("IMP").append(i).append(" DECIMAL(2) NOT NULL,");
    }
    if (byClient)
      sql.append("PRIMARY KEY (CLIENTE,ARTICULO))");
    else
      sql.append("PRIMARY KEY (ARTICULO))");

    try (Statement createTable=createStatement2()) {
      createTable.executeUpdate(sql.toString());
    }
  }

  private void prepareInsert () throws SQLException {
    /* INSERT INTO #VENTAS (UNI0,IMP0,...,UNI13,IMP13,CLIENTE,ARTICULO) VALUES (?,?,...,?,...) */
    int i=1;
    StringBuilder sql=new StringBuilder();
    sql.append("INSERT INTO #VENTAS (");
    // Positions are recorded in the order the column list is written. The update lists UNI/IMP
    // pairs, then CLIENTE, then ARTICULO in that same order, so one map serves both statements.
    for (int j=0;j<=13;j++) {
      sql.append("UNI").append(j).append(",IMP").append(j).append(",");
      columnIndexes.put("UNI"+j,i++);
      columnIndexes.put("IMP"+j,i++);
    }
    if (byClient) {
      sql.append("CLIENTE,");
      columnIndexes.put("CLIENTE",i++);
    }
    sql.append("ARTICULO");
    columnIndexes.put("ARTICULO",i++);
    // Placeholders: one, one more with byClient, then 28, matching the 30 or 29 listed columns.
    sql.append(") VALUES (?");
    if (byClient)
      sql.append(",?");
    for (int j=0;j<=13;j++)
      sql.append(",?,?");
    sql.append(")");
    assert insertStatement == null;
    insertStatement=prepareStatement2(sql.toString());
    // Zeroes positions 1 to 28 so that each execution only writes the values set for one month.
    clearParams(insertStatement);
  }

  private void prepareUpdate () throws SQLException {
    /* UPDATE #VENTAS SET UNI0=UNI0+?,IMP0=IMP0+?,...,UNI13=UNI13+?,IMP13=IMP13+? WHERE CLIENTE=? AND ARTICULO=? */
    StringBuilder sql=new StringBuilder();
    sql.append("UPDATE #VENTAS SET ");
    for (int i=0;i<=13;i++) {
      sql.append("UNI").append(i).append("=UNI").append(i).append("+?,");
      sql.append("IMP").append(i).append("=IMP").append(i).append("+?,");
    }
    // Drops the trailing comma of the last SET item.
    sql.deleteCharAt(sql.length()-1);
    if (byClient)
      sql.append(" WHERE CLIENTE=? AND ARTICULO=?");
    else
      sql.append(" WHERE ARTICULO=?");
    assert updateStatement==null;
    updateStatement=prepareStatement2(sql.toString());
    clearParams(updateStatement);
  }

  private void clearParams (PreparedStatement statement) throws SQLException {
    // Positions 1 to 28 are the UNI/IMP pairs in both statements; the key parameters after them
    // are set per call.
    for (int j=1;j<=28;j++)
      statement.setObject(j,Numbers.ZERO);
  }

  private void queryAlbaranes (int anyo, Integer cliente, Boolean comprobarTipos, XArray tipos) {
    /* Invoiced delivery notes of anyo-1 and anyo, of all clients (optionally filtered by client types)
       or of a single client */
    StringBuilder sql=new StringBuilder();
    sql.append("SELECT ANYO,SERIE,NUMERO,CLIENTE,");
    sql.append("F.FECHA,DTOCOM,DTOESP,DTOPPAG,CAMBIO ");
    sql.append("FROM VENALBARANES,VENFACTURAS F");
    // The client-type check is a table function joined only when all clients are read; a single
    // client needs no type check.
    if (tipos!=null && cliente==null)
      sql.append(",TIPOS_COMPROBAR ('CLITIPOS','CLIENTE',CLIENTE,?,?)");
    sql.append(" WHERE FACANYO=F.ANYO AND FACSERIE=F.SERIE");
    sql.append(" AND FACNUMERO=F.NUMERO");
    if (cliente==null) {
      if (tipos!=null)
        sql.append(" AND TIPOS_COMPROBAR");
      sql.append(" ORDER BY FACANYO,CLIENTE,ANYO,SERIE,NUMERO");
      // INDEX is this SQL dialect's key-range clause. For all clients the scan is bounded on the
      // invoice year FACANYO by anyo-1 and anyo; a single client scans its own index and the years
      // are filtered in WHERE.
      sql.append(" INDEX FACANYO>"+(anyo-1));
      sql.append(",FACANYO<"+anyo);
    } else {
      sql.append(" AND FACANYO>="+(anyo-1));
      sql.append(" AND FACANYO<="+anyo);
      sql.append(" ORDER BY CLIENTE,ANYO,SERIE,NUMERO");
      sql.append(" INDEX CLIENTE="+cliente);
    }
    assert albaranHeaders==null;
    albaranHeaders=newQuery(sql.toString());
    // Parameters 1 and 2 exist only in the SQL built with the type function.
    if (tipos!=null && cliente==null) {
      albaranHeaders.set(1,comprobarTipos);
      albaranHeaders.set(2,tipos);
    }
    albaranHeaders.run();
  }

  private int queryAlbaranLines (String articulo, String familia, Boolean comprobarTipos, XArray tipos) {
    /* SELECT ARTICULO,UNIDADES,PRECIO,DESCUENTO
       FROM VENALBLIN,ARTICULOS A,TIPOS_COMPROBAR ('ARTTIPOS','ARTICULO',ARTICULO,?,?)
       WHERE ARTICULO=A.CODIGO AND A.FAMILIA=familia AND TIPOS_COMPROBAR
       ORDER BY ANYO,SERIE,NUMERO,ARTICULO,LINEA
       INDEX ANYO=?,SERIE=?,NUMERO=?,ARTICULO>'' | ARTICULO=articulo
       Returns the index of the first header parameter. */
    StringBuilder sql=new StringBuilder();
    sql.append("SELECT ARTICULO,UNIDADES,PRECIO,DESCUENTO ");
    sql.append("FROM VENALBLIN");
    if (familia!=null)
      sql.append(",ARTICULOS A");
    // As with headers, article types are checked only when no single article is requested.
    if (tipos!=null && articulo==null) {
      sql.append(",TIPOS_COMPROBAR ('ARTTIPOS'");
      sql.append(",'ARTICULO',ARTICULO,?,?)");
    }
    // Each condition is prefixed by the separator and substring cuts off the first one, so an
    // empty filter yields no WHERE clause at all.
    String scl=" AND ";
    StringBuilder where=new StringBuilder();
    // Family and article codes are inlined with single quotes doubled, so O'X becomes 'O''X'.
    if (familia!=null) {
      where.append(scl+"ARTICULO=A.CODIGO");
      where.append(scl+"A.FAMILIA='"+familia.replace("'","''")+"'");
    }
    if (tipos!=null && articulo==null)
      where.append(scl+"TIPOS_COMPROBAR");
    if (where.length()>0)
      sql.append(" WHERE "+where.substring(scl.length()));
    sql.append(" ORDER BY ANYO,SERIE,NUMERO,ARTICULO,LINEA");
    // The three placeholders take the header's ANYO, SERIE and NUMERO in addAlbaranLines.
    sql.append(" INDEX ANYO=?,SERIE=?,NUMERO=?");
    if (articulo==null)
      sql.append(",ARTICULO>''");
    else
      sql.append(",ARTICULO='"+articulo.replace("'","''")+"'");

    assert albaranLines==null;
    albaranLines=newQuery(sql.toString());
    int i=1;
    if (tipos!=null && articulo==null) {
      albaranLines.set(i++,comprobarTipos);
      albaranLines.set(i++,tipos);
    }
    // Returns 3 when the type function took positions 1 and 2, otherwise 1.
    return i;
  }

  private void addAlbaranLines (int anyo, int articuloParamIndex, boolean precioBruto) throws SQLException {
    Integer cliente=byClient?albaranHeaders.getInteger("CLIENTE"):null;
    XDate fecha=albaranHeaders.getDate("F.FECHA");
    BigDecimal dtoCom=albaranHeaders.getBigDecimal("DTOCOM");
    BigDecimal dtoEsp=albaranHeaders.getBigDecimal("DTOESP");
    BigDecimal dtoPpago=albaranHeaders.getBigDecimal("DTOPPAG");
    BigDecimal cambio=albaranHeaders.getBigDecimal("CAMBIO");
    // articuloParamIndex is a copy, so these increments bind the same three positions for every
    // header without affecting the caller.
    albaranLines.set(articuloParamIndex++,albaranHeaders.get("ANYO"));
    albaranLines.set(articuloParamIndex++,albaranHeaders.get("SERIE"));
    albaranLines.set(articuloParamIndex++,albaranHeaders.get("NUMERO"));
    for (albaranLines.run();albaranLines.hasNext();albaranLines.next()) {
      String articulo=albaranLines.getString("ARTICULO");
      BigDecimal unidades=albaranLines.getBigDecimal("UNIDADES");
      // The line value is computed from units, PRECIO and DESCUENTO. Unless a gross price is
      // requested, the header's DTOCOM, DTOESP and DTOPPAG discounts are applied next, and then
      // CAMBIO scales the result to 2 decimals.
      BigDecimal precio=ArticlePricing.applyDiscountTotal(unidades,albaranLines.getBigDecimal("PRECIO"),albaranLines.getBigDecimal("DESCUENTO"));
      if (!precioBruto)
        precio=ArticlePricing.applyDiscountChain(precio,dtoCom,dtoEsp,dtoPpago);
      precio=ArticlePricing.scalePrice(precio,cambio,2);
      insertSale(anyo,fecha,cliente,articulo,unidades,precio);
    }
  }

  private void queryTrabajos (int anyo, Integer cliente, Boolean comprobarTipos, XArray tipos) {
    /* Invoiced jobs of anyo-1 and anyo, of all clients (optionally filtered by client types)
       or of a single client in situation '2' */
    StringBuilder sql=new StringBuilder();
    sql.append("SELECT ANYO,DEPARTAMENTO,NUMERO,CLIENTE,");
    sql.append("F.FECHA,DTOCOM,DTOESP,DTOPPAG,CAMBIO ");
    sql.append("FROM TRABAJOS,VENFACTURAS F ");
    if (tipos!=null && cliente==null)
      sql.append(",TIPOS_COMPROBAR ('CLITIPOS','CLIENTE',CLIENTE,?,?)");
    sql.append(" WHERE FACANYO=F.ANYO AND FACSERIE=F.SERIE");
    sql.append(" AND FACNUMERO=F.NUMERO");
    if (cliente==null) {
      if (tipos!=null)
        sql.append(" AND TIPOS_COMPROBAR");
      sql.append(" ORDER BY");
      sql.append(" FACANYO,FACSERIE,FACNUMERO,ANYO,DEPARTAMENTO,NUMERO");
      sql.append(" INDEX FACANYO>"+(anyo-1));
      sql.append(",FACANYO<"+anyo);
    } else {
      sql.append(" AND FACANYO>="+(anyo-1));
      sql.append(" AND FACANYO<="+anyo);
      // A single client's jobs are read through the CLIENTE,SITUACION index, restricted to
      // situation '2'; the all-clients branch has no situation condition.
      sql.append(" ORDER BY CLIENTE,SITUACION,ANYO,DEPARTAMENTO,NUMERO");
      sql.append(" INDEX CLIENTE="+cliente+",SITUACION='2'");
    }
    assert trabajoHeaders==null;
    trabajoHeaders=newQuery(sql.toString());
    if (tipos!=null && cliente==null) {
      trabajoHeaders.set(1,comprobarTipos);
      trabajoHeaders.set(2,tipos);
    }
    trabajoHeaders.run();
  }

  private int queryTrabajoLines (String articulo, String familia, Boolean comprobarTipos, XArray tipos) {
    /* SELECT ARTICULO,UNIDADES,PRECIO,DESCUENTO
       FROM TRABAMAT,ARTICULOS A,TIPOS_COMPROBAR ('ARTTIPOS','ARTICULO',ARTICULO,?,?)
       WHERE ARTICULO=A.CODIGO AND A.FAMILIA=familia AND TIPOS_COMPROBAR
       ORDER BY ANYO,DEPARTAMENTO,NUMERO,ARTICULO,LINEA
       INDEX ANYO=?,DEPARTAMENTO=?,NUMERO=?,ARTICULO>'' | ARTICULO=articulo
       Returns the index of the first header parameter. */
    StringBuilder sql=new StringBuilder();
    sql.append("SELECT ARTICULO,UNIDADES,PRECIO,DESCUENTO ");
    sql.append("FROM TRABAMAT");
    if (familia!=null)
      sql.append(",ARTICULOS A");
    if (tipos!=null && articulo==null) {
      sql.append(",TIPOS_COMPROBAR ('ARTTIPOS'");
      sql.append(",'ARTICULO',ARTICULO,?,?)");
    }
    String scl=" AND ";
    StringBuilder where=new StringBuilder();
    if (familia!=null) {
      where.append(scl+"ARTICULO=A.CODIGO");
      where.append(scl+"A.FAMILIA='"+familia.replace("'","''")+"'");
    }
    if (tipos!=null && articulo==null)
      where.append(scl+"TIPOS_COMPROBAR");
    if (where.length()>0)
      sql.append(" WHERE "+where.substring(scl.length()));
    sql.append(" ORDER BY ANYO,DEPARTAMENTO,NUMERO,ARTICULO,LINEA");
    // Bound per job with its ANYO, DEPARTAMENTO and NUMERO in addTrabajoLines.
    sql.append(" INDEX ANYO=?,DEPARTAMENTO=?,NUMERO=?");
    if (articulo==null)
      sql.append(",ARTICULO>''");
    else
      sql.append(",ARTICULO='"+articulo.replace("'","''")+"'");

    assert trabajoLines==null;
    trabajoLines=newQuery(sql.toString());
    int i=1;
    if (tipos!=null && articulo==null) {
      trabajoLines.set(i++,comprobarTipos);
      trabajoLines.set(i++,tipos);
    }
    return i;
  }

  private void addTrabajoLines (int anyo, int articuloParamIndex, boolean precioBruto) throws SQLException {
    Integer cliente=byClient?trabajoHeaders.getInteger("CLIENTE"):null;
    XDate fecha=trabajoHeaders.getDate("F.FECHA");
    BigDecimal dtoCom=trabajoHeaders.getBigDecimal("DTOCOM");
    BigDecimal dtoEsp=trabajoHeaders.getBigDecimal("DTOESP");
    BigDecimal dtoPpago=trabajoHeaders.getBigDecimal("DTOPPAG");
    BigDecimal cambio=trabajoHeaders.getBigDecimal("CAMBIO");
    trabajoLines.set(articuloParamIndex++,trabajoHeaders.get("ANYO"));
    trabajoLines.set(articuloParamIndex++,trabajoHeaders.get("DEPARTAMENTO"));
    trabajoLines.set(articuloParamIndex++,trabajoHeaders.get("NUMERO"));
    for (trabajoLines.run();trabajoLines.hasNext();trabajoLines.next()) {
      String articulo=trabajoLines.getString("ARTICULO");
      BigDecimal unidades=trabajoLines.getBigDecimal("UNIDADES");
      BigDecimal precio=ArticlePricing.applyDiscountTotal(unidades,trabajoLines.getBigDecimal("PRECIO"),trabajoLines.getBigDecimal("DESCUENTO"));
      if (!precioBruto)
        precio=ArticlePricing.applyDiscountChain(precio,dtoCom,dtoEsp,dtoPpago);
      // Same pricing chain as delivery notes: optional header discounts, then scaling by CAMBIO to
      // 2 decimals.
      precio=ArticlePricing.scalePrice(precio,cambio,2);
      insertSale(anyo,fecha,cliente,articulo,unidades,precio);
    }
  }

  private void queryTickets (final int anyo, final Integer cliente, Boolean comprobarTipos, XArray tipos) throws SQLException {
    /* SELECT CODIGO,CLIENTE,FECHA FROM TICKETS,TIPOS_COMPROBAR ('CLITIPOS','CLIENTE',CLIENTE,?,?)
       WHERE (TIPO='T' OR TIPO='F') AND TIPOS_COMPROBAR
       ORDER BY FECHA,ALMACEN,CAJA,TIPO,NUMERO INDEX FECHA>x1,FECHA<x2
       [cliente]ORDER BY CLIENTE,FECHA,ALMACEN,CAJA,TIPO,NUMERO INDEX CLIENTE=cliente,FECHA>x1,FECHA<x2 */
    XDate x1=dateHelper.startDate(anyo-1), x2=dateHelper.endDate(anyo);
    // Tickets have no invoice year, so both branches bound FECHA by dateHelper's start of anyo-1
    // and end of anyo, inlined as quoted literals.
    StringBuilder sql=new StringBuilder();
    sql.append("SELECT CODIGO,CLIENTE,FECHA FROM TICKETS");
    if (tipos!=null && cliente==null)
      sql.append(",TIPOS_COMPROBAR ('CLITIPOS','CLIENTE',CLIENTE,?,?)");
    // Only ticket types T and F are read.
    sql.append(" WHERE (TIPO='T' OR TIPO='F')");
    if (cliente==null) {
      if (tipos!=null)
        sql.append(" AND TIPOS_COMPROBAR");
      sql.append(" ORDER BY FECHA,ALMACEN,CAJA,TIPO,NUMERO");
      sql.append(" INDEX FECHA>'"+x1+"'");
      sql.append(",FECHA<'"+x2+"'");
    }
    else {
      sql.append(" ORDER BY CLIENTE,FECHA,ALMACEN,CAJA,TIPO,NUMERO");
      sql.append(" INDEX CLIENTE="+cliente);
      sql.append(",FECHA>'"+x1+"'");
      sql.append(",FECHA<'"+x2+"'");
    }
    assert ticketHeaders==null;
    ticketHeaders=newQuery(sql.toString());
    if (tipos!=null && cliente==null) {
      ticketHeaders.set(1,comprobarTipos);
      ticketHeaders.set(2,tipos);
    }
    ticketHeaders.run();
  }

  private int queryTicketLines (String articulo, String familia, Boolean comprobarTipos, XArray tipos) {
    StringBuilder sql=new StringBuilder();
    // Ticket lines read PRECIOFIN and are keyed by the single TICKET placeholder, which is bound
    // to the header's CODIGO.
    sql.append("SELECT ARTICULO,UNIDADES,PRECIOFIN ");
    sql.append("FROM TICKETSLIN");
    if (familia!=null)
      sql.append(",ARTICULOS A");
    if (tipos!=null && articulo==null) {
      sql.append(",TIPOS_COMPROBAR ('ARTTIPOS'");
      sql.append(",'ARTICULO',ARTICULO,?,?)");
    }
    String scl=" AND ";
    StringBuilder where=new StringBuilder();
    if (familia!=null) {
      where.append(scl+"ARTICULO=A.CODIGO");
      where.append(scl+"A.FAMILIA='"+familia.replace("'","''")+"'");
    }
    if (tipos!=null && articulo==null)
      where.append(scl+"TIPOS_COMPROBAR");
    if (where.length()>0)
      sql.append(" WHERE "+where.substring(scl.length()));
    sql.append(" ORDER BY TICKET,ARTICULO,LINEA");
    sql.append(" INDEX TICKET=?");
    if (articulo==null)
      sql.append(",ARTICULO>''");
    else
      sql.append(",ARTICULO='"+articulo.replace("'","''")+"'");

    assert ticketLines==null;
    ticketLines=newQuery(sql.toString());
    int i=1;
    if (tipos!=null && articulo==null) {
      ticketLines.set(i++,comprobarTipos);
      ticketLines.set(i++,tipos);
    }
    // Returns 3 when the article-type function took positions 1 and 2, otherwise 1.
    return i;
  }

  private void addTicketLines (int anyo, int articuloParamIndex) throws SQLException {
    Integer cliente=byClient?ticketHeaders.getInteger("CLIENTE"):null;
    XDate fecha=ticketHeaders.getDate("FECHA");
    ticketLines.set(articuloParamIndex++,ticketHeaders.get("CODIGO"));
    for (ticketLines.run();ticketLines.hasNext();ticketLines.next()) {
      String articulo=ticketLines.getString("ARTICULO");
      BigDecimal unidades=ticketLines.getBigDecimal("UNIDADES");
      // A zero discount is passed, and no header discounts or CAMBIO scaling are applied to ticket
      // lines.
      BigDecimal precio=ArticlePricing.applyDiscountTotal(unidades,ticketLines.getBigDecimal("PRECIOFIN"),Numbers.ZERO);
      insertSale(anyo,fecha,cliente,articulo,unidades,precio);
    }
  }

  /* Adds the sale to the existing row of the client and article; inserts a new row when none was updated. */

  private void insertSale (Integer anyo, XDate fecha, Integer cliente, String articulo, BigDecimal unidades, BigDecimal precior) throws SQLException {
    // Column 0 for the previous year, 1 to 12 for a month of anyo; a sale dated in March of anyo
    // gives 3.
    int mes=monthOf(anyo,fecha);
    // Units are rounded to 2 decimals half up, so 1.005 becomes 1.01.
    unidades=unidades.setScale(2,RoundingMode.HALF_UP);
    // The update first adds onto an existing row; when no row matched, the same values go through
    // the insert, whose other month columns stay zero.
    if (!tryUpdateSale(mes,updateStatement,cliente,articulo,unidades,precior))
      tryUpdateSale(mes,insertStatement,cliente,articulo,unidades,precior);
  }

  private boolean tryUpdateSale (int mes, PreparedStatement statement, Integer cliente, String articulo,
                                 BigDecimal unidades, BigDecimal precior) throws SQLException {
    // With byClient and mes 3, unimes is 7, impmes 8, uni13 27 and imp13 28; the same positions
    // hold for the update and the insert.
    int unimes=(Integer)columnIndexes.get("UNI"+mes);
    int impmes=(Integer)columnIndexes.get("IMP"+mes);
    int uni13=(Integer)columnIndexes.get("UNI13");
    int imp13=(Integer)columnIndexes.get("IMP13");
    if (cliente!=null)
      statement.setObject((Integer)columnIndexes.get("CLIENTE"),cliente);
    statement.setObject((Integer)columnIndexes.get("ARTICULO"),articulo);
    statement.setObject(unimes,unidades);
    statement.setObject(impmes,precior);
    // column 13 accumulates the months of the current year
    if (mes>0) {
      statement.setObject(uni13,unidades);
      statement.setObject(imp13,precior);
    }
    int n=statement.executeUpdate();
    // Resets this month's positions to zero so the next call, which may target another month, does
    // not carry these values over.
    statement.setObject(unimes,Numbers.ZERO);
    statement.setObject(impmes,Numbers.ZERO);
    if (mes>0) {
      statement.setObject(uni13,Numbers.ZERO);
      statement.setObject(imp13,Numbers.ZERO);
    }
    // For the update, 0 rows means the key is not yet in #VENTAS; for the insert the result is
    // ignored.
    return n!=0;
  }

  // 1..12 for a month of anyo, 0 for the previous year
  private int monthOf (int anyo, XDate fecha) throws SQLException {
    // Any year other than anyo is taken as anyo-1, which is checked only by the assert.
    int y=dateHelper.yearOf(fecha);
    if (y==anyo) {
      monthCalendar.setTime(fecha);
      // Calendar months are 0-based, so adding 1 maps January to 1.
      return monthCalendar.get(Calendar.MONTH)+1;
    }
    else {
      assert y==anyo-1;
      return 0;
    }
  }

  private void queryOutputRows (XArray params) {
    assert params.size()==1;
    // The second pass receives byClient again, and it must match the first pass that shaped
    // #VENTAS.
    byClient=(Boolean)params.get(0);
    StringBuilder sql=new StringBuilder();
    sql.append("SELECT ARTICULO,A.NOMBRE,A.ESCALAV");
    if (byClient)
      sql.append(",CLIENTE,C.NOMBREF");
    for (int j=0;j<=13;j++)
      sql.append(",UNI").append(j).append(",IMP").append(j);
    // Inner joins drop #VENTAS rows whose article has no ARTICULOS match, or whose client has no
    // CONTACTOS row with TIPO 'C'.
    sql.append(" FROM #VENTAS,ARTICULOS A");
    if (byClient) {
      sql.append(",CONTACTOS C");
      sql.append(" WHERE 'C'=C.TIPO AND CLIENTE=C.CODIGO");
      sql.append(" AND ARTICULO=A.CODIGO");
      sql.append(" ORDER BY CLIENTE,ARTICULO");
    } else {
      sql.append(" WHERE ARTICULO=A.CODIGO");
      sql.append(" ORDER BY ARTICULO");
    }
    assert outputQuery==null;
    outputQuery=newQuery(sql.toString());
    outputQuery.run();
  }

  /**
   * Report columns shared by both passes' callers; NOMBRE is only filled from the query when
   * byClient is set.
   */
  private static final SQLRowType rowType=new SQLRowType();
  static {
    rowType.add("CLIENTE",Types.INTEGER);
    rowType.add("NOMBRE",Types.CHAR);
    rowType.add("ARTICULO",Types.CHAR);
    rowType.add("DESCRIP",Types.CHAR);
    rowType.add("ESCALAV",Types.INTEGER);
    for (int j=0;j<=13;j++) {
      rowType.add("UNI"+j,Types.DECIMAL);
      rowType.add("IMP"+j,Types.DECIMAL);
    }
  }

  @Override public SQLRow nextRow () {
    // Returns null once the output query is exhausted.
    if (!outputQuery.hasNext())
      return null;
    // Copies the query's columns into the row, then maps the prefixed names A.NOMBRE, A.ESCALAV
    // and C.NOMBREF onto DESCRIP, ESCALAV and NOMBRE explicitly.
    outputRow.set(outputQuery);
    outputRow.set("DESCRIP",outputQuery,"A.NOMBRE");
    outputRow.set("ESCALAV",outputQuery,"A.ESCALAV");
    if (byClient)
      outputRow.set("NOMBRE",outputQuery,"C.NOMBREF");
    // Advances only after copying, following the hasNext-then-next cursor pattern.
    outputQuery.next();
    return outputRow;
  }

  @Override public void close () throws SQLException {
    // run calls this first, so the queries and statements of either pass are released before a new
    // pass starts.
    closeResource(albaranHeaders);
    closeResource(albaranHeaders);
    closeResource(albaranLines);
    closeResource(albaranLines);
    closeResource(trabajoHeaders);
    closeResource(trabajoHeaders);
    closeResource(trabajoLines);
    closeResource(trabajoLines);
    closeResource(ticketHeaders);
    closeResource(ticketHeaders);
    closeResource(ticketLines);
    closeResource(ticketLines);
    closeResource(outputQuery);
    closeResource(outputQuery);
    closeResource((AutoCloseable)insertStatement);
    closeResource((AutoCloseable)insertStatement);
    closeResource((AutoCloseable)updateStatement);
    closeResource((AutoCloseable) updateStatement);
    closeResource(dateHelper);
  }
}
