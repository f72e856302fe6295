/*
 * Imports a sales document from a stream of messages. A four-value header message stores the line
 * number, date and reference, locks every table and loads a family row whose values seed new
 * articles. Each later line message is validated. When its reference differs from the stored
 * customerKey, the customer is found by tax id, name or email, or inserted, the header row is
 * filled from that customer, and the subclass's writeLine runs. Every line then finds or creates
 * its article and hands it to the subclass's writeLineRow. A header message must come first, since
 * documentDate and articleRow come from it. Prepared statements and helper tasks are created
 * lazily, reused across lines and released in close().
 */
package app.sales;

import data.jdbc.ConnectionBase;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Iterator;

import lib.util.SystemUtil;
import lib.util.XArray;
import lib.util.XDate;

import static app.sales.Numbers.ZERO;
import static java.lang.Character.isDigit;
import static java.lang.Character.isLetter;

/**
 * Subclasses supply the two write hooks; this class resolves customers, articles, exchange rate
 * and header values before calling them.
 */
public abstract class SalesDocumentImport extends ConnectionBase {

  /**
   * Helper tasks are created on first use and joined to this connection with copyFrom or attach,
   * then closed in close().
   */
  private ArticleForm articleCreator;
  private ClientInserter customerCreator;
  private ArticleRowLoader articleFinder;
  private ArticlePricing rateCalculator;
  /**
   * Statements are prepared once on first use and reused for every later line until close() nulls
   * them.
   */
  private PreparedStatement customerByIdStatement;
  private PreparedStatement customerByNameStatement;
  private PreparedStatement customerByEmailStatement;
  private PreparedStatement lastSkuStatement;
  private PreparedStatement articleByNameStatement;
  protected Integer lineNumber;
  protected XDate documentDate;
  protected String documentReference;
  /**
   * Reference of the document whose customer and header are current; importLine compares each
   * line's reference against it to decide whether the customer step runs.
   */
  protected String customerKey;
  /**
   * Computed once per document from the customer's currency and documentDate, then passed to every
   * article lookup.
   */
  protected BigDecimal exchangeRate;
  /** Contiene los campos fijos para todas las líneas mas los relativos al cliente. */
  protected final SQLRow header = new SQLRow(headerRowType);
  /**
   * Declared before the static block so it already exists when the block adds its columns;
   * findCustomer fills these columns.
   */
  private static final SQLRowType headerRowType = new SQLRowType();

  /** Contiene los campos relativos al artículo y a la línea para el importador. */
  protected final SQLRow articleRow = new SQLRow(articleRowType);
  /**
   * The static block assigns this; readHeader fills the row from FAMILIAS, and createArticle
   * copies those family defaults into new articles.
   */
  private static final SQLRowType articleRowType;

