/*
 * Looks up one article by code or barcode and builds a single reusable SQLRow with its data and
 * the price, discounts and VAT type that apply to a customer ("C") or supplier ("P"). run,
 * findArticle and findByBarcode all call load, which tries several lookups in turn and hands the
 * first match to fillRow. fillRow chooses where the price and discounts come from, which may mean
 * walking a chain of customer tariffs through applyTariffChain, and converts the price by an
 * exchange rate. Each prepared statement is created the first time it is needed and kept until
 * close. The found flag tells findArticle, findByBarcode and nextRow whether the row holds a fresh
 * result.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashSet;
import java.util.Iterator;

import lib.util.XArray;

/**
 * Obtiene una {@link SQLRow} con la información de un articulo para una entrega o recepción
 * de mercancias.
 */
public class ArticleRowLoader extends TypedConnection {
  /**
   * Parameter layout: the code, then optionally either "TPV" followed by contact type and supplier
   * code (barcode mode), or contact type, contact code, exchange rate, an optional warehouse and
   * an optional trio of price tariff, discount tariff and customer tariff.
   */
  @Override
  public void run(XArray parameters) throws SQLException {
    Iterator it = parameters.iterator();
    String code = (String) it.next();
    Integer warehouse = null;
    boolean barcode = false;
    String type = null;
    Integer supplierCode = null;
    BigDecimal exchangeRate = null;
    Integer priceTariff = null, discountTariff = null;
    String customerTariff = null;
    if (it.hasNext()) {
      String str = (String)it.next();
      // "TPV" switches on barcode handling, so a price-bearing prefix can be read from the code;
      // no exchange rate, warehouse or tariffs are read in this form.
      if ("TPV".equals(str)) {
        barcode = true;
        type = (String)it.next();
        supplierCode = (Integer)it.next();
      } else {
        type = str;
        supplierCode = (Integer)it.next();
        exchangeRate = (BigDecimal)it.next();
        assert type.equals("C") || type.equals("P");
        if (it.hasNext()) warehouse = (Integer)it.next();
        if (it.hasNext()) {
          priceTariff = (Integer)it.next();
          discountTariff = (Integer)it.next();
          customerTariff = (String)it.next();
          // Without a price tariff the discount and customer tariffs passed with it are dropped,
          // so fillRow falls back to the customer's own settings for all three.
          if (priceTariff == null) {
            discountTariff = null;
            customerTariff = null;
          }
        }
      }            
      assert !it.hasNext();
    }
    load(code, warehouse, barcode, type, supplierCode, exchangeRate, priceTariff, discountTariff, customerTariff);
  }

  /**
   * Returns the shared row, not a copy, so a later lookup overwrites what an earlier caller
   * received; null when nothing matched.
   */
  public SQLRow findArticle(String code, String contactType,
                            Integer contactCode,
                            BigDecimal exchangeRate) throws SQLException {
    load(code, null, false, contactType, contactCode, exchangeRate, null, null, null);
    return found ? row : null;
  }
  
  /**
   * Always looks up as a customer ("C"), with no exchange rate, warehouse or tariff overrides.
   */
  public SQLRow findByBarcode(String barcode, Integer supplierCode)
    throws SQLException {
    load(barcode, null, true, "C", supplierCode, null, null, null, null);
    return found ? row : null;
  }

