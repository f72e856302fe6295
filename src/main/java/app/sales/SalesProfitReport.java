/*
 * Builds a per-customer profit report in two passes. The first run call reads the filter values
 * and creates the #CLIENTES work table. When a grouping is chosen it also creates an #ARTICULOS or
 * #FAMILIAS table. It then walks every selected customer and feeds that customer's delivery-note,
 * ticket and works lines through addDetailLines, which adds cost, sales, profit and margin into
 * those tables by reading the stored row and then updating it or inserting a new one. A later run
 * call reads only the grouping and the two sort keys, and reopens the tables in the chosen order.
 * nextRow then emits each customer row followed by its group rows, while close releases every
 * statement and query kept in the fields.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.RowSource;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Keeps the filters and statements in fields because run, build, the prepare methods, the totals
 * methods and nextRow share them across calls rather than passing them along.
 */
public class SalesProfitReport extends RowSource {

  private XDate fromDate, toDate;
  private XDate invoiceFromDate, invoiceToDate;
  private Integer customerCode, agentCode, projectCode;
  private String articleCode, familyCode;
  private Integer warehouseCode;
  private String invoiceStatus, groupType, customerSortKey, groupSortKey;
  private boolean includeSales, includeTickets, includeWorks;
  private boolean noCommercialDiscounts, allowNullArticles, percentOverCost;
  private Boolean customerTypeFlag, articleTypeFlag;
  private XArray customerTypes, articleTypes;
  private boolean seriesInclude, departmentInclude, invoiceSeriesInclude;
  private XArray seriesFilter, departmentFilter, invoiceSeries;
  private Statement statement;
  private SQLQuery customerQuery, groupQuery, salesQuery, ticketsQuery, worksQuery;
  /**
   * Position of the CLIENTE=? placeholder in each detail query, counted after the article-type and
   * filter parameters. addDetailLines binds the current customer there, and the article code, when
   * given, sits one position after it.
   */
  private int salesParamIndex, ticketsParamIndex, worksParamIndex;
  /**
   * Prepared lazily on first use by the totals methods and reused for every line; close sets them
   * back to null, so a new pass prepares them again.
   */
  private PreparedStatement customerSelect, customerInsert, customerUpdate;
  private PreparedStatement groupSelect, groupInsert, groupUpdate, groupNameQuery;
  /**
   * A single row object that every nextRow call clears with setNulls and refills.
   */
  private final SQLRow resultRow = new SQLRow(CLIENT_ROW_TYPE);

  /**
   * Columns of every output row. Customer rows fill CLIENTE and leave CODIGO null, while group
   * rows fill CODIGO and leave CLIENTE null.
   */
  private static final SQLRowType CLIENT_ROW_TYPE = new SQLRowType();

  static {
    CLIENT_ROW_TYPE.add("CLIENTE", Types.INTEGER);
    CLIENT_ROW_TYPE.add("CODIGO",  Types.CHAR);
    CLIENT_ROW_TYPE.add("NOMBRE",  Types.CHAR);
    CLIENT_ROW_TYPE.add("UNIDADES", Types.DECIMAL);
    CLIENT_ROW_TYPE.add("COSTEACT", Types.DECIMAL);
    CLIENT_ROW_TYPE.add("COSTE",    Types.DECIMAL);
    CLIENT_ROW_TYPE.add("AVISO",    Types.CHAR);
    CLIENT_ROW_TYPE.add("VENTA",     Types.DECIMAL);
    CLIENT_ROW_TYPE.add("BENEFICIO", Types.DECIMAL);
    CLIENT_ROW_TYPE.add("PORCENT",   Types.DECIMAL);
  }

  /**
   * Chooses the row shape from the parameter count. The first pass passes thirty values, so more
   * than three gives EMPTY_ROW_TYPE. The later pass passes three (grouping and two sort keys),
   * which gives CLIENT_ROW_TYPE.
   */
  @Override
  public SQLRowType getRowType(XArray tree) {
    int groupLabels = ((XArray)tree.get(0)).size();
    return groupLabels > 3 ? EMPTY_ROW_TYPE : CLIENT_ROW_TYPE;
  }
  
  @Override
  public void run(XArray tree) throws SQLException {
    assert tree.size() == 1;
    Iterator it = ((XArray)tree.get(0)).iterator();
    // Closing first releases the statements and queries left by an earlier pass before new ones
    // are created.
    close();

    statement = createStatement2();
    if (isFirstPass()) {
      // Values are read by position, so this order must match the order the caller builds them in;
      // a value of the wrong type fails its cast.
      fromDate = XDate.get(it.next());
      toDate = XDate.get(it.next());
      invoiceFromDate = XDate.get(it.next());
      invoiceToDate = XDate.get(it.next());
      customerCode = (Integer)it.next();
      agentCode = (Integer)it.next();
      projectCode = (Integer)it.next();
      articleCode = (String)it.next();
      familyCode = (String)it.next();
      warehouseCode = (Integer)it.next();
      invoiceStatus = (String)it.next();
      groupType = (String)it.next();
      customerSortKey = (String)it.next();
      groupSortKey = (String)it.next();
      // These fields are primitive booleans, so a null passed for any of these flags fails on
      // unboxing.
      noCommercialDiscounts = (Boolean)it.next();
      percentOverCost = (Boolean)it.next();
      allowNullArticles = (Boolean)it.next();
      includeSales = (Boolean)it.next();
      includeTickets = (Boolean)it.next();
      includeWorks = (Boolean)it.next();
      customerTypeFlag = (Boolean)it.next();
      customerTypes = (XArray)it.next();
      articleTypeFlag = (Boolean)it.next();
      articleTypes = (XArray)it.next();
      seriesInclude = (Boolean)it.next();
      seriesFilter = (XArray)it.next();
      departmentInclude = (Boolean)it.next();
      departmentFilter = (XArray)it.next();
      invoiceSeriesInclude = (Boolean)it.next();
      invoiceSeries = (XArray)it.next();
      assert !it.hasNext();
      build();
    } else {
      // The later pass needs only the grouping and the sort keys, because openResults reads the
      // tables that build filled.
      groupType = (String)it.next();
      customerSortKey = (String)it.next();
      groupSortKey = (String)it.next();
      assert !it.hasNext();
      openResults();
    }
  }