  static {
    headerRowType.add("CODIGO", Types.INTEGER);
    headerRowType.add("IVA", Types.BIT);
    headerRowType.add("MONEDA", Types.INTEGER);
    headerRowType.add("TPORTES", Types.INTEGER);
    headerRowType.add("FORMAPAGO", Types.INTEGER);
    headerRowType.add("DTOCOM", Types.DECIMAL);
    headerRowType.add("DTOESP", Types.DECIMAL);
    headerRowType.add("DTOPPAG", Types.DECIMAL);
    headerRowType.add("REPRESENTANTE", Types.INTEGER);
    headerRowType.add("COMISION", Types.DECIMAL);
    headerRowType.add("JEFEZONA", Types.INTEGER);
    headerRowType.add("COMISIONJ", Types.DECIMAL);

    // The column list doubles as the SELECT list in loadRow, so each name here must be a column of
    // FAMILIAS.
    articleRowType = new SQLRowType();
    articleRowType.add("CODIGO", Types.CHAR);                     // Usado en creación de artículos.
    articleRowType.add("TIPOIVA", Types.INTEGER);                 // Usado en creación de artículos.
    articleRowType.add("COSTEMANUAL", Types.BIT);                 // Usado en creación de artículos.
    articleRowType.add("ESCALAC", Types.INTEGER);                 // Usado en creación de artículos.
    articleRowType.add("ESCALAV", Types.INTEGER);                 // Usado en creación de artículos.
    articleRowType.add("MARGENV", Types.BIT);                     // Usado en creación de artículos.
    articleRowType.add("MARGEN1", Types.DECIMAL);                 // Usado en creación de artículos.
    articleRowType.add("MARGEN2", Types.DECIMAL);                 // Usado en creación de artículos.
    articleRowType.add("MARGEN3", Types.DECIMAL);                 // Usado en creación de artículos.
    articleRowType.add("MARGEN4", Types.DECIMAL);                 // Usado en creación de artículos.
    articleRowType.add("MARGEN5", Types.DECIMAL);                 // Usado en creación de artículos.
    articleRowType.add("DESCUENTO1", Types.DECIMAL);              // Usado en creación de artículos.
    articleRowType.add("DESCUENTO2", Types.DECIMAL);              // Usado en creación de artículos.
    articleRowType.add("DESCUENTO3", Types.DECIMAL);              // Usado en creación de artículos.
    articleRowType.add("DESCUENTO4", Types.DECIMAL);              // Usado en creación de artículos.
    articleRowType.add("DESCUENTO5", Types.DECIMAL);              // Usado en creación de artículos.
    articleRowType.add("MEDIDA", Types.CHAR);                     // Usado en creación de artículos.
    articleRowType.add("PSTOCKN", Types.BIT);                     // Usado en creación de artículos.
    // SERTIP and CADUCIDAD are loaded from the family, but createArticle sets both to null rather
    // than copying them.
    articleRowType.add("SERTIP", Types.INTEGER);
    articleRowType.add("CADUCIDAD", Types.INTEGER);
    articleRowType.add("FORARTICETIQ", Types.INTEGER);            // Usado en creación de artículos.
    articleRowType.add("FETIQN", Types.INTEGER);                  // Usado en creación de artículos.
    articleRowType.add("FETIQD", Types.INTEGER);                  // Usado en creación de artículos.
    articleRowType.add("FETIQT", Types.CHAR);                     // Usado en creación de artículos.
    articleRowType.add("REQUIV", Types.BIT);                      // Usado en creación de artículos.
    articleRowType.add("VENTAS", Types.CHAR);                     // Usado en creación de artículos.
    articleRowType.add("ABVENTAS", Types.CHAR);                   // Usado en creación de artículos.
    articleRowType.add("COMPRAS", Types.CHAR);                    // Usado en creación de artículos.
    articleRowType.add("ABCOMPRAS", Types.CHAR);                  // Usado en creación de artículos.
  }

  /**
   * Ejecuta esta tarea de importación.
   *
   * @param message Línea de importación. Puede ser cabecera o línea.
   */
  @Override
  public void run(XArray message) throws SQLException {
    // The message wraps exactly one value array, which is either a header or an order line.
    assert message.size() == 1;
    XArray line = (XArray)message.get(0);
    // A header carries exactly four values; any other size is read as a line, which importLine
    // expects to hold 37 values.
    if (line.size() == 4) {
      readHeader(line);
    }
    else {
      importLine(line);
    }
  }

  /**
   * Prepara la inserción de la cabecera del pedido. Lee del código de la familia todos los
   * datos contables que necesita.
   */
  protected void readHeader(XArray values) throws SQLException {
    Iterator iterator = values.iterator();
    // Values are read in fixed positions: line number, date, document reference, then family code.
    lineNumber = (Integer)iterator.next();
    documentDate = XDate.get(iterator.next());
    documentReference = (String)iterator.next();
    String familyCode = (String)iterator.next();
    assert !iterator.hasNext();
    // The lock is taken before the family row is read, so all later lookups and inserts of this
    // import run under it.
    lockTables();
    // Fills articleRow from the family with that code; its CODIGO later becomes the FAMILIA of
    // every article this import creates.
    loadRow("FAMILIAS", familyCode, articleRow);
  }