  private void load(String code, Integer warehouse, boolean barcode,
                    String contactType, Integer contactCode,
                    BigDecimal exchangeRate,
                    Integer priceTariff, Integer discountTariff,
                    String customerTariff) throws SQLException {
    // Cleared first so a failed lookup never reports the previous article as found.
    found = false;
    BigDecimal prefixPrice = null;
    // In barcode mode a code that starts with a registered prefix is replaced by that prefix's
    // article code, and the digits after the prefix become a fixed price.
    if (barcode) {
      ResultSet rs = queryPrefix(code);
      if (rs != null) {
        prefixPrice = parsePrefixAmount(code, rs);
        code = rs.getString("ARTICULO");
      }
    }
    // Search order: the article code itself, then the article's own CBARRAS column, then the
    // ARTICBARRAS table mapping an extra barcode to a main code. The first hit fills the row; if
    // all three miss, found stays false.
    ResultSet rs = queryByCode(code, warehouse, contactType, contactCode);
    if (rs.next()) {
      fillRow(contactType, exchangeRate, rs, prefixPrice, priceTariff, discountTariff, customerTariff);
    } else {
      rs = queryByBarcode(code, warehouse, contactType, contactCode);
      if (rs.next())
        fillRow(contactType, exchangeRate, rs, prefixPrice, priceTariff, discountTariff, customerTariff);
      else {
        String mainCode = lookupArticleBarcode(code);
        if (mainCode != null) {
          rs = queryByCode(mainCode, warehouse, contactType, contactCode);
          if (rs.next())
            fillRow(contactType, exchangeRate, rs, prefixPrice, priceTariff, discountTariff, customerTariff);
        }
      }
    }
  }
  
  /**
   * Only the first row returned is examined. It is accepted when the code starts with its ARTICULO
   * value and is longer than that prefix plus the suffix length, so at least one amount character
   * is left. The result set is returned still positioned on that row so the caller can read it.
   */
  private ResultSet queryPrefix(String code) throws SQLException {
    if (prefixQuery == null) {
      prefixQuery = prepareStatement2("SELECT ARTICULO,SUFIJO" +
                                      " FROM PREFIJOSPV ORDER BY ARTICULO DESC INDEX ARTICULO>?");
      // A fetch size of 1 is enough because only the first row is ever read.
      prefixQuery.setFetchSize(1);
    }
    prefixQuery.setObject(1, code);
    ResultSet rs = prefixQuery.executeQuery();
    if (rs.next()) {
      String prefix = rs.getString(1);
      int suffixLength = rs.getInt(2);
      if (code.startsWith(prefix) && code.length() > prefix.length() + suffixLength)
        return rs;
    }
    return null;
  }

  /**
   * Takes the characters between the prefix and the suffix as an amount in hundredths. Example:
   * code "2112505" with prefix "21" and suffix length 1 gives "1250", which becomes 12.50 after
   * dividing by 100 with two decimals.
   */
  private BigDecimal parsePrefixAmount(String code, ResultSet rs) throws SQLException {
    String prefix = rs.getString(1);
    int suffixLength = rs.getInt(2);
    assert code.startsWith(prefix);
    String amountStr = code.substring(prefix.length(), code.length() - suffixLength);
    return new BigDecimal(amountStr).divide(Numbers.HUNDRED, 2, RoundingMode.HALF_UP);
  }
  
  /**
   * Parameters are bound in placeholder order: article code, contact type, contact code,
   * warehouse. The outer joins keep the article row when the contact, supplier tariff or warehouse
   * stock rows are absent, so those columns come back null.
   */
  private ResultSet queryByCode(String code,
                                Integer warehouse, String contactType,
                                Integer contactCode) throws SQLException {
    if (articleQuery == null)
      articleQuery = prepareStatement2(
        "SELECT CODIGO,NOMBRE,TIPOIVA,ESCALAC,ESCALAV,UNICAJA,PESO," +
        "COSTEBRUTO,COSTEFIJO,SERTIP,FAMILIA,CADUCIDAD," +
        "PVENTA1,PVENTA2,PVENTA3,PVENTA4,PVENTA5,PVENTAIVA," +
        "DESCUENTO1,DESCUENTO2,DESCUENTO3,DESCUENTO4,DESCUENTO5," +
        "F.DESCUENTO1,F.DESCUENTO2,F.DESCUENTO3,F.DESCUENTO4,F.DESCUENTO5," +
        "S.NUMERACION,S.PRECIOSER,S.VENTADISP," +
        "C.MONEDA,C.TARIFA,C.DESCUENTO,C.IVA,C.TARIFACLI," +
        "P.IVA,TP.REFERENCIA,TP.PRECIO,TP.NETO,TP.DESCUENTO,TP.DTO1,TP.DTO2,TP.DTO3,COMPEDMINIMO,TP.COMPEDMINIMO," +
        "A.STOCKUNI,A.STOCKMIN,COMISION,COMISIONJ" +
        " FROM ARTICULOS,FAMILIAS F,ARTSERTIP S,CONTACTOS X,CLIENTES C,PROVEEDORES P,TARIFASPRO TP,ARTICALM A" +
        " WHERE CODIGO=? AND FAMILIA=F.CODIGO AND SERTIP=S.CODIGO" +
        " AND ?*=X.TIPO AND ?*=X.CODIGO" +
        " AND X.TIPO*=C.TIPO AND X.CODIGO*=C.CODIGO AND X.TIPO*=P.TIPO AND X.CODIGO*=P.CODIGO" +
        " AND CODIGO*=TP.ARTICULO AND P.CODIGO*=TP.PROVEEDOR" +
        " AND CODIGO*=A.ARTICULO AND ?*=A.ALMACEN");
    int columnIndex = 1;
    articleQuery.setObject(columnIndex++, code);
    articleQuery.setObject(columnIndex++, contactType);
    articleQuery.setObject(columnIndex++, contactCode);
    articleQuery.setObject(columnIndex++, warehouse);
    return articleQuery.executeQuery();
  }