  /**
   * Creates the work tables and queries before walking the customers. The detail and totals
   * methods read the customer code from customerQuery's current row, so customerQuery.next() must
   * stay after all three detail passes.
   */
  private void build() throws SQLException {
    showProgress("");

    createCustomerTable();
    createGroupTable();
    prepareCustomerQuery();
    prepareSalesQuery();
    prepareTicketsQuery();
    prepareWorksQuery();

    customerQuery.run();
    while (customerQuery.hasNext()) {
      addDetailLines(salesQuery, salesParamIndex, "Albaranes");
      addDetailLines(ticketsQuery, ticketsParamIndex, "Tickets");
      addDetailLines(worksQuery, worksParamIndex, "Trabajos");
      customerQuery.next();
    }
  }
  
  /**
   * Runs one detail query for the current customer and adds each of its lines to the totals. A
   * null query means that source was switched off or filtered out in its prepare method.
   */
  private void addDetailLines(SQLQuery query, int paramIndex, String label) throws SQLException {
    if (query == null) return;
    int rowNumber = 1;
    Integer customerCode = (Integer)customerQuery.get("CODIGO");
    String title = "Cliente  " + customerCode + "\' - Líneas " + label +
                   "  ...  ";
    showProgress(title);
    // Rebinding only the customer placeholder lets the same query serve every customer.
    query.set(paramIndex, customerCode);
    query.run();
    while (query.hasNext()) {
      showProgress(title + rowNumber++);
      BigDecimal units = query.getBigDecimal("UNIDADES");
      BigDecimal price = query.getBigDecimal("PRECIO");
      BigDecimal costBrut = query.getBigDecimal("A.COSTEBRUTO");
      BigDecimal costFixed = query.getBigDecimal("A.COSTEFIJO");
      BigDecimal cost = null;
      BigDecimal pcost = query.getBigDecimal("PCOSTE");
      BigDecimal discount = Numbers.ZERO, commercialDiscount = Numbers.ZERO;
      BigDecimal specialDiscount = Numbers.ZERO, ppagDiscount = Numbers.ZERO;

      // Cost comes from the article's gross and fixed costs only when the line names an article;
      // otherwise cost stays null and contributes zero.
      if (query.get("ARTICULO") != null)
        cost = costBrut.add(costFixed);


      // Ticket lines carry no discount or header fields, so they keep a zero discount and the raw
      // price. Delivery notes and works take the line discount, plus the header's exchange value
      // and discounts.
      if (query == salesQuery || query == worksQuery) {
        discount = query.getBigDecimal("DESCUENTO");
        BigDecimal exchange = query.getBigDecimal("B.CAMBIO");
        commercialDiscount  = query.getBigDecimal("B.DTOCOM");
        specialDiscount = query.getBigDecimal("B.DTOESP");
        ppagDiscount = query.getBigDecimal("B.DTOPPAG");
        // The price is rescaled through the header's exchange value at four decimals before the
        // discount is applied.
        price = ArticlePricing.scalePrice(price, exchange, 4);
      }


      BigDecimal netPrice = ArticlePricing.applyDiscountTotal(units, price, discount);

      // Only delivery-note lines get the commercial, special and prompt-payment chain, and only
      // when that option is not switched off. Works lines read those discounts but do not apply
      // them.
      if (query == salesQuery && !noCommercialDiscounts) {
        netPrice = ArticlePricing.applyDiscountChain(netPrice, commercialDiscount, specialDiscount, ppagDiscount);
      }

      // Example: 3 units of an article with gross cost 2.10 and fixed cost 0.40 give 2.50 × 3 =
      // 7.50. A PCOSTE of 2.333 gives 6.999, rounded half-up to 7.00. The first value goes to
      // COSTEACT and the second to COSTE.
      BigDecimal totalSales = cost == null ? Numbers.ZERO : cost.multiply(units).setScale(2, RoundingMode.HALF_UP);
      BigDecimal totalCost = pcost == null ? Numbers.ZERO : pcost.multiply(units).setScale(2, RoundingMode.HALF_UP);
      addCustomerTotals(totalSales, totalCost, netPrice, units);
      addGroupTotals(totalSales, totalCost, netPrice, query);
      // Advancing last keeps the current row readable for addGroupTotals, which reads UNIDADES and
      // the group key from the query itself.
      query.next();
    }
  }