  /**
   * Establece un bloqueo de aplicación para impedir el acceso desde otros usuarios.
   */
  private void lockTables() throws SQLException {
    try (Statement statement = createStatement2()) {
      statement.executeUpdate("LOCK TABLE * IN EXCLUSIVE MODE");
    }
  }

  /**
   * Lee el registro que identifica con dicha clave en la tabla especificada.
   */
  private void loadRow(String table, Object key, SQLRow row) throws SQLException {
    // The SELECT lists exactly the columns of the target row's type, and the table name is
    // concatenated into the SQL.
    try (PreparedStatement statement = prepareStatement2("SELECT " + row.getType().enumColumns() +
        " FROM " + table + " WHERE CODIGO=?")) {
      statement.setObject(1, key);
      ResultSet result = statement.executeQuery();
      // Only the first matching row is copied into the given row.
      result.next();
      row.set(result);
    }
  }

  /**
   * Importa una línea de pedido.
   */
  private void importLine(XArray values) throws SQLException {
    Iterator iterator = values.iterator();
    // This local shadows the lineNumber field, so error messages carry the number sent with the
    // line itself.
    Integer lineNumber = (Integer)iterator.next();
    // Each text value is trimmed and cut to a fixed maximum length; a null value stays null.
    String documentRef = truncate((String)iterator.next(), 30);
    // Only letters and digits are kept, up to 15 characters; for example "B-12.345.678" becomes
    // "B12345678", which is 9 characters long.
    String taxId = sanitizeCode((String)iterator.next());
    Integer priceList = (Integer)iterator.next();
    BigDecimal unitPrice = (BigDecimal)iterator.next();
    String name = truncate((String)iterator.next(), 40);
    String contactName = truncate((String)iterator.next(), 40);
    String street = truncate((String)iterator.next(), 40);
    String streetNumber = truncate((String)iterator.next(), 40);
    String city = truncate((String)iterator.next(), 40);
    String province = truncate((String)iterator.next(), 40);
    String postalCode = truncate((String)iterator.next(), 40);
    String phone = truncate((String)iterator.next(), 40);
    String countryCode = truncate((String)iterator.next(), 2);
    String address = truncate((String)iterator.next(), 120);
    String addressExtra = truncate((String)iterator.next(), 120);
    Integer rateType = (Integer)iterator.next();
    Integer paymentForm = (Integer)iterator.next();
    String mobile = truncate((String)iterator.next(), 15);
    String fax = truncate((String)iterator.next(), 15);
    String salesRep = truncate((String)iterator.next(), 40);
    String seriesCode = truncate((String)iterator.next(), 40);
    String zone = truncate((String)iterator.next(), 40);
    String category = truncate((String)iterator.next(), 40);
    String family = truncate((String)iterator.next(), 40);
    String brand = truncate((String)iterator.next(), 40);
    String model = truncate((String)iterator.next(), 40);
    String color = truncate((String)iterator.next(), 40);
    String size = truncate((String)iterator.next(), 40);
    String barcode = truncate((String)iterator.next(), 15);
    String notes = truncate((String)iterator.next(), 120);
    String articleCode = truncate((String)iterator.next(), 15);
    String sku = truncate((String)iterator.next(), 40);
    String articleName = truncate((String)iterator.next(), 45);
    BigDecimal quantity = (BigDecimal)iterator.next();
    BigDecimal discount = (BigDecimal)iterator.next();
    String description = (String)iterator.next();
    assert !iterator.hasNext();
    // failLine always throws, so the first failed check aborts the line with an SQLException
    // naming the line number.
    if (documentRef == null) failLine(lineNumber, "Referencia del documento es obligatoria");
    if (articleCode == null && sku == null) failLine(lineNumber, "Código de artículo ó SKU es obligatorio.");
    if (articleName == null) failLine(lineNumber, "Nombre de artículo es obligatorio.");
    // A missing quantity or one equal to zero is rejected; negative quantities pass.
    if (quantity == null || quantity.signum() == 0) failLine(lineNumber, "Cantidad pedida debe ser distinta de 0");
    // A missing discount is treated as zero.
    if (discount == null) discount = ZERO;
    // The customer and header steps run only for the first line of each new reference. The
    // reference is non-null here, and customerKey starts as null, so the first line always runs
    // them.
    if (!prepareInsert(documentRef, customerKey)) {
      ensureCustomer(lineNumber, taxId, name, contactName, street, streetNumber, city, province, postalCode, phone, countryCode, address,
          addressExtra, rateType, paymentForm, mobile, fax, salesRep, priceList);
      processLine(documentRef, paymentForm, priceList, unitPrice, seriesCode, zone, category, family, brand,
          model, color, size, barcode, notes);
    }
    // The article is resolved for every line, and only after the customer step, because the lookup
    // uses the header's customer code and the current exchangeRate.
    SQLRow row = findOrCreateArticle(articleCode, sku, articleName, description, discount);
    // A null row means the article was neither found nor loaded after creation.
    if (row == null) failLine(lineNumber, "Error Artículo: " + articleCode + " SKU: " + sku);
    writeLineRow(row, quantity, discount);
  }