  /**
   * Same columns and joins as queryByCode, but matched on CBARRAS, so the barcode is bound last,
   * after contact type, contact code and warehouse.
   */
  private ResultSet queryByBarcode(String code,
                                   Integer warehouse, String contactType,
                                   Integer contactCode) throws SQLException {
    if (barcodeQuery == null) {
      barcodeQuery = prepareStatement2(
        "SELECT CODIGO,NOMBRE,TIPOIVA,ESCALAC,ESCALAV,UNICAJA,PESO," +
        "COSTEBRUTO,COSTEFIJO,SERTIP,FAMILIA,CADUCIDAD," +
        "PVENTA1,PVENTA2,PVENTA3,PVENTA4,PVENTA5,PVENTAIVA," +
        "DESCUENTO1,DESCUENTO2,DESCUENTO3,DESCUENTO4,DESCUENTO5," +
        "F.DESCUENTO1,F.DESCUENTO2,F.DESCUENTO3,F.DESCUENTO4,F.DESCUENTO5," +
        "S.NUMERACION,S.PRECIOSER,S.VENTADISP," +
        "C.MONEDA,C.TARIFA,C.DESCUENTO,C.IVA,C.TARIFACLI," +
        "P.IVA,TP.REFERENCIA,TP.PRECIO,TP.NETO,TP.DESCUENTO,TP.DTO1,TP.DTO2,TP.DTO3,COMPEDMINIMO,TP.COMPEDMINIMO," +
        "A.STOCKUNI,A.STOCKMIN,COMISION,COMISIONJ" +
        " FROM ARTICULOS,FAMILIAS F,ARTSERTIP S,CONTACTOS X,CLIENTES C,PROVEEDORES P,TARIFASPRO TP,ARTICALM A" +
        " WHERE FAMILIA=F.CODIGO AND SERTIP=S.CODIGO" +
        " AND ?*=X.TIPO AND ?*=X.CODIGO" +
        " AND X.TIPO*=C.TIPO AND X.CODIGO*=C.CODIGO AND X.TIPO*=P.TIPO AND X.CODIGO*=P.CODIGO" +
        " AND CODIGO*=TP.ARTICULO AND P.CODIGO*=TP.PROVEEDOR" +
        " AND CODIGO*=A.ARTICULO AND ?*=A.ALMACEN" +
        " ORDER BY CBARRAS INDEX CBARRAS=?");
      barcodeQuery.setFetchSize(1);
    }
    int columnIndex = 1;
    barcodeQuery.setObject(columnIndex++, contactType);
    barcodeQuery.setObject(columnIndex++, contactCode);
    barcodeQuery.setObject(columnIndex++, warehouse);
    barcodeQuery.setObject(columnIndex++, code);
    return barcodeQuery.executeQuery();
  }
  