  /**
   * Each sort key adds a UNIQUE constraint with the same columns, order and direction as the ORDER
   * BY that openResults builds for that key. Code order C needs nothing beyond the primary key.
   */
  private void createCustomerTable() throws SQLException {
    showProgress("Creando tabla CLIENTES...");
    StringBuilder sql = new StringBuilder();
    sql.append("CREATE    TABLE #CLIENTES (");
    sql.append("CODIGO    INTEGER NOT NULL,");
    sql.append("NOMBRE    CHAR(40) NOT NULL,");
    sql.append("UNIDADES  DECIMAL(3) NOT NULL,");
    sql.append("COSTEACT  DECIMAL(2) NOT NULL,");
    sql.append("COSTE     DECIMAL(2) NOT NULL,");
    sql.append("AVISO     BIT NOT NULL,");
    sql.append("VENTA     DECIMAL(2) NOT NULL,");
    sql.append("BENEFICIO DECIMAL(2) NOT NULL,");
    sql.append("PORCENT   DECIMAL(2),");
    sql.append("PRIMARY KEY (CODIGO)");

    if (customerSortKey.equals("N"))
      sql.append(",UNIQUE (NOMBRE,CODIGO)");
    else if (customerSortKey.equals("U"))
      sql.append(",UNIQUE (UNIDADES DESC,CODIGO)");
    else if (customerSortKey.equals("B"))
      sql.append(",UNIQUE (BENEFICIO DESC,CODIGO)");
    else if (customerSortKey.equals("%"))
      sql.append(",UNIQUE (PORCENT DESC,CODIGO)");
    else assert customerSortKey.equals("C");

    sql.append(")");
    statement.executeUpdate(sql.toString());
  }

  /**
   * groupType is both the work table name after '#' and the source table groupLabel reads names
   * from. Only ARTICULOS and FAMILIAS are accepted; any other value throws.
   */
  private void createGroupTable() throws SQLException {
    if (groupType == null) return;
    showProgress("Creando tabla " + groupType + "...");
    StringBuilder sql = new StringBuilder();
    sql.append("CREATE TABLE #" + groupType + " (");
    sql.append("CLIENTE INTEGER NOT NULL,");

    if (groupType.equals("ARTICULOS")) {
      sql.append("CODIGO CHAR(15) NOT NULL,");
      sql.append("NOMBRE CHAR(45) NOT NULL,");
    } else if (groupType.equals("FAMILIAS")) {
      sql.append("CODIGO CHAR(10) NOT NULL,");
      sql.append("NOMBRE CHAR(30) NOT NULL,");
    } else throw new SQLException();

    sql.append("UNIDADES  DECIMAL(3) NOT NULL,");
    sql.append("COSTEACT  DECIMAL(2) NOT NULL,");
    sql.append("COSTE     DECIMAL(2) NOT NULL,");
    sql.append("AVISO     BIT NOT NULL,");
    sql.append("VENTA     DECIMAL(2) NOT NULL,");
    sql.append("BENEFICIO DECIMAL(2) NOT NULL,");
    sql.append("PORCENT   DECIMAL(2),");
    // CLIENTE leads both the key and the sort constraint, matching openResults, which orders group
    // rows by CLIENTE first and reads them with INDEX CLIENTE=?.
    sql.append("PRIMARY KEY (CLIENTE,CODIGO)");

    if (!groupSortKey.equals("C")) {
      sql.append(",UNIQUE (CLIENTE,");
      if (groupSortKey.equals("N"))
        sql.append("NOMBRE,CODIGO");
      else if (groupSortKey.equals("U"))
        sql.append("UNIDADES DESC,CODIGO");
      else if (groupSortKey.equals("B"))
        sql.append("BENEFICIO DESC,CODIGO");
      else if (groupSortKey.equals("%"))
        sql.append("PORCENT DESC,CODIGO");
      else assert groupSortKey.equals("C");
      sql.append(")");
    }
    sql.append(")");
    statement.executeUpdate(sql.toString());
  }

  /**
   * Selects customers with their contact name. When type filters are given, the TIPOS_COMPROBAR
   * source takes the flag and the type list as its two parameters, bound here once.
   */
  private void prepareCustomerQuery() {
    StringBuilder sql = new StringBuilder();
    sql.append("SELECT CODIGO,X.NOMBREF FROM CLIENTES,CONTACTOS X");
    if (customerTypes != null)
      sql.append(",TIPOS_COMPROBAR ('CLITIPOS','CLIENTE',CODIGO,?,?)");
    sql.append(" WHERE TIPO=X.TIPO AND CODIGO=X.CODIGO");
    if (customerTypes != null) sql.append(" AND TIPOS_COMPROBAR");
    sql.append(" ORDER BY CODIGO");
    // A single customer code limits the scan through the INDEX clause rather than through a WHERE
    // condition.
    if (customerCode != null) sql.append(" INDEX CODIGO=" + customerCode);

    customerQuery = newQuery(sql.toString());
    if (customerTypes != null) {
      customerQuery.set(1, customerTypeFlag);
      customerQuery.set(2, customerTypes);
    }
  }