  /**
   * Whether the line belongs to the document that an earlier line started (its reference is the
   * current one), so its customer and header are reused.
   */
  private boolean prepareInsert(String documentRef, String currentRef) {
    // documentRef is never null here because importLine rejects such lines first; a null
    // currentRef yields false.
    return documentRef.equals(currentRef);
  }

  /**
   * The first argument is stored as customerKey. importLine passes the document reference here, so
   * later lines with the same reference skip this step.
   */
  private void processLine(String customerKey, Integer paymentForm, Integer priceList, BigDecimal unitPrice,
      String code, String sku, String name, String measure, String barcode, String family, String brand, String model,
      String color, String size) throws SQLException {
    this.customerKey = customerKey;
    // Depends on header MONEDA, which ensureCustomer has just filled for this document's customer.
    exchangeRate = currentExchangeRate();
    // Without an explicit payment form, the customer's own FORMAPAGO from the header is used.
    if (paymentForm == null) paymentForm = header.getInteger("FORMAPAGO");
    // A barcode longer than 8 characters is moved in front of family and cleared; for example,
    // barcode "123456789" with family "Shoes" gives family "123456789 Shoes" and a null barcode.
    if (barcode != null && barcode.length() > 8) {
      family = truncate(barcode + " " + family, 40);
      barcode = null;
    }
    writeLine(paymentForm, priceList, unitPrice, code, sku, name, measure, barcode, family, brand, model, color, size);
  }

  /**
   * Called once per document, after the header holds the customer's values and exchangeRate is
   * set.
   */
  abstract protected void writeLine(Integer paymentForm, Integer priceList, BigDecimal unitPrice,
      String code, String sku, String name, String measure, String barcode, String family, String brand, String model,
      String color, String size) throws SQLException;

  /**
   * Called once per line with the resolved article row, a non-zero quantity and a non-null
   * discount.
   */
  abstract protected void writeLineRow(SQLRow row, BigDecimal quantity, BigDecimal discount) throws SQLException;