  /**
   * Returns the ARTICULO of the first ARTICBARRAS row for the barcode, or null when there is none.
   */
  private String lookupArticleBarcode(String code) throws SQLException {
    if (barcodeLookup == null) {
      barcodeLookup = prepareStatement2(
        "SELECT ARTICULO FROM ARTICBARRAS ORDER BY CBARRAS,ARTICULO INDEX CBARRAS=?");
      barcodeLookup.setFetchSize(1);
    }
    barcodeLookup.setObject(1, code);
    ResultSet rs = barcodeLookup.executeQuery();
    return rs.next() ? rs.getString("ARTICULO") : null;
  }

  /**
   * Currency null or 1 returns null, which fillRow treats as no conversion. Otherwise the CAMBIO
   * of the first row returned for that currency is used, or null if the currency has no rows.
   */
  private BigDecimal getExchangeRate(Integer currency) throws SQLException {
    if (currency == null || currency == 1)
      return null;
    if (exchangeRateQuery == null) {
      exchangeRateQuery = prepareStatement2("SELECT CAMBIO FROM CAMBIOS" +
        " ORDER BY MONEDA DESC,FECHA DESC INDEX MONEDA=?");
      exchangeRateQuery.setFetchSize(1);
    }
    exchangeRateQuery.setObject(1, currency);
    ResultSet rs = exchangeRateQuery.executeQuery();
    return rs.next() ? rs.getBigDecimal("CAMBIO") : null;
  }
  //metodo para rellenar la fila cliente/proveedor y comprador/vendedor
  private void fillRow(String contactType, BigDecimal exchangeRate,
                       ResultSet rs, BigDecimal prefixPrice,
                       Integer priceTariff, Integer discountTariff,
                       String customerTariffCode) throws SQLException {
    found = true;
    // A missing supplier-tariff row gives a null NETO, which is stored as true.
    Boolean neto = (Boolean) rs.getObject("TP.NETO");
    if (neto == null) neto = true;
    int escalav = rs.getInt("ESCALAV");

    row.set("CODIGO", rs);
    row.set("NOMBRE", rs);
    row.set("ESCALAV", Integer.valueOf(escalav));
    row.set("UNICAJA", rs);
    row.set("PESO", rs);
    row.set("COSTEBRUTO", rs);
    row.set("COSTEFIJO", rs);
    // PREFIJOSPV records whether the price came from a barcode prefix; in that case the prefix
    // amount replaces the article's PVENTAIVA.
    row.set("PREFIJOSPV", Boolean.valueOf(prefixPrice != null));
    row.set("PVENTAIVA", prefixPrice == null ? rs.getBigDecimal("PVENTAIVA") : prefixPrice);
    row.set("REFERENCIA", rs, "TP.REFERENCIA");
    row.set("NETO", neto);
    row.set("SERTIP", rs);
    row.set("CADUCIDAD", rs);
    row.set("NUMERACION", rs, "S.NUMERACION");
    row.set("PRECIOSER", rs, "S.PRECIOSER");
    row.set("VENTADISP", rs, "S.VENTADISP");
    // Starts false for every article; findTariffRow sets it to true when a customer tariff
    // supplies a price or a discount.
    row.set("TARIFA", Boolean.valueOf(false));

    Integer tipoiva = (Integer) rs.getObject("TIPOIVA");
    Integer escalaprecio = null;
    BigDecimal precio = null, descuento = null;
    BigDecimal dto1 = null, dto2 = null, dto3 = null;
    // The customer branch is skipped when a prefix price exists, so PRECIO stays null and the
    // price is carried only in PVENTAIVA.
    if ("C".equals(contactType) && prefixPrice == null) {
      // An explicit customer tariff passed to run wins over the one stored on the customer.
      if (customerTariffCode == null)
        customerTariffCode = rs.getString("C.TARIFACLI");
      Boolean cliente_iva = (Boolean) rs.getObject("C.IVA");
      // A customer marked without VAT gets a null VAT type; a null flag keeps the article's type.
      if (cliente_iva != null && !cliente_iva)
        tipoiva = null;
      if (customerTariffCode != null) {
        // Hay una tarifa. Recorremos el arbol de tarifas
        SQLRow tariffRow = findTariffRow(rs.getString("CODIGO"),
                                         rs.getString("FAMILIA"),
                                         customerTariffCode);
        precio = tariffRow.getBigDecimal("PRECIO");
        descuento = tariffRow.getBigDecimal("DESCUENTO");
        dto1 = tariffRow.getBigDecimal("DTO1");
        dto2 = tariffRow.getBigDecimal("DTO2");
        dto3 = tariffRow.getBigDecimal("DTO3");
      }
      if (precio == null) {
        // No ha aplicado una tarifa. Recoger tarifa y moneda del cliente
        if (exchangeRate == null)
          exchangeRate = getExchangeRate((Integer) rs.getObject("C.MONEDA"));
        // Price level lookup: the caller's tariff, then the customer's, then 1. Example: level 3
        // reads column PVENTA3. Only prices taken from these columns get a conversion scale.
        if (priceTariff == null)
          priceTariff = (Integer) rs.getObject("C.TARIFA");
        if (priceTariff == null)
          priceTariff = 1;
        precio = rs.getBigDecimal("PVENTA" + priceTariff);
        escalaprecio = escalav;
      }
      if (descuento == null) {
        // No ha aplicado una tarifa. Obtener el descuento del cliente, su código o el descuento del artículo
        if (discountTariff == null)
          discountTariff = (Integer) rs.getObject("C.DESCUENTO");
        if (discountTariff != null) {
          descuento = rs.getBigDecimal("DESCUENTO" + discountTariff);
          if (descuento == null)
            descuento = rs.getBigDecimal("F.DESCUENTO" + discountTariff);
          // No ha aplicado una tarifa. Poner el descuento del artículo como el primero de la línea
          dto1 = descuento;
          dto2 = dto3 = Numbers.ZERO;
        }
      }
    } else if ("P".equals(contactType)) {
      Boolean proveedor_iva = (Boolean) rs.getObject("P.IVA");
      if (proveedor_iva != null && !proveedor_iva)
        tipoiva = null;
      precio = rs.getBigDecimal("TP.PRECIO");
      descuento = rs.getBigDecimal("TP.DESCUENTO");
      dto1 = rs.getBigDecimal("TP.DTO1");
      dto2 = rs.getBigDecimal("TP.DTO2");
      dto3 = rs.getBigDecimal("TP.DTO3");
      // A missing or zero supplier price falls back to the gross cost, which is then scaled with
      // ESCALAC instead of ESCALAV.
      if (precio == null || precio.signum() == 0) {
        precio = row.getBigDecimal("COSTEBRUTO");
        escalaprecio = rs.getInt("ESCALAC");
      }
    }

    // Conversion happens only for prices taken from PVENTA<n> or the gross cost, and only for a
    // positive rate other than one. Example: 10.00 divided by a rate of 1.25 at scale 2 gives
    // 8.00.
    if (escalaprecio != null && exchangeRate != null &&
        exchangeRate.compareTo(Numbers.ZERO) > 0 &&
        exchangeRate.compareTo(Numbers.ONE) != 0)
      precio = precio.divide(exchangeRate, escalaprecio,
                             RoundingMode.HALF_UP);
    // El precio está en la moneda del cliente/proveedor


    row.set("TIPOIVA", tipoiva);
    row.set("PRECIO", precio);
    // Null discounts become zero, so the row never holds a null discount.
    row.set("DESCUENTO", descuento == null ? Numbers.ZERO : descuento);
    // TODO: DTO1, etc. hay que combinarlo con el descuento del
    // artículo cuando ese descuento se haga obsoleto
    row.set("DTO1", dto1 == null ? Numbers.ZERO : dto1);
    row.set("DTO2", dto2 == null ? Numbers.ZERO : dto2);
    row.set("DTO3", dto3 == null ? Numbers.ZERO : dto3);
    row.set("STOCKUNI", rs, "A.STOCKUNI");
    row.set("STOCKMIN", rs, "A.STOCKMIN");
    row.set("COMISION", rs);
    row.set("COMISIONJ", rs);
    // The supplier tariff's minimum order quantity takes precedence over the article's own.
    BigDecimal compedminimo = rs.getBigDecimal("TP.COMPEDMINIMO");
    if (compedminimo == null)
      compedminimo = rs.getBigDecimal("COMPEDMINIMO");
    row.set("COMPEDMINIMO", compedminimo);
  }