  /**
   * Builds the delivery-note line query from a list of WHERE conditions and a parallel list of
   * parameters, then joins them with WHERE and AND. Parameters are bound in placeholder order:
   * first the article-type flag and list from the FROM clause, then family, series and invoice
   * series from the conditions, then CLIENTE and the optional ARTICULO from the INDEX clause.
   */
  private void prepareSalesQuery() throws SQLException {
    if (!includeSales) return;

    StringBuilder sql = new StringBuilder();
    sql.append("SELECT ARTICULO,");
    sql.append("A.FAMILIA,A.COSTEBRUTO,A.COSTEFIJO,");
    sql.append("B.CAMBIO,B.DTOCOM,B.DTOESP,B.DTOPPAG,");
    sql.append("UNIDADES,PRECIO,PCOSTE,DESCUENTO ");
    sql.append("FROM VENALBLIN,VENALBARANES B,ARTICULOS A");

    ArrayList conditions = new ArrayList();
    ArrayList params = new ArrayList();
    conditions.add("ANYO=B.ANYO AND SERIE=B.SERIE AND NUMERO=B.NUMERO AND ARTICULO=A.CODIGO");
    if (agentCode != null) conditions.add("B.REPRESENTANTE=" + agentCode);
    if (projectCode != null) conditions.add("B.PROYECTO=" + projectCode);
    // Invoices are joined only when invoiced notes are requested with invoice date bounds, since
    // only those conditions refer to F.
    if ("F".equals(invoiceStatus) && (invoiceFromDate != null || invoiceToDate != null)) {
      sql.append(",VENFACTURAS F");
      conditions.add("B.FACANYO=F.ANYO AND B.FACSERIE=F.SERIE AND B.FACNUMERO=F.NUMERO");
    }
    if (familyCode != null) {
      conditions.add("ARTICULO=A.CODIGO AND A.FAMILIA=?");
      params.add(familyCode);
    }
    if (invoiceSeries != null) {
      sql.append(",VENSERIES S");
      conditions.add("SERIE=S.CODIGO");
    }

    conditions.add("TIPOLIN<>'V'");
    if (this.articleCode == null && !allowNullArticles) conditions.add("ARTICULO<>NULL");

    if (articleTypes != null) {
      sql.append(",TIPOS_COMPROBAR ('ARTTIPOS','ARTICULO',ARTICULO,?,?)");
      conditions.add("TIPOS_COMPROBAR");
    }

    if (warehouseCode != null) conditions.add("ALMACEN=" + warehouseCode);

    // Status P keeps uninvoiced notes, and F keeps invoiced ones within optional inclusive invoice
    // dates. Null applies no filter, and any other value throws.
    if (invoiceStatus != null) {
      if (invoiceStatus.equals("P"))
        conditions.add("B.FACANYO=NULL");
      else if (invoiceStatus.equals("F")) {
        conditions.add("B.FACANYO<>NULL");
        if (invoiceFromDate != null)
          conditions.add("F.FECHA>='" + invoiceFromDate + "'");
        if (invoiceToDate != null)
          conditions.add("F.FECHA<='" + invoiceToDate + "'");
      } else throw new SQLException();
    }

    // Example: including series [A, B] gives (SERIE=? OR SERIE=?), while excluding them gives
    // (SERIE<>? AND SERIE<>?), each bound to the listed values.
    if (seriesFilter != null) {
      StringBuilder seriesSql = new StringBuilder();
      String op = seriesInclude ? "=" : "<>";
      String joiner = seriesInclude ? " OR " : " AND ";
      for (int idx = 0; idx < seriesFilter.size(); idx++) {
        if (idx > 0) seriesSql.append(joiner);
        seriesSql.append("SERIE" + op + "?");
        params.add(seriesFilter.get(idx));
      }
      conditions.add("(" + seriesSql + ")");
    }

    // An uninvoiced note is matched by its series' IVASERIE, and an invoiced one by its invoice
    // series. Each fragment has one placeholder per series, so the list is added twice, first for
    // the IVASERIE part and then for FACSERIE; two series give four parameters.
    if (invoiceSeries != null) {
      StringBuilder ivaSql = new StringBuilder();
      StringBuilder billSql = new StringBuilder();
      String op = invoiceSeriesInclude ? "=" : "<>";
      String joiner = invoiceSeriesInclude ? " OR " : " AND ";
      for (int idx = 0; idx < invoiceSeries.size(); idx++) {
        if (idx > 0) {
          ivaSql.append(joiner);
          billSql.append(joiner);
        }
        ivaSql.append("S.IVASERIE" + op + "?");
        billSql.append("B.FACSERIE" + op + "?");
      }
      for (int pass = 0; pass < 2; pass++)
        for (int idx = 0; idx < invoiceSeries.size(); idx++)
          params.add(invoiceSeries.get(idx));
      conditions.add("((B.FACSERIE=NULL AND (" + ivaSql + 
                     ")) OR (B.FACSERIE<>NULL AND (" + billSql + "))" + ")");
    }

    for (int idx = 0; idx < conditions.size(); idx++) {
      sql.append(idx == 0 ? " WHERE " : " AND ");
      sql.append((String)conditions.get(idx));
    }

    // With an article code, both the ordering and the INDEX clause add ARTICULO, so each
    // customer's scan is limited to that article.
    if (this.articleCode == null) {
      sql.append(" ORDER BY CLIENTE,FECHA INDEX CLIENTE=?");
    } else {
      sql.append(" ORDER BY CLIENTE,ARTICULO,FECHA");
      sql.append(" INDEX CLIENTE=?,ARTICULO=?");
    }
    // The date bounds extend the INDEX clause as range limits, which include both ends, as the
    // invoice dates' >= and <= do.
    if (fromDate != null) sql.append(",FECHA>\'" + fromDate + "\'");
    if (toDate != null) sql.append(",FECHA<\'" + toDate + "\'");

    salesQuery = newQuery(sql.toString());

    int idx = 1;
    if (articleTypes != null) {
      salesQuery.set(idx++, articleTypeFlag);
      salesQuery.set(idx++, articleTypes);
    }
    for (Object param : params) salesQuery.set(idx++, param);
    // CLIENTE=? comes right after the filter parameters and is bound per customer in
    // addDetailLines, while ARTICULO=? at the next position is bound once here.
    salesParamIndex = idx;
    if (this.articleCode != null) salesQuery.set(idx + 1, articleCode);
  }