  /**
   * Leaves the header filled with the customer's values, inserting the customer first if no match
   * exists, or throws through failLine.
   */
  private void ensureCustomer(Integer lineNumber, String taxId, String name, String contactName, String street,
      String streetNumber, String city, String province, String postalCode, String phone, String countryCode,
      String email, String address, Integer rateType, Integer paymentForm, String mobile, String fax, String salesRep,
      Integer priceList) throws SQLException {
    // When the customer is found, findCustomer has already filled the header, so nothing more is
    // needed.
    if (findCustomer(lineNumber, taxId, name, email)) return; // encontrado
    // A city longer than 8 characters is moved into province; for example, city "Barcelona" (9
    // characters) with province "Spain" gives province "Barcelona Spain" and a null city.
    if (city != null && city.length() > 8) {
      province = truncate(city + " " + province, 40);
      city = null;
    }
    if (customerCreator == null) {
      customerCreator = new ClientInserter();
      customerCreator.copyFrom(this);
    }
    // Tax zone 1 applies when there is no tax id or the sanitized id has exactly 9 characters,
    // otherwise 4. "X1234567L" gives 1, and a 10-character id gives 4.
    Integer taxZone = taxId == null || taxId.length() == 9 ? 1 : 4;
    // The label names the customer by tax id when present, otherwise by name, in error messages.
    String customerLabel = taxId != null ? "DNI/CIF " + taxId : "Nombre: " + name;
    try {
      customerCreator.insertClientRecord(null, 1, name, contactName, street, streetNumber, city, province, postalCode, phone, taxId,
        countryCode, taxZone, mobile, fax, null, email, null, salesRep, documentDate, null, rateType, paymentForm,
        priceList, address, null, false, "P");
    }
    catch (SQLException e) {
      // An insert error is rethrown as a line failure that keeps the driver's message.
      failLine(lineNumber, "Alta de nuevo cliente " + customerLabel + '\n' + SystemUtil.messageOf(e));
    }
    // The search runs again so the header is filled from the newly inserted record; if the search
    // still finds nothing, the line fails.
    if (!findCustomer(lineNumber, taxId, name, email))
      failLine(lineNumber, "Cliente no encontrado " + customerLabel);
  }

  /**
   * Returns false only when no search step matches. On a match it rejects blocked customers and
   * copies the customer's terms and commissions into the header.
   */
  private boolean findCustomer(Integer lineNumber, String taxId, String name, String email) throws SQLException {
    // The *= operators are outer joins, so a customer without a representative, zone chief or
    // per-customer commission still matches, with nulls in those columns.
    String sql = "SELECT CODIGO,C.IVA,C.MONEDA,C.TPORTES,C.FORMAPAGO,C.DTOCOM,C.DTOESP,C.DTOPPAG,C.BLOQUEADO,"
        + "C.REPRESENTANTE,R.COMISION,R.JEFEZONA,J.COMISIONJ,RC.COMISION FROM CONTACTOS,CLIENTES C,"
        + "REPRESENTANTES R,REPRESENTANTES J,REPCOMISIONES RC WHERE TIPO=C.TIPO AND CODIGO=C.CODIGO AND "
        + "C.REPRESENTANTE*=R.CODIGO AND R.JEFEZONA*=J.CODIGO AND C.REPRESENTANTE*=RC.REPRESENTANTE AND "
        + "CODIGO*=RC.CLIENTE ";
    // With a tax id, the name search runs only if the id search misses; without one, the name
    // search runs directly. Email is tried only after the name search misses.
    boolean searchById = taxId != null, searchByName = taxId == null, searchByEmail = false;
    ResultSet result = null;
    if (searchById) {
      if (customerByIdStatement == null) {
        customerByIdStatement = prepareStatement2(sql + "ORDER BY TIPO,DNICIF,CODIGO INDEX TIPO='C',DNICIF=?");
        // Only the first row is read, so a fetch size of 1 is enough.
        customerByIdStatement.setFetchSize(1);
      }
      customerByIdStatement.setObject(1, taxId);
      result = customerByIdStatement.executeQuery();
      searchByName = !result.next();
    }
    if (searchByName) {
      if (customerByNameStatement == null) {
        customerByNameStatement = prepareStatement2(sql + "ORDER BY TIPO,NOMBREF,CODIGO INDEX TIPO='C',NOMBREF=?");
        customerByNameStatement.setFetchSize(1);
      }
      customerByNameStatement.setObject(1, name);
      result = customerByNameStatement.executeQuery();
      if (!result.next()) {
        // With no email to try, the customer counts as not found.
        if (email == null) return false; // not found
        searchByEmail = true;
      }
    }
    if (searchByEmail) {
      if (customerByEmailStatement == null) {
        customerByEmailStatement = prepareStatement2(sql + "ORDER BY TIPO,EMAIL,CODIGO INDEX TIPO='C',EMAIL=?");
        customerByEmailStatement.setFetchSize(1);
      }
      customerByEmailStatement.setObject(1, email);
      result = customerByEmailStatement.executeQuery();
      // no encontrado:
      if (!result.next()) return false;
    }

    // Si el cliente está bloqueado ---------------------------------------------------------------
    assert result != null;
    // If several customers match, the first row in the index order is used.
    Integer customerId = (Integer)result.getObject("CODIGO");
    // A blocked customer aborts the line instead of returning false, so no new customer is
    // inserted for it.
    if (result.getBoolean("C.BLOQUEADO"))
      failLine(lineNumber, "El cliente " + customerId + " está bloqueado.");
    // The commission comes from the per-customer value, else the representative's general rate,
    // else zero.
    BigDecimal repCommission = result.getBigDecimal("RC.COMISION"); // Comisión por cliente.
    BigDecimal jefeCommission = result.getBigDecimal("J.COMISIONJ"); // Comisión del jefe
    if (repCommission == null) repCommission = result.getBigDecimal("R.COMISION"); // Comisión general.
    // Rellena los campos de la cabecera -----------------------------------------------------------
    header.set("CODIGO", customerId);
    header.set("IVA", result, "C.IVA");
    header.set("MONEDA", result, "C.MONEDA");
    header.set("TPORTES", result, "C.TPORTES");
    header.set("FORMAPAGO", result, "C.FORMAPAGO");
    header.set("DTOCOM", result, "C.DTOCOM");
    header.set("DTOESP", result, "C.DTOESP");
    header.set("DTOPPAG", result, "C.DTOPPAG");
    header.set("REPRESENTANTE", result, "C.REPRESENTANTE"); // Representante
    header.set("COMISION", repCommission == null ? ZERO : repCommission);
    header.set("JEFEZONA", result, "R.JEFEZONA");
    header.set("COMISIONJ", jefeCommission == null ? ZERO : jefeCommission);
    return true;
  }