  /**
   * Builds a separate row for the tariff's price and discounts. Its values are copied into locals
   * by fillRow; only the TARIFA flag is written into the article row here.
   */
  private SQLRow findTariffRow(String code, String family, String tariffCode)
    throws SQLException {
    SQLRow tariffRow = new SQLRow(tariffType);
    applyTariffChain(new HashSet(), tariffRow, code, family, tariffCode);
    row.set("TARIFA", Boolean.valueOf(!tariffRow.isNull("PRECIO") || !tariffRow.isNull("DESCUENTO")));
    return tariffRow;
  }

  /**
   * Walks from the given tariff up through its PADRE parents, and the first tariff that supplies a
   * value keeps it. The walk stops once both price and discount are set or when a tariff has no
   * parent.
   */
  private void applyTariffChain(HashSet visitedTariffs, SQLRow tariffRow,
                                String code, String family, String tariffCode)
    throws SQLException {
    // Each tariff code may be visited once per lookup. Example: A with parent B whose parent is A
    // fails when A is reached again.
    if (!visitedTariffs.add(tariffCode))
      throw new SQLException("Hay un ciclo en la tarifa " + tariffCode);
    if (tariffQuery == null)
      tariffQuery = prepareStatement2("SELECT PADRE,P.PRECIO," +
        "D.DESCUENTO,D.DTO1,D.DTO2,D.DTO3,F.DESCUENTO" +
        " FROM TARIFAS,TARIFASPRE P,TARIFASDTO D,TARIFASFAM F" +
        " WHERE CODIGO=? AND CODIGO*=P.TARIFA AND ?*=P.ARTICULO" +
        " AND CODIGO*=D.TARIFA AND ?*=D.ARTICULO" +
        " AND CODIGO*=F.TARIFA AND ?*=F.FAMILIA");
    int columnIndex = 1;
    // The article code is bound twice, once for the price join and once for the discount join, and
    // the family is bound last for the family discount join.
    tariffQuery.setObject(columnIndex++, tariffCode);
    tariffQuery.setObject(columnIndex++, code);
    tariffQuery.setObject(columnIndex++, code);
    tariffQuery.setObject(columnIndex++, family);
    ResultSet tariffResult = tariffQuery.executeQuery();
    tariffResult.next();
    if (tariffRow.isNull("PRECIO"))
      tariffRow.set("PRECIO", tariffResult, "P.PRECIO");
    BigDecimal descuento = tariffResult.getBigDecimal("D.DESCUENTO");
    // A discount set on the article within the tariff brings its own three line discounts and wins
    // over the family discount at the same level.
    if (tariffRow.isNull("DESCUENTO") && descuento != null) {
      tariffRow.set("DESCUENTO", descuento);
      tariffRow.set("DTO1", tariffResult, "D.DTO1");
      tariffRow.set("DTO2", tariffResult, "D.DTO2");
      tariffRow.set("DTO3", tariffResult, "D.DTO3");
    }
    descuento = tariffResult.getBigDecimal("F.DESCUENTO");
    // A family discount is used only when no article discount was found; it becomes the first line
    // discount, with the other two set to zero.
    if (tariffRow.isNull("DESCUENTO") && descuento != null) {
      tariffRow.set("DESCUENTO", descuento);
      tariffRow.set("DTO1", descuento);
      tariffRow.set("DTO2", Numbers.ZERO);
      tariffRow.set("DTO3", Numbers.ZERO);
    }
    if (tariffRow.isNull("PRECIO") || tariffRow.isNull("DESCUENTO")) {
      String padre = tariffResult.getString("PADRE");
      if (padre != null)
        applyTariffChain(visitedTariffs, tariffRow, code, family, padre);
    }
  }
    