  /**
   * Tickets are skipped when uninvoiced sales or a project are requested. This query has no
   * invoice or series conditions; instead it narrows its dates to the overlap of the sale and
   * invoice date ranges.
   */
  private void prepareTicketsQuery() {
    if (!includeTickets || "P".equals(invoiceStatus) || projectCode != null) return;

    StringBuilder sql = new StringBuilder();
    sql.append("SELECT ARTICULO,A.FAMILIA,PCOSTE,");
    sql.append("A.COSTEBRUTO,A.COSTEFIJO,UNIDADES,PRECIO ");
    sql.append("FROM TICKETSLIN,ARTICULOS A");
    // With an agent filter the ticket header is joined so that its VENDEDOR can be matched.
    if (agentCode != null) sql.append(",TICKETS T");
    if (articleTypes != null)
      sql.append(",TIPOS_COMPROBAR ('ARTTIPOS','ARTICULO',ARTICULO,?,?)");
    sql.append(" WHERE ARTICULO=A.CODIGO");
    if (agentCode != null) {
      sql.append(" AND TICKET=T.CODIGO");
      sql.append(" AND T.VENDEDOR=" + agentCode);
    }
    if (familyCode != null) sql.append(" AND A.FAMILIA=?");
    if (articleCode == null && !allowNullArticles)
      sql.append(" AND ARTICULO<>NULL");
    if (warehouseCode != null) sql.append(" AND ALMACEN=" + warehouseCode);
    if (articleTypes != null)
      sql.append(" AND TIPOS_COMPROBAR");

    if (articleCode == null) {
      sql.append(" ORDER BY CLIENTE,FECHA INDEX CLIENTE=?");
    } else {
      sql.append(" ORDER BY CLIENTE,ARTICULO,FECHA");
      sql.append(" INDEX CLIENTE=?,ARTICULO=?");
    }

    // Example: an invoice lower bound later than the sale lower bound replaces it, and an invoice
    // upper bound earlier than the sale upper bound replaces that one, so the tighter bound wins
    // on each side.
    XDate from = fromDate, to = toDate;

    if (invoiceFromDate != null &&
        (from == null || invoiceFromDate.compareTo(from) > 0))
      from = invoiceFromDate;

    if (invoiceToDate != null &&
        (to == null || invoiceToDate.compareTo(to) < 0))
      to = invoiceToDate;

    if (from != null) sql.append(",FECHA>\'" + from + "\'");
    if (to != null) sql.append(",FECHA<\'" + to + "\'");

    ticketsQuery = newQuery(sql.toString());

    int idx = 1;
    if (articleTypes != null) {
      ticketsQuery.set(idx++, articleTypeFlag);
      ticketsQuery.set(idx++, articleTypes);
    }
    // familyCode is the only WHERE parameter here, placed after the type parameters from the FROM
    // clause.
    if (familyCode != null) ticketsQuery.set(idx++, familyCode);
    ticketsParamIndex = idx;
    if (articleCode != null) ticketsQuery.set(idx + 1, articleCode);
  }