  /**
   * Returns the row's TIPOIVA only when the customer's IVA flag is set, otherwise null.
   */
  protected Integer getTaxType(SQLRow row) {
    return header.getBoolean("IVA") ? row.getInteger("TIPOIVA") : null;
  }

  /**
   * The article is created only when the lookup returns null. The new code is then loaded through
   * the same loader, so both paths return rows of the same shape.
   */
  private SQLRow findOrCreateArticle(String code, String sku, String name, String description, BigDecimal price)
      throws SQLException {
    SQLRow row = findArticle(code, sku, name);
    if (row == null) row = loadArticle(createArticle(code, sku, name, description, price));
    return row;
  }

  /**
   * Intenta encontrar el articulo. Si no lo encuentra devuelve null.
   */
  private SQLRow findArticle(String code, String sku, String name) throws SQLException {
    // Without a code, the article is looked up by the composite name that createArticle gives SKU
    // articles. For example, sku "A1" and name "Pen" give "SKU:A1 Pen", so an article created for
    // a SKU is found again on later lines.
    if (code == null) {
      assert sku != null && name != null;
      String searchName = truncate("SKU:" + sku + " " + name, 45);
      if (articleByNameStatement == null) {
        articleByNameStatement = prepareStatement2("SELECT CODIGO FROM ARTICULOS ORDER BY NOMBRE,CODIGO "
          + "INDEX NOMBRE=?");
        articleByNameStatement.setFetchSize(1);
      }
      articleByNameStatement.setObject(1, searchName);
      ResultSet result = articleByNameStatement.executeQuery();
      // If no article has that name, code stays null and loadArticle returns null.
      if (result.next()) code = result.getString("CODIGO");
    }
    return loadArticle(code);
  }