  /**
   * Returns the row at most once per lookup, since the flag is cleared before returning; a second
   * call gives null.
   */
  @Override
  public SQLRow nextRow() {
    boolean found = this.found;
    this.found = false;
    return found ? row : null;
  }

  @Override
  public void close() throws SQLException {
    // Each statement is set to null after closing so it is prepared again if the object is used
    // later.
    closeResource(articleQuery);
    articleQuery = null;
    closeResource(barcodeQuery);
    barcodeQuery = null;
    closeResource(barcodeLookup);
    barcodeLookup = null;
    closeResource(prefixQuery);
    prefixQuery = null;
    closeResource(exchangeRateQuery);
    exchangeRateQuery = null;
    closeResource(tariffQuery);
    tariffQuery = null;
  }
  
  // Implementation
  private PreparedStatement articleQuery;
  /**
   * Created the first time they are needed and reused afterwards; only parameters change between
   * executions.
   */
  private PreparedStatement barcodeQuery, barcodeLookup;
  private PreparedStatement prefixQuery;
  private PreparedStatement exchangeRateQuery;
  private PreparedStatement tariffQuery;
  /**
   * True only while the row holds the result of the latest successful lookup.
   */
  private boolean found = false;
  /**
   * The only result row; every lookup writes into this same instance.
   */
  protected final SQLRow row = newRowOf(ArticleRowLoader.articleType);
  /**
   * Column names must match the names fillRow writes; tariffType only holds the five values
   * applyTariffChain fills in.
   */
  private static final SQLRowType articleType = new SQLRowType();
  private static final SQLRowType tariffType = new SQLRowType();
  