  /**
   * Mirrors the sales query for works materials, joined to the works headers by year, department
   * and number. Only headers with SITUACION '2' are kept, the department filter takes the place of
   * the series filter, and uninvoiced works match invoice series through the department's
   * IVASERIE.
   */
  private void prepareWorksQuery() throws SQLException {
    if (!includeWorks) return;

    StringBuilder sql = new StringBuilder();
    sql.append("SELECT ARTICULO,");
    sql.append("A.FAMILIA,A.COSTEBRUTO,A.COSTEFIJO,");
    sql.append("B.CAMBIO,B.DTOCOM,B.DTOESP,B.DTOPPAG,");
    sql.append("UNIDADES,PRECIO,PCOSTE,DESCUENTO ");
    sql.append("FROM TRABAMAT,TRABAJOS B,ARTICULOS A");

    ArrayList conditions = new ArrayList();
    ArrayList params = new ArrayList();
    conditions.add("ANYO=B.ANYO AND DEPARTAMENTO=B.DEPARTAMENTO AND NUMERO=B.NUMERO AND ARTICULO=A.CODIGO");
    if (agentCode != null) conditions.add("B.REPRESENTANTE=" + agentCode);
    if (projectCode != null) conditions.add("B.PROYECTO=" + projectCode);
    if ("F".equals(invoiceStatus) && (invoiceFromDate != null || invoiceToDate != null)) {
      sql.append(",VENFACTURAS F");
      conditions.add("B.FACANYO=F.ANYO AND B.FACSERIE=F.SERIE AND B.FACNUMERO=F.NUMERO");
    }
    if (familyCode != null) {
      conditions.add("ARTICULO=A.CODIGO AND A.FAMILIA=?");
      params.add(familyCode);
    }
    // Departments are joined only for the invoice-series condition below, which reads D.IVASERIE.
    if (invoiceSeries != null) {
      sql.append(",DEPARTAMENTOS D");
      conditions.add("DEPARTAMENTO=D.CODIGO");
    }

    if (articleCode == null && !allowNullArticles) conditions.add("ARTICULO<>NULL");
    if (articleTypes != null) {
      sql.append(",TIPOS_COMPROBAR ('ARTTIPOS','ARTICULO',ARTICULO,?,?)");
      conditions.add("TIPOS_COMPROBAR");
    }

    if (warehouseCode != null) conditions.add("ALMACEN=" + warehouseCode);

    conditions.add("B.SITUACION='2'");

    if (invoiceStatus != null) {
      if (invoiceStatus.equals("P"))
        conditions.add("B.FACANYO=NULL");
      else if (invoiceStatus.equals("F")) {
        conditions.add("B.FACANYO<>NULL");
        if (invoiceFromDate != null)
          conditions.add("F.FECHA>='" + invoiceFromDate + "'");
        if (invoiceToDate != null)
          conditions.add("F.FECHA<='" + invoiceToDate + "'");
      } else throw new SQLException();
    }

    if (departmentFilter != null) {
      StringBuilder deptSql = new StringBuilder();
      String op = departmentInclude ? "=" : "<>";
      String joiner = departmentInclude ? " OR " : " AND ";
      for (int idx = 0; idx < departmentFilter.size(); idx++) {
        if (idx > 0) deptSql.append(joiner);
        deptSql.append("DEPARTAMENTO" + op + "?");
        params.add(departmentFilter.get(idx));
      }
      conditions.add("(" + deptSql + ")");
    }

    if (invoiceSeries != null) {
      StringBuilder ivaSql = new StringBuilder();
      StringBuilder billSql = new StringBuilder();
      String op = invoiceSeriesInclude ? "=" : "<>";
      String joiner = invoiceSeriesInclude ? " OR " : " AND ";
      for (int idx = 0; idx < invoiceSeries.size(); idx++) {
        if (idx > 0) {
          ivaSql.append(joiner);
          billSql.append(joiner);
        }
        ivaSql.append("D.IVASERIE" + op + "?");
        billSql.append("B.FACSERIE" + op + "?");
      }
      for (int pass = 0; pass < 2; pass++)
        for (int idx = 0; idx < invoiceSeries.size(); idx++)
          params.add(invoiceSeries.get(idx));
      conditions.add("((B.FACSERIE=NULL AND (" + ivaSql + ")) OR (B.FACSERIE<>NULL AND (" + billSql + "))" + ")");
    }

    for (int idx = 0; idx < conditions.size(); idx++) {
      sql.append(idx == 0 ? " WHERE " : " AND ");
      sql.append((String)conditions.get(idx));
    }

    if (articleCode == null) {
      sql.append(" ORDER BY CLIENTE,FECHA INDEX CLIENTE=?");
    } else {
      sql.append(" ORDER BY CLIENTE,ARTICULO,FECHA");
      sql.append(" INDEX CLIENTE=?,ARTICULO=?");
    }
    if (fromDate != null) sql.append(",FECHA>\'" + fromDate + "\'");
    if (toDate != null) sql.append(",FECHA<\'" + toDate + "\'");

    worksQuery = newQuery(sql.toString());

    int idx = 1;
    if (articleTypes != null) {
      worksQuery.set(idx++, articleTypeFlag);
      worksQuery.set(idx++, articleTypes);
    }
    for (Object param : params) worksQuery.set(idx++, param);
    // Same layout as the sales query: CLIENTE=? follows the filter parameters, and ARTICULO=?
    // follows it.
    worksParamIndex = idx;
    if (articleCode != null) worksQuery.set(idx + 1, articleCode);
  }

  /**
   * Adds one line to its customer's row in #CLIENTES, reading the stored totals first so that
   * profit and margin can be recomputed from the new sums. actualCost goes to COSTEACT,
   * standardCost to COSTE and sales to VENTA. Profit is sales minus COSTE, never minus COSTEACT.
   */
  private void addCustomerTotals(BigDecimal actualCost, BigDecimal standardCost, BigDecimal sales, BigDecimal units) throws SQLException {
    Integer customerCode = (Integer)customerQuery.get("CODIGO");
    // A zero line cost sets the warning flag. The update ORs it in, so once it is set for a
    // customer it stays set.
    boolean warnestimated = standardCost.signum() == 0;

    // Lines with no units and no sales return here, so they neither create a row nor set the
    // warning.
    if (units.signum() == 0 && sales.signum() == 0)
      return;

    if (customerSelect == null)
      customerSelect = prepareStatement2("SELECT COSTEACT,COSTE,VENTA FROM #CLIENTES WHERE CODIGO=?");

    customerSelect.setObject(1, customerCode);
    ResultSet rset = customerSelect.executeQuery();

    // Example: a stored COSTE of 100 and VENTA of 150, plus a line with cost 20 and sales 30, give
    // COSTE 120, VENTA 180 and BENEFICIO 60, with PORCENT recomputed from 120 and 180.
    if (rset.next()) {
      BigDecimal newActualCost = actualCost.add(rset.getBigDecimal("COSTEACT"));
      BigDecimal newStandardCost = standardCost.add(rset.getBigDecimal("COSTE"));
      BigDecimal newSales = sales.add(rset.getBigDecimal("VENTA"));

      if (customerUpdate == null)
        customerUpdate = prepareStatement2
          ("UPDATE #CLIENTES SET UNIDADES=UNIDADES+?,COSTEACT=?,COSTE=?,AVISO=AVISO OR ?,VENTA=?,BENEFICIO=?,PORCENT=? WHERE CODIGO=?");

      int idx = 1;

      // UNIDADES is incremented in SQL, while the money totals are computed here and written
      // whole.
      customerUpdate.setObject(idx++, units);
      customerUpdate.setObject(idx++, newActualCost);
      customerUpdate.setObject(idx++, newStandardCost);
      customerUpdate.setObject(idx++, warnestimated);
      customerUpdate.setObject(idx++, newSales);
      customerUpdate.setObject(idx++, newSales.subtract(newStandardCost));
      customerUpdate.setObject(idx++, ArticlePricing.computeMargin(percentOverCost, newStandardCost, newSales));
      customerUpdate.setObject(idx++, customerCode);

      // An update that touches no row, after the select found one, is treated as a failure.
      if (customerUpdate.executeUpdate() == 0) throw new SQLException();
    } else {
      if (customerInsert == null)
        customerInsert = prepareStatement2
          ("INSERT INTO #CLIENTES (CODIGO,NOMBRE,UNIDADES,COSTEACT,COSTE,AVISO,VENTA,BENEFICIO,PORCENT) VALUES (?,?,?,?,?,?,?,?,?)");

      int idx = 1;

      customerInsert.setObject(idx++, customerCode);
      // The name is taken from the customer query's current row, and only when the row is first
      // inserted.
      customerInsert.setObject(idx++, customerQuery.getString("X.NOMBREF"));
      customerInsert.setObject(idx++, units);
      customerInsert.setObject(idx++, actualCost);
      customerInsert.setObject(idx++, standardCost);
      customerInsert.setObject(idx++, warnestimated);
      customerInsert.setObject(idx++, sales);
      customerInsert.setObject(idx++, sales.subtract(standardCost));
      customerInsert.setObject(idx++, ArticlePricing.computeMargin(percentOverCost, standardCost, sales));
      customerInsert.executeUpdate();
    }
  }