  private SQLRow loadArticle(String code) throws SQLException {
    if (code == null) return null;
    if (articleFinder == null) {
      articleFinder = new ArticleRowLoader();
      articleFinder.copyFrom(this);
    }
    Integer customerId = header.getInteger("CODIGO");
    // The lookup uses the current customer code and exchangeRate, both set by the customer step of
    // this document.
    return articleFinder.findArticle(code, "C", customerId, exchangeRate);
  }

  private String createArticle(String code, String sku, String name, String description, BigDecimal price)
      throws SQLException {
    // A SKU-only article gets a generated code and the "SKU:" name prefix, and its description
    // defaults to the raw name taken before the prefix is added.
    if (code == null) {
      assert sku != null && name != null;
      if (description == null) description = name;
      code = nextSkuCode();
      name = truncate("SKU:" + sku + " " + name, 45);
    }
    // A description identical to the final name is stored as null. In the SKU branch the prefixed
    // name differs from the raw name, so that description is kept.
    if (description != null && description.equals(name)) description = null;
    if (articleCreator == null) {
      articleCreator = new ArticleForm();
      articleCreator.attach(this);
    }
    Integer vatType = (Integer)articleRow.get("TIPOIVA");
    // rateCalculator is created by currentExchangeRate, which processLine calls for the first line
    // of each document before any article is created. A family without a VAT type uses a zero
    // rate.
    BigDecimal vatRate = vatType == null ? ZERO : rateCalculator.getVatRate(vatType);
    // Keys are defined before newRow builds the blank record.
    articleCreator.defineKeys();
    SQLRow row = articleCreator.newRow();
    row.set("CODIGO", code);
    row.set("NOMBRE", name);
    // FAMILIA takes the family code loaded by readHeader.
    row.set("FAMILIA", articleRow, "CODIGO");
    row.set("TIPOIVA", vatType);
    row.set("COSTEBRUTO", ZERO);
    row.set("COSTEFIJO", ZERO);
    // This overload copies the same-named column from the family row.
    row.set("COSTEMANUAL", articleRow);
    row.set("ESCALAC", articleRow);
    row.set("ESCALAV", articleRow);
    row.set("MARGENV", articleRow);
    row.set("MARGEN1", articleRow);
    row.set("MARGEN2", articleRow);
    row.set("MARGEN3", articleRow);
    row.set("MARGEN4", articleRow);
    row.set("MARGEN5", articleRow);
    // Only the first sale price takes the given amount; PVENTAIVA adds the VAT rate to it through
    // ArticlePricing.addVat.
    row.set("PVENTA1", price);
    row.set("PVENTA2", ZERO);
    row.set("PVENTA3", ZERO);
    row.set("PVENTA4", ZERO);
    row.set("PVENTA5", ZERO);
    row.set("PVENTAIVA", ArticlePricing.addVat(price, vatRate, 2));
    row.set("DESCUENTO1", articleRow);
    row.set("DESCUENTO2", articleRow);
    row.set("DESCUENTO3", articleRow);
    row.set("DESCUENTO4", articleRow);
    row.set("DESCUENTO5", articleRow);
    row.set("MEDIDA", articleRow);
    row.set("FORARTICETIQ", articleRow);
    row.set("FETIQN", articleRow);
    row.set("FETIQD", articleRow);
    row.set("FETIQT", articleRow);
    row.setNull("ETIQPVP");
    row.setNull("UNICAJA");
    row.set("PESO", ZERO);
    row.set("VOLUMEN", ZERO);
    row.set("REQUIV", articleRow);
    row.set("PSTOCKN", articleRow);
    row.setNull("CBARRAS");
    row.setNull("COMPEDMINIMO");
    row.set("PDTRECUNI", ZERO);
    row.set("PDTSERUNI", ZERO);
    row.setNull("SERTIP");
    row.setNull("CADUCIDAD");
    row.setNull("COMISION");
    row.setNull("COMISIONJ");
    row.set("VENTAS", articleRow);
    row.set("ABVENTAS", articleRow);
    row.set("COMPRAS", articleRow);
    row.set("ABCOMPRAS", articleRow);
    row.set("OCULTO", false);
    row.set("DESCRIP", description);
    // The inserted code is returned so findOrCreateArticle can load the full row.
    articleCreator.insertRecord();
    return code;
  }