  static {
    articleType.add("CODIGO", Types.CHAR);
    articleType.add("NOMBRE", Types.CHAR);
    articleType.add("TIPOIVA", Types.INTEGER);
    articleType.add("ESCALAV", Types.INTEGER);
    articleType.add("UNICAJA", Types.DECIMAL);
    articleType.add("PESO", Types.DECIMAL);
    articleType.add("COSTEBRUTO", Types.DECIMAL);
    articleType.add("COSTEFIJO", Types.DECIMAL);
    articleType.add("PRECIO", Types.DECIMAL);
    articleType.add("DESCUENTO", Types.DECIMAL);
    articleType.add("DTO1", Types.DECIMAL);
    articleType.add("DTO2", Types.DECIMAL);
    articleType.add("DTO3", Types.DECIMAL);
    articleType.add("NETO", Types.BIT);
    articleType.add("PVENTAIVA", Types.DECIMAL);
    articleType.add("PREFIJOSPV", Types.BIT);
    articleType.add("REFERENCIA", Types.CHAR);
    articleType.add("SERTIP", Types.INTEGER);
    articleType.add("CADUCIDAD", Types.INTEGER);
    articleType.add("NUMERACION", Types.CHAR);
    articleType.add("PRECIOSER", Types.BIT);
    articleType.add("VENTADISP", Types.BIT);
    articleType.add("STOCKUNI", Types.DECIMAL);
    articleType.add("STOCKMIN", Types.DECIMAL);
    articleType.add("COMPEDMINIMO", Types.DECIMAL);
    articleType.add("TARIFA", Types.BIT);
    articleType.add("COMISION", Types.DECIMAL);
    articleType.add("COMISIONJ", Types.DECIMAL);
    tariffType.add("PRECIO", Types.DECIMAL);
    tariffType.add("DESCUENTO", Types.DECIMAL);
    tariffType.add("DTO1", Types.DECIMAL);
    tariffType.add("DTO2", Types.DECIMAL);
    tariffType.add("DTO3", Types.DECIMAL);
  }
}