  /**
   * Uses the same read, then update or insert, accumulation as addCustomerTotals, keyed by
   * customer and by article or family code, and does nothing when no grouping is chosen. Units are
   * read from the detail query rather than passed in.
   */
  private void addGroupTotals(BigDecimal actualCost, BigDecimal standardCost, BigDecimal sales, SQLQuery query) throws SQLException {
    if (groupType == null) return;

    Integer customerCode = (Integer)customerQuery.get("CODIGO");
    BigDecimal units = query.getBigDecimal("UNIDADES");
    boolean warnestimated = standardCost.signum() == 0;

    if (units.signum() == 0 && sales.signum() == 0)
      return;

    String groupKey;

    if (groupType.equals("ARTICULOS"))
      groupKey = query.getString("ARTICULO");
    else if (groupType.equals("FAMILIAS"))
      groupKey = query.getString("A.FAMILIA");
    else throw new SQLException();

    // Lines without an article or family are pooled under an empty key, which groupLabel names as
    // uncoded sales.
    if (groupKey == null) groupKey = "";

    // The table name stays fixed for a pass, so preparing once is enough; close clears the
    // statement before run can change groupType.
    if (groupSelect == null)
      groupSelect = prepareStatement2
        ("SELECT COSTEACT,COSTE,VENTA FROM #" + groupType +" WHERE CLIENTE=? AND CODIGO=?");

    groupSelect.setObject(1, customerCode);
    groupSelect.setObject(2, groupKey);
    ResultSet rset = groupSelect.executeQuery();

    if (rset.next()) {
      BigDecimal newActualCost = actualCost.add(rset.getBigDecimal("COSTEACT"));
      BigDecimal newStandardCost = standardCost.add(rset.getBigDecimal("COSTE"));
      BigDecimal newSales = sales.add(rset.getBigDecimal("VENTA"));

      if (groupUpdate == null)
        groupUpdate = prepareStatement2
          ("UPDATE #" + groupType +" SET UNIDADES=UNIDADES+?,COSTEACT=?,COSTE=?,AVISO=AVISO OR ?,VENTA=?,BENEFICIO=?,PORCENT=? WHERE CLIENTE=? AND CODIGO=?");

      int idx = 1;

      groupUpdate.setObject(idx++, units);
      groupUpdate.setObject(idx++, newActualCost);
      groupUpdate.setObject(idx++, newStandardCost);
      groupUpdate.setObject(idx++, warnestimated);
      groupUpdate.setObject(idx++, newSales);
      groupUpdate.setObject(idx++, newSales.subtract(newStandardCost));
      groupUpdate.setObject(idx++, ArticlePricing.computeMargin(percentOverCost, newStandardCost, newSales));
      groupUpdate.setObject(idx++, customerCode);
      groupUpdate.setObject(idx++, groupKey);

      if (groupUpdate.executeUpdate() == 0) throw new SQLException();
    } else {
      if (groupInsert == null)
        groupInsert = prepareStatement2
          ("INSERT INTO #" + groupType + " (CLIENTE,CODIGO,NOMBRE,UNIDADES,COSTEACT,COSTE,AVISO,VENTA,BENEFICIO,PORCENT) VALUES (?,?,?,?,?,?,?,?,?,?)");

      int idx = 1;

      groupInsert.setObject(idx++, customerCode);
      groupInsert.setObject(idx++, groupKey);
      groupInsert.setObject(idx++, groupLabel(groupKey));
      groupInsert.setObject(idx++, units);
      groupInsert.setObject(idx++, actualCost);
      groupInsert.setObject(idx++, standardCost);
      groupInsert.setObject(idx++, warnestimated);
      groupInsert.setObject(idx++, sales);
      groupInsert.setObject(idx++, sales.subtract(standardCost));
      groupInsert.setObject(idx++, ArticlePricing.computeMargin(percentOverCost, standardCost, sales));
      groupInsert.executeUpdate();
    }
  }

