/*
 * Builds a per-client report: each master row holds client data, names pulled in from joined
 * lookup tables and two address blocks, plus up to three detail lists (delivery-note lines,
 * collections, order lines) switched on by the VENTAS, COBROS and PEDIDOS options. loadData
 * compiles each enabled detail query once. fillRows then binds the current client's CODIGO, runs
 * each query and opens its detail. nextRow turns the current record into a row under the matching
 * column prefix. Collections and orders keep a running amount; once their query is exhausted,
 * nextRow returns a row holding only that total.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XDate;
import lib.util.XMap;

public class ClientReport extends ClientReportBase
{
  /**
   * A detail query stays null when its option flag is off; the matching add*Rows method checks
   * that null to skip the detail for every client.
   */
  private SQLQuery salesQuery;
  private SQLQuery collectionsQuery;
  private SQLQuery ordersQuery;
  /**
   * Running sums of the amounts emitted for the current client; each is reset to zero before that
   * client's query runs, so totals never carry over between clients.
   */
  private BigDecimal collectionsTotal;
  private BigDecimal ordersTotal;

  /**
   * addAliasedField exposes a column of a table joined in buildQuery (aliases R, TG, TC, VS, TP,
   * AT, CF, CR) under its own name, so these fields and buildQuery's FROM list must stay in step.
   */
  public ClientReport ()
  {
    addField("REPRESENTANTE", Types.INTEGER);
    addAliasedField("R.NOMBREF", "REPRESENTANTE_NOM", Types.CHAR);
    addField("REPASIGCOBROS", Types.BIT);
    addField("TIPOG", Types.INTEGER);
    addAliasedField("TG.NOMBRE", "TIPOG_NOM", Types.CHAR);
    addField("TARIFA", Types.INTEGER);
    addField("DESCUENTO", Types.INTEGER);
    addField("TARIFACLI", Types.CHAR);
    addAliasedField("TC.NOMBRE", "TARIFACLI_NOM", Types.CHAR);
    addField("ALBVALOR", Types.BIT);
    addField("ALBAGRUP", Types.BIT);
    addField("ALBDESGL", Types.BIT);
    addField("FARTDESGL", Types.BIT);
    addField("FARTAGRUP", Types.BIT);
    addField("FACAUTO", Types.BIT);
    addField("DTOCOM", Types.DECIMAL);
    addField("DTOESP", Types.DECIMAL);
    addField("DTOPPAG", Types.DECIMAL);
    addField("PGASFIN", Types.DECIMAL);
    addField("PROVEEDOR", Types.CHAR);
    addField("CODIGOEAN", Types.CHAR);
    addAliasedField("VS.NOMBRE", "VENSEGURO", Types.CHAR);
    addField("SEGUROCLI", Types.CHAR);
    addField("TPORTES", Types.INTEGER);
    addAliasedField("TP.NOMBRE", "TPORTES_NOM", Types.CHAR);
    addField("ATRANSPORTE", Types.INTEGER);
    addAliasedField("AT.NOMBREF", "ATRANSPORTE_NOM", Types.CHAR);
    addField("CFACTURAR", Types.INTEGER);
    addAliasedField("CF.NOMBREF", "CFACTURAR_NOM", Types.CHAR);
    addField("FACMAIL", Types.CHAR);
    addField("RUTA", Types.INTEGER);
    addAliasedField("CR.NOMBRE", "RUTA_NOM", Types.CHAR);
    addField("NCOPIASA", Types.INTEGER);
    addField("NCOPIASF", Types.INTEGER);
    addField("IMPORTEMINF", Types.DECIMAL);
    addField("IMPORTEMING", Types.DECIMAL);
    addField("PAGOSPDT", Types.DECIMAL);
    addField("PDTSERV", Types.DECIMAL);
    addField("PDTFACT", Types.DECIMAL);
    addField("RLIMITE", Types.DECIMAL);
    addField("BLOQUEADO", Types.BIT);

    // Two address blocks with prefixes E and T, eight columns each, e.g. ENOMBREF and TPAIS.
    addAddressFields("E");
    addAddressFields("T");

    // Detail columns for all three lists are declared whatever the options are; each row sets only
    // the columns of its own prefix.
    detailFields.add("VENTAS_FECHA", Types.DATE);
    detailFields.add("VENTAS_ALBARAN", Types.CHAR);
    detailFields.add("VENTAS_FACTURA", Types.CHAR);
    detailFields.add("VENTAS_ARTICULO", Types.CHAR);
    detailFields.add("VENTAS_NOMBRE", Types.CHAR);
    detailFields.add("VENTAS_CAJAS", Types.INTEGER);
    detailFields.add("VENTAS_UNIDADES", Types.DECIMAL);
    detailFields.add("VENTAS_PRECIO", Types.DECIMAL);
    detailFields.add("VENTAS_DESCUENTO", Types.DECIMAL);
    detailFields.add("VENTAS_OBSERV", Types.CHAR);
    detailFields.add("COBROS_FECHAVEN", Types.DATE);
    detailFields.add("COBROS_DOCUMENTO", Types.CHAR);
    detailFields.add("COBROS_FECHADOC", Types.DATE);
    detailFields.add("COBROS_FORMAPAGO", Types.CHAR);
    detailFields.add("COBROS_GESTIPO", Types.CHAR);
    detailFields.add("COBROS_GESTION", Types.CHAR);
    detailFields.add("COBROS_IMPORTE", Types.DECIMAL);
    detailFields.add("COBROS_IMPAGADO", Types.CHAR);
    detailFields.add("PEDIDOS_NUMERO", Types.CHAR);
    detailFields.add("PEDIDOS_FECHA", Types.DATE);
    detailFields.add("PEDIDOS_ARTICULO", Types.CHAR);
    detailFields.add("PEDIDOS_NOMBRE", Types.CHAR);
    detailFields.add("PEDIDOS_FSERVICIO", Types.DATE);
    detailFields.add("PEDIDOS_CAJAS", Types.INTEGER);
    detailFields.add("PEDIDOS_UNIDADES", Types.DECIMAL);
    detailFields.add("PEDIDOS_PRECIO", Types.DECIMAL);
    detailFields.add("PEDIDOS_DESCUENTO", Types.DECIMAL);
    detailFields.add("PEDIDOS_IMPORTE", Types.DECIMAL);
    detailFields.add("PEDIDOS_OBSERV", Types.CHAR);
  }

  private void addAddressFields (String prefix)
  {
    addField(prefix + "NOMBREF", Types.CHAR);
    addField(prefix + "NOMBREC", Types.CHAR);
    addField(prefix + "DOMICILIO", Types.CHAR);
    addField(prefix + "DOMICILIO2", Types.CHAR);
    addField(prefix + "CPOSTAL", Types.CHAR);
    addField(prefix + "POBLACION", Types.CHAR);
    addField(prefix + "PROVINCIA", Types.CHAR);
    addField(prefix + "PAIS", Types.CHAR);
  }

  @Override
  protected void buildQuery (
    XMap options, StringBuilder select,
    StringBuilder from, StringBuilder where)
  {
    // The base joins come first; this override only appends, which is why each added condition
    // starts with AND.
    super.buildQuery(options, select, from, where);
    from.append(",CONTACTOS R,CLIENTEST TG,TARIFAS TC");
    from.append(",VENSEGUROS VS,TPORTES TP");
    // In the conditions below, the *= joins keep the client when no representative, carrier or
    // billing contact matches, and the literals 'R', 'A' and 'C' pick which kind of contact each
    // alias stands for; the plain = joins to TG, TC, VS, TP and CR require a match.
    from.append(",CONTACTOS AT,CONTACTOS CF,CLIRUTAS CR");
    where.append(" AND 'R'*=R.TIPO AND REPRESENTANTE*=R.CODIGO");
    where.append(" AND TIPOG=TG.CODIGO AND TARIFACLI=TC.CODIGO");
    where.append(" AND SEGUROCOD=VS.CODIGO");
    where.append(" AND TPORTES=TP.CODIGO");
    where.append(" AND 'A'*=AT.TIPO AND ATRANSPORTE*=AT.CODIGO");
    where.append(" AND 'C'*=CF.TIPO AND CFACTURAR*=CF.CODIGO");
    where.append(" AND RUTA=CR.CODIGO");
    // Postal-code bounds are inclusive text comparisons, e.g. '08000' to '08999'; single quotes
    // are doubled so the value stays one SQL literal (O'Neil becomes 'O''Neil').
    Object cpi = options.get("CPINI");
    if (cpi != null)
      where.append(" AND X.CPOSTAL>='" + String.valueOf(cpi).replace("'", "''") + "'");
    Object cpf = options.get("CPFIN");
    if (cpf != null)
      where.append(" AND X.CPOSTAL<='" + String.valueOf(cpf).replace("'", "''") + "'");
    Object codpais = options.get("CODPAIS");
    if (codpais != null)
      where.append(" AND X.CODPAIS='" + String.valueOf(codpais).replace("'", "''") + "'");
    // The representative code is parsed as a number before being inlined: ' 12 ' gives 12 and
    // '1E+2' gives 100 through toPlainString, while non-numeric text throws NumberFormatException.
    Object r = options.get("REPRESENTANTE");
    if (r != null)
      where.append(" AND REPRESENTANTE=" + new BigDecimal(String.valueOf(r).trim()).toPlainString());
  }

  @Override
  protected void loadData (XMap options)
  {
    // Each detail query is compiled once here and reused for every client by rebinding its
    // parameter.
    super.loadData(options);
    prepareSalesQuery(options);
    prepareCollectionsQuery(options);
    prepareOrdersQuery(options);
  }

  @Override
  protected void fillRows (SQLQuery q)
  {
    // Details are opened in a fixed order: sales, then collections, then orders.
    super.fillRows(q);
    addSalesRows(q);
    addCollectionRows(q);
    addOrderRows(q);
  }

  private void prepareSalesQuery (XMap options)
  {
    // With the option off, salesQuery stays null and addSalesRows adds nothing.
    if (!options.getBoolean("VENTAS"))
      return;
    // FECHAVEN is an upper bound: only delivery notes dated up to it are listed (on the DESC index
    // the seek that ends the scan there is FECHA>).
    XDate fini = options.getDate("FECHAVEN");
    StringBuilder sql = new StringBuilder();
    sql.append("SELECT SERIE,NUMERO,FECHA,");
    sql.append("A.FACANYO,A.FACSERIE,A.FACNUMERO,");
    sql.append("ARTICULO,T.NOMBRE,NOMBRE,");
    sql.append("T.UNICAJA,UNIDADES,CAJAS,PRECIO,DESCUENTO,OBSERV ");
    sql.append("FROM VENALBLIN,VENALBARANES A,ARTICULOS T ");
    sql.append("WHERE ANYO=A.ANYO AND SERIE=A.SERIE ");
    sql.append("AND NUMERO=A.NUMERO AND ARTICULO=T.CODIGO ");
    sql.append("AND TIPOLIN<>'I' ");
    sql.append("ORDER BY CLIENTE DESC,FECHA DESC ");
    // The single parameter is the client code in the INDEX clause; the optional date bound is
    // inlined from XDate's string form.
    sql.append("INDEX CLIENTE=?");
    if (fini != null)
      sql.append(",FECHA>'" + fini + "'");
    salesQuery = newQuery(sql.toString());
  }

  private void addSalesRows (SQLQuery q)
  {
    if (salesQuery != null)
    {
      // Parameter 1 is rebound to this client's CODIGO and the query rerun; nextRow dispatches on
      // the same "VENTAS" name passed to openDetail.
      salesQuery.set(1, q.get("CODIGO"));
      salesQuery.run();
      openDetail("VENTAS", salesQuery);
    }
  }

  private void prepareCollectionsQuery (XMap options)
  {
    if (!options.getBoolean("COBROS"))
      return;
    collectionsQuery = newQuery("SELECT FECHAVEN,DOCUMENTO,FECHADOC,F.NOMBRE,GESTIPO,G.NOMBREF,IMPORTE,IMPAGADO,IMPAGASTO FROM COBROS,FORMASPAGO F,CONTACTOS G WHERE FORMAPAGO=F.CODIGO AND GESTIPO*=G.TIPO AND GESCODIGO*=G.CODIGO ORDER BY SITUACION,CLIENTE,FECHAVEN,CODIGO INDEX SITUACION='0',CLIENTE=?");
  }

  private void addCollectionRows (SQLQuery q)
  {
    if (collectionsQuery != null)
    {
      // Reset before running so the closing total covers only this client's collections.
      collectionsTotal = Numbers.ZERO;
      collectionsQuery.set(1, q.get("CODIGO"));
      collectionsQuery.run();
      openDetail("COBROS", collectionsQuery);
    }
  }

  private void prepareOrdersQuery (XMap options)
  {
    if (!options.getBoolean("PEDIDOS"))
      return;
    ordersQuery = newQuery("SELECT ANYO,SERIE,NUMERO,P.FPEDIDO,ARTICULO,A.NOMBRE,A.UNICAJA,FSERVICIO,P.FSERVICIO,UNIDADES,PRECIO,DESCUENTO,OBSERV,OBSINT FROM VENPEDLIN,VENPEDIDOS P,ARTICULOS A WHERE FALSE=P.SERVIDO AND ?=P.CLIENTE AND ANYO=P.ANYO AND SERIE=P.SERIE AND NUMERO=P.NUMERO AND ARTICULO=A.CODIGO ORDER BY SERVIDO,ARTICULO,ANYO,SERIE,NUMERO,LINEA INDEX SERVIDO=FALSE");
  }

  private void addOrderRows (SQLQuery q)
  {
    if (ordersQuery != null)
    {
      ordersTotal = Numbers.ZERO;
      ordersQuery.set(1, q.get("CODIGO"));
      ordersQuery.run();
      openDetail("PEDIDOS", ordersQuery);
    }
  }

  @Override
  protected SQLRow nextRow (String tablen) throws SQLException
  {
    // These names match the ones passed to openDetail; any other table goes to the base class.
    if ("VENTAS".equals(tablen))
      return salesRow();
    if ("COBROS".equals(tablen))
      return collectionRow();
    if ("PEDIDOS".equals(tablen))
      return orderRow();
    return super.nextRow(tablen);
  }

  private SQLRow salesRow ()
  {
    SQLRow row = newRow();
    // Unlike collections and orders, an exhausted sales query yields a blank row with no total.
    if (!salesQuery.hasNext())
      return row;
    Integer facanyo = salesQuery.getInteger("A.FACANYO");
    String facserie = salesQuery.getString("A.FACSERIE");
    Integer facnumero = salesQuery.getInteger("A.FACNUMERO");
    BigDecimal unidades = salesQuery.getBigDecimal("UNIDADES");
    BigDecimal unicaja = salesQuery.getBigDecimal("T.UNICAJA");
    Integer cajas = salesQuery.getInteger("CAJAS");
    // The delivery-note reference is SERIE.NUMERO, e.g. serie B number 120 gives "B.120"; the
    // invoice reference is set only when the note has a FACANYO, as year.serie.number.
    String ref = salesQuery.get("SERIE") + "." + salesQuery.get("NUMERO");
    String facnum = null;
    if (facanyo != null)
      facnum = facanyo + "." + facserie + "." + facnumero;
    String artnom = salesQuery.getString("T.NOMBRE");
    // Falls back to the line's own NOMBRE when ARTICULOS gives no name.
    if (artnom == null)
      artnom = salesQuery.getString("NOMBRE");
    row.set("VENTAS_FECHA", salesQuery, "FECHA");
    row.set("VENTAS_ALBARAN", ref);
    row.set("VENTAS_FACTURA", facnum);
    row.set("VENTAS_ARTICULO", salesQuery, "ARTICULO");
    row.set("VENTAS_NOMBRE", artnom);
    // Sales pass the stored CAJAS to boxCount; orders pass null instead.
    row.set("VENTAS_CAJAS", StockLookup.boxCount(unidades, unicaja, cajas));
    row.set("VENTAS_UNIDADES", unidades);
    row.set("VENTAS_PRECIO", salesQuery, "PRECIO");
    row.set("VENTAS_DESCUENTO", salesQuery, "DESCUENTO");
    row.set("VENTAS_OBSERV", salesQuery, "OBSERV");
    return row;
  }

  private SQLRow collectionRow ()
  {
    SQLRow row = newRow();
    // Past the last line the row only carries the accumulated total
    if (!collectionsQuery.hasNext())
    {
      row.set("COBROS_IMPORTE", collectionsTotal);
      return row;
    }
    BigDecimal importe = collectionsQuery.getBigDecimal("IMPORTE");
    // The total is updated before the row is filled, so the closing row equals the sum of every
    // IMPORTE emitted, e.g. 100.00 and 25.50 give 125.50.
    collectionsTotal = collectionsTotal.add(importe);
    row.set("COBROS_FECHAVEN", collectionsQuery, "FECHAVEN");
    row.set("COBROS_DOCUMENTO", collectionsQuery, "DOCUMENTO");
    row.set("COBROS_FECHADOC", collectionsQuery, "FECHADOC");
    row.set("COBROS_FORMAPAGO", collectionsQuery, "F.NOMBRE");
    row.set("COBROS_GESTIPO", ManagementTypeFormatter.format(
      collectionsQuery, false));
    row.set("COBROS_GESTION", collectionsQuery, "G.NOMBREF");
    row.set("COBROS_IMPORTE", importe);
    row.set("COBROS_IMPAGADO", UnpaidStatus.describe(
      collectionsQuery));
    return row;
  }

  private SQLRow orderRow ()
  {
    SQLRow row = newRow();
    // Past the last line the row only carries the accumulated total
    if (!ordersQuery.hasNext())
    {
      row.set("PEDIDOS_IMPORTE", ordersTotal);
      return row;
    }
    BigDecimal unidades = ordersQuery.getBigDecimal("UNIDADES");
    BigDecimal unicaja = ordersQuery.getBigDecimal("A.UNICAJA");
    BigDecimal precio = ordersQuery.getBigDecimal("PRECIO");
    BigDecimal desc = ordersQuery.getBigDecimal("DESCUENTO");
    String observ = ordersQuery.getString("OBSERV");
    String obsint = ordersQuery.getString("OBSINT");
    // The line's service date wins; when it is null, the order header's P.FSERVICIO is used.
    XDate fini = ordersQuery.getDate("FSERVICIO");
    if (fini == null)
      fini = ordersQuery.getDate("P.FSERVICIO");
    // The line amount from units, price and discount is both shown on the row and added to
    // ordersTotal.
    BigDecimal importe = ArticlePricing.applyDiscountTotal(
      unidades, precio, desc);
    ordersTotal = ordersTotal.add(importe);
    // Public and internal notes are merged: "fragile" plus "call first" gives
    // "fragile\nOBSERVACIONES INTERNAS:\ncall first", and internal notes alone start directly with
    // the heading.
    StringBuilder buf = new StringBuilder();
    if (observ != null)
      buf.append(observ);
    if (obsint != null)
    {
      if (buf.length() > 0)
        buf.append("\n");
      buf.append("OBSERVACIONES INTERNAS:\n");
      buf.append(obsint);
    }
    row.set("PEDIDOS_NUMERO", ordersQuery.get("SERIE") + "." + ordersQuery.get("NUMERO"));
    row.set("PEDIDOS_FECHA", ordersQuery, "P.FPEDIDO");
    row.set("PEDIDOS_ARTICULO", ordersQuery, "ARTICULO");
    row.set("PEDIDOS_NOMBRE", ordersQuery, "A.NOMBRE");
    row.set("PEDIDOS_FSERVICIO", fini);
    row.set("PEDIDOS_CAJAS", StockLookup.boxCount(unidades, unicaja, null));
    row.set("PEDIDOS_UNIDADES", unidades);
    row.set("PEDIDOS_PRECIO", precio);
    row.set("PEDIDOS_DESCUENTO", desc);
    row.set("PEDIDOS_IMPORTE", importe);
    // A line with neither note stores null rather than an empty string.
    row.set("PEDIDOS_OBSERV", buf.length() == 0 ? null : buf.toString());
    return row;
  }

  @Override
  public void close () throws SQLException
  {
    // Each query is nulled after closing, so a later fillRows skips that detail until loadData
    // prepares it again.
    super.close();
    closeResource(salesQuery);
    salesQuery = null;
    closeResource(collectionsQuery);
    collectionsQuery = null;
    closeResource(ordersQuery);
    ordersQuery = null;
  }
}