  /**
   * Codes have the form "SKU#" plus 11 digits, 15 characters in all. Rows are read in descending
   * code order, and the first well-formed code found is taken as the last number. For example,
   * "SKU#00000000041" gives "SKU#00000000042"; with no match the result is "SKU#00000000001".
   */
  private String nextSkuCode() throws SQLException {
    if (lastSkuStatement == null) {
      lastSkuStatement = prepareStatement2("SELECT CODIGO FROM ARTICULOS ORDER BY CODIGO DESC "
          + "INDEX CODIGO>?,CODIGO<?");
    }
    Integer lastNumber = 0;
    lastSkuStatement.setObject(1, "SKU#99999999999");
    lastSkuStatement.setObject(2, "SKU#00000000000");
    ResultSet result = lastSkuStatement.executeQuery();
    while (result.next()) {
      String code = result.getString("CODIGO");
      // Codes of the wrong length, or with a non-digit after the prefix, are skipped.
      if (code.length() != 15) continue;
      boolean digits = true;
      for (int i = 4; i < 15; i++)
        if (!isDigit(code.charAt(i))) digits = false;
      if (digits) {
        lastNumber = Integer.parseInt(code.substring(4));
        break;
      }
    }
    lastNumber = lastNumber + 1;
    String number = lastNumber.toString();
    StringBuilder builder = new StringBuilder();
    builder.append("SKU#");
    // Zeros pad the number to 11 digits; for 42 that is nine zeros.
    for (int i = 0; i < 11 - number.length(); i++) builder.append("0");
    builder.append(number);
    assert builder.length() == 15;
    return builder.toString();
  }

  private BigDecimal currentExchangeRate() throws SQLException {
    if (rateCalculator == null) {
      rateCalculator = new ArticlePricing();
      rateCalculator.copyFrom(this);
    }
    // The rate is looked up for the customer's currency on the document date.
    return rateCalculator.getExchangeRate(header.getInteger("MONEDA"), documentDate);
  }

  private void failLine(Integer lineNumber, String message) throws SQLException {
    // The line number and a final period are added around every message.
    throw new SQLException("Línea: " + lineNumber + ". " + message + ".");
  }

  /**
   * Character.isDigit and isLetter accept any Unicode letter or digit, not only ASCII.
   */
  private String sanitizeCode(String value) {
    if (value == null) return null;
    int length = value.length();
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < length; i++) {
      char c = value.charAt(i);
      if (isDigit(c) || isLetter(c)) builder.append(c);
    }
    return truncate(builder.toString(), 15);
  }

  /**
   * The value is trimmed before it is cut, so a blank value becomes an empty string rather than
   * null.
   */
  private String truncate(String value, int length) {
    if (value != null) {
      value = value.trim();
      if (value.length() > length) value = value.substring(0, length);
    }
    return value;
  }

  /**
   * Cierra las sentencias y las tareas auxiliares.
   */
  @Override
  public void close() throws SQLException {
    // Each statement is nulled after closing, so a later use prepares it again.
    closeResource(customerByIdStatement);
    customerByIdStatement = null;
    closeResource(customerByNameStatement);
    customerByNameStatement = null;
    closeResource(customerByEmailStatement);
    customerByEmailStatement = null;
    closeResource(lastSkuStatement);
    lastSkuStatement = null;
    closeResource(articleByNameStatement);
    articleByNameStatement = null;

    // The helper tasks created lazily during the import are released here.
    closeResource(articleCreator);
    closeResource(customerCreator);
    closeResource(articleFinder);
    closeResource(rateCalculator);
  }
}