  /**
   * Looks up the display name for a group key in the ARTICULOS or FAMILIAS table named by
   * groupType. It is called only when a group row is first inserted.
   */
  private String groupLabel(String key) throws SQLException {
    if (key.length() == 0)
      return "Ventas No Codificadas";

    if (groupNameQuery == null)
      groupNameQuery = prepareStatement2("SELECT NOMBRE FROM " + groupType + " WHERE CODIGO=?");

    groupNameQuery.setObject(1, key);
    ResultSet rset = groupNameQuery.executeQuery();
    rset.next();
    return rset.getString("NOMBRE");
  }

  /**
   * Reads #CLIENTES in the order given by customerSortKey, and any unknown key throws. The group
   * query is only prepared here, with CLIENTE as its parameter; nextRow runs it once per customer.
   */
  private void openResults() throws SQLException {
    StringBuilder sql = new StringBuilder();
    sql.append("SELECT * FROM #CLIENTES ORDER BY ");

    if (customerSortKey.equals("C"))
      sql.append("CODIGO");
    else if (customerSortKey.equals("N"))
      sql.append("NOMBRE,CODIGO");
    else if (customerSortKey.equals("U"))
      sql.append("UNIDADES DESC,CODIGO");
    else if (customerSortKey.equals("B"))
      sql.append("BENEFICIO DESC,CODIGO");
    else if (customerSortKey.equals("%"))
      sql.append("PORCENT DESC,CODIGO");
    else throw new SQLException();

    customerQuery = newQuery(sql.toString());

    customerQuery.run();

    // Within each customer, group rows are ordered by groupSortKey, matching the UNIQUE constraint
    // createGroupTable added for that key.
    if (groupType != null) {
      StringBuilder groupSql = new StringBuilder();
      groupSql.append("SELECT * FROM #" + groupType + " ORDER BY CLIENTE");
      if (groupSortKey.equals("C"))
        groupSql.append(",CODIGO");
      else if (groupSortKey.equals("N"))
        groupSql.append(",NOMBRE,CODIGO");
      else if (groupSortKey.equals("U"))
        groupSql.append(",UNIDADES DESC,CODIGO");
      else if (groupSortKey.equals("B"))
        groupSql.append(",BENEFICIO DESC,CODIGO");
      else if (groupSortKey.equals("%"))
        groupSql.append(",PORCENT DESC,CODIGO");
      else throw new SQLException();
      groupSql.append(" INDEX CLIENTE=?");
      groupQuery = newQuery(groupSql.toString());
    }
  }

  /**
   * Emits rows as a flat list: a customer row, then all of that customer's group rows, then the
   * next customer. Each call drains pending group rows first; when they run out, the next customer
   * row is emitted. A null return marks the end.
   */
  @Override
  public SQLRow nextRow() {
    resultRow.setNulls();

    if (groupQuery != null && groupQuery.hasNext()) {
      resultRow.set("CODIGO", groupQuery);
      resultRow.set("NOMBRE", groupQuery);
      resultRow.set("UNIDADES", groupQuery);
      resultRow.set("COSTEACT", groupQuery);
      resultRow.set("COSTE", groupQuery);
      // The BIT warning becomes "x" when set and stays null otherwise.
      resultRow.set("AVISO", groupQuery.getBoolean("AVISO") ? "x" : null);
      resultRow.set("VENTA", groupQuery);
      resultRow.set("BENEFICIO", groupQuery);
      resultRow.set("PORCENT", groupQuery);
      groupQuery.next();
      return resultRow;
    }

    // customerQuery is null after close, which also ends the rows.
    if (customerQuery == null || !customerQuery.hasNext()) return null;
    Integer customerCode = (Integer)customerQuery.get("CODIGO");

    // Running the group query here, before the customer row is returned, lets the following calls
    // read that customer's groups.
    if (groupQuery != null) {
      groupQuery.set(1, customerCode);
      groupQuery.run();
    }

    resultRow.set("CLIENTE", customerCode);
    resultRow.set("NOMBRE", customerQuery);
    resultRow.set("UNIDADES", customerQuery);
    resultRow.set("COSTEACT", customerQuery);
    resultRow.set("COSTE", customerQuery);
    resultRow.set("AVISO", customerQuery.getBoolean("AVISO") ? "x" : null);
    resultRow.set("VENTA", customerQuery);
    resultRow.set("BENEFICIO", customerQuery);
    resultRow.set("PORCENT", customerQuery);

    customerQuery.next();
    return resultRow;
  }

  /**
   * Closes every statement and query field and nulls it, so the totals methods prepare fresh
   * statements later. run calls it first on each pass.
   */
  @Override
  public void close() throws SQLException {
    closeResource(statement); statement = null;
    closeResource(salesQuery); salesQuery = null;
    closeResource(ticketsQuery); ticketsQuery = null;
    closeResource(worksQuery); worksQuery = null;
    closeResource(customerQuery); customerQuery = null;
    closeResource(customerSelect); customerSelect = null;
    closeResource(customerInsert); customerInsert = null;
    closeResource(customerUpdate); customerUpdate = null;
    closeResource(groupQuery); groupQuery = null;
    closeResource(groupSelect); groupSelect = null;
    closeResource(groupInsert); groupInsert = null;
    closeResource(groupUpdate); groupUpdate = null;
    closeResource(groupNameQuery); groupNameQuery = null;
  }
}
