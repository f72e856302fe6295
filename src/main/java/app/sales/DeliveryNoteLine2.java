/*
 * Maintains the lines of a supplier delivery note in COMALBLIN and keeps every dependent record in
 * step with each line: the note total, the supplier's pending balance, stock movements, serial
 * numbers, labels, the supplier price list, linked purchase order lines and available credit.
 * Insert, update and delete first load the note header, then hand over to a CanonLines calculator,
 * which calls back into addRow, updateRow or deleteRow. Each write first reverses the old line's
 * effects with negated amounts and then applies the new line's effects. Prepared statements and
 * helper objects are created on first use and released in close.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

import lombok.SneakyThrows;

public class DeliveryNoteLine2 extends RecordForm implements LineContext
{
  /**
   * True when assertions are disabled for this class, so the assertion checks below are skipped.
   */
  static final boolean assertionsDisabled = !DeliveryNoteLine2.class.desiredAssertionStatus();
  private PreparedStatement labelConfigQuery;
  private PreparedStatement deliveryNoteQuery;
  private PreparedStatement updateTotalStatement;
  private PreparedStatement priceQuery;
  private PreparedStatement priceInsert;
  private PreparedStatement priceUpdate;
  private PreparedStatement priceRefUpdate;
  private PreparedStatement lineQuery;
  private PreparedStatement serialQuery;
  private PreparedStatement serialExpiryUpdate;
  private PreparedStatement serialCostUpdate;
  private RecordForm labelDoc;
  private BalanceUpdater stockMoves;
  private CreditAvailability riskHelper;
  private SerialWriter serialNumberer;
  private StockMovementWriter stockHelper;
  private PurchaseOrderLine orderLinks;
  private CanonLines calculator;
  /**
   * Supplier of the note last loaded by loadHeader; getTariffId returns it.
   */
  private Integer supplierCode;
  /**
   * Cost scale from PARGEST, cached until close.
   */
  private Integer decimalsCache;
  /**
   * Reused command array for PurchaseOrderLine; it is cleared before each use.
   */
  private XArray params = new XArray();

  /**
   * Header discounts and exchange rate, set by loadHeader or updateCosts and read by computeCost.
   */
  private BigDecimal dtoCom;
  private BigDecimal dtoEsp;
  private BigDecimal dtoPpag;
  private BigDecimal cambio;
  /**
   * Optional flag from the INSERT command, exposed through isRecalc and hasCanons.
   */
  private boolean recalc = true;

  /**
   * Dispatches on the command name: an INSERT with a map of values, a CANONES run for one note, or
   * any other command, which locks the stock tables and goes to the base form.
   */
  @Override
  public void execute(XArray command) throws SQLException {
    if (("INSERT".equals(command.get(0))) && ((command.get(1) instanceof XMap))) {
      insertFromMap(command);
    } else if ("CANONES".equals(command.get(0))) {
      // The second element is the note key array.
      if (!assertionsDisabled) if (command.size() != 2) throw new AssertionError(); processCanons((XArray)command.get(1));
    } else {
      lockStockTables();
      ensureCalculator();
      super.execute(command);
    }
  }

  /**
   * Adds the serial, the note total, the available credit and the canon flag to the row type.
   * updateTotals and updateRisk write some of these to the result row.
   */
  @Override
  protected void defineRowType(SQLRowType rowType)
  {
    super.defineRowType(rowType);
    rowType.add("ARTSERIE", Types.CHAR);
    rowType.add("TOTALBARAN", Types.DECIMAL);
    rowType.add("RIESGODISP", Types.DECIMAL);
    rowType.add("CANONES", Types.BIT);
  }

  /**
   * Opens COMALBLIN on its composite key of supplier, date, number and line, and makes sure the
   * calculator exists.
   */
  @Override
  public void open() throws SQLException
  {
    String key = "PROVEEDOR,FECHA,NUMERO,LINEA";
    openTable("COMALBLIN", key, key);
    ensureCalculator();
  }

  // Name the procedures that write purchase note lines use for opening this form.
  void refreshLines() throws SQLException { open(); }

  public void openByKey() throws SQLException {
    bindTable("COMALBLIN", "PROVEEDOR,FECHA,NUMERO,LINEA", true);
    ensureCalculator();
  }

  /**
   * Creates the CanonLines calculator once and attaches it to this form. insert, update, delete
   * and processCanons all rely on it.
   */
  private void ensureCalculator()
  {
    if (this.calculator == null) {
      this.calculator = new CanonLines();
      this.calculator.attach(this);
    }
  }

  /**
   * Handles a command of the form INSERT, value map, optional Boolean. For example, INSERT, map,
   * false inserts the line with recalc set to false.
   */
  private void insertFromMap(XArray command)
    throws SQLException
  {
    if (!assertionsDisabled) if (!"INSERT".equals(command.get(0))) throw new AssertionError();
    if (!assertionsDisabled) if ((command.size() != 2) && (command.size() != 3)) throw new AssertionError();
    // The table must be open and the stock tables locked before the row is filled.
    open();
    lockStockTables();

    // The record's values that are not columns (REFERENCIA, CADUCIDAD, UBICACION) are read as the command's parameters.
    setAttributes(command);
    getRow().set((XMap)command.get(1));

    if (command.size() == 3) this.recalc = ((Boolean)command.get(2)).booleanValue();
    insert();
  }

  public boolean hasCanons() {
    return recalc;
  }

  /** The result row, which carries the note's total, is the note's row (getHeader), apart from the line rows that CanonLines resets for each canon line. */
  @Override
  public SQLRow getResultRow()
  {
    return getHeader();
  }

  /**
   * Loads the header for the note given by the key, then lets the calculator process its canon
   * lines.
   */
  private void processCanons(XArray key)
    throws SQLException
  {
    open();
    lockStockTables();

    SQLRow row = getRow();

    // key holds supplier, date and number of the delivery note
    Iterator iterator = key.iterator();
    row.set("PROVEEDOR", iterator.next());
    row.set("FECHA", iterator.next());
    row.set("NUMERO", iterator.next());
    // The key must hold exactly three values.
    if (!assertionsDisabled) if (iterator.hasNext()) throw new AssertionError();

    loadHeader(row, true);
    this.calculator.load(this);
  }

  /**
   * Recomputes the line cost and the serial cost with discounts and an exchange rate passed in,
   * instead of those from the header. It then writes the row through the base update, which
   * bypasses the header check and the calculator.
   */
  public void updateCosts(BigDecimal dtoCom, BigDecimal dtoEsp, BigDecimal dtoPpag, BigDecimal cambio)
    throws SQLException
  {
    this.dtoCom = dtoCom;
    this.dtoEsp = dtoEsp;
    this.dtoPpag = dtoPpag;
    this.cambio = cambio;

    ResultSet articleData = queryArticle(getRow().getString("ARTICULO"));
    updateLineCost(articleData);
    updateSerialCost(articleData);
    super.update();
  }

  /**
   * The insert is routed through the calculator, which is expected to call back into addRow. The
   * header must load first so that an invoiced note is refused before anything is written.
   */
  @Override
  public void insert()
    throws SQLException
  {
    loadHeader(getRow(), true);
    this.calculator.insert(this);
  }

  /**
   * Writes a new line. The order matters: the discounts, the resolved serial, COSTEMC and the
   * serial data must all be in the row before insertRecord, and the price list and other effects
   * are applied only after the row exists.
   */
  @Override
  public void addRow()
    throws SQLException
  {
    SQLRow row = getRow();

    Integer supplier = row.getInteger("PROVEEDOR");
    XDate date = row.getDate("FECHA");
    String number = row.getString("NUMERO");

    String article = row.getString("ARTICULO");
    String serial = row.getString("ARTSERIE");
    BigDecimal units = row.getBigDecimal("UNIDADES");
    Integer boxes = row.getInteger("CAJAS");
    String reference = (String)getParam("REFERENCIA");
    Boolean cancelRest = (Boolean)getParam("ANULARRESTO");

    // A line with an article must have nonzero units. A line without an article may have zero
    // units.
    if (!assertionsDisabled) if ((article != null) && (units.signum() == 0)) throw new AssertionError();

    applyDiscounts();

    ResultSet articleData = queryArticle(article);
    serial = resolveSerial(article, articleData, serial);
    row.set("ARTSERIE", serial);
    updateLineCost(articleData);
    updateSerialData(articleData);

    insertRecord();

    updatePriceList(reference);
    applyLine(supplier, date, number, article, articleData, serial, units, boxes, cancelRest, true);
  }

  /**
   * The importers write a line through insertLine: the same as an insert.
   */
  @Override
  public void insertLine()
    throws SQLException
  {
    insert();
  }

  @Override
  public void update()
    throws SQLException
  {
    loadHeader(getRow(), true);
    this.calculator.update(this);
  }

  /**
   * Rewrites a line. reverseLine undoes the old row's amount, stock, order and credit effects
   * before the new values are applied.
   */
  @Override
  public void updateRow()
    throws SQLException
  {
    SQLRow row = getRow();
    SQLRow oldRow = getOldRow();

    Integer supplier = row.getInteger("PROVEEDOR");
    XDate date = row.getDate("FECHA");
    String number = row.getString("NUMERO");

    String article = row.getString("ARTICULO");
    String serial = row.getString("ARTSERIE");
    BigDecimal units = row.getBigDecimal("UNIDADES");
    Integer boxes = row.getInteger("CAJAS");
    String reference = (String)getParam("REFERENCIA");

    if (!assertionsDisabled) if ((article != null) && (units.signum() == 0)) throw new AssertionError();

    applyDiscounts();

    ResultSet articleData = queryArticle(article);
    reverseLine(supplier, date, number);
    updateLineCost(articleData);

    // a changed article or serial has to be resolved again
    boolean sameSerial = (valuesEqual(article, oldRow.get("ARTICULO"))) && (valuesEqual(serial, oldRow.get("ARTSERIE")));
    if (!sameSerial) {
      serial = resolveSerial(article, articleData, serial);
      row.set("ARTSERIE", serial);
    }
    updateSerialData(articleData);

    super.update();
    updatePriceList(reference);
    // cancelRest is TRUE only for a line with no article and zero units, and otherwise null.
    // Labels are rebuilt only when the serial or the units changed; for example, a price change
    // alone keeps the existing label.
    applyLine(supplier, date, number, article, articleData, serial, units, boxes, (article == null) && (units.signum() == 0) ? Boolean.TRUE : null, (!sameSerial) || (!valuesEqual(units, oldRow.get("UNIDADES"))));

    // The old serial is removed through SerialWriter once the line has been rewritten.
    if (!sameSerial) refreshSerial();
  }

  @Override
  public void delete()
    throws SQLException
  {
    loadHeader(getOldRow(), true);
    this.calculator.delete(this);
  }

  /**
   * Deleting a line reverses its effects, removes its label, deletes the row and then removes its
   * old serial, in that order.
   */
  @Override
  public void deleteRow()
    throws SQLException
  {
    SQLRow row = getOldRow();
    reverseLine(row.getInteger("PROVEEDOR"), row.getDate("FECHA"), row.getString("NUMERO"));
    printLabelRow();
    super.delete();
    refreshSerial();
  }

  // The line discount goes to DTO1 as a net price and must match the combined discounts
  private void applyDiscounts()
    throws SQLException
  {
    SQLRow row = getRow();
    setField("DTO1", row.get("DESCUENTO"));
    setField("DTO2", Numbers.ZERO);
    setField("DTO3", Numbers.ZERO);
    setField("NETO", Boolean.valueOf(true));
    BigDecimal discount = row.getBigDecimal("DESCUENTO");
    BigDecimal dto1 = row.getBigDecimal("DTO1");
    BigDecimal dto2 = row.getBigDecimal("DTO2");
    BigDecimal dto3 = row.getBigDecimal("DTO3");
    if (discount.compareTo(ArticlePricing.combineDiscounts(new BigDecimal[] { dto1, dto2, dto3 })) != 0)
      throw new SQLException();
  }

  /**
   * Reads the note header, storing the supplier, the header discounts and the exchange rate for
   * later cost calculations. It throws if the note does not exist, and throws if FACFECHA is set
   * and rejectInvoiced is true.
   */
  private void loadHeader(SQLRow row, boolean rejectInvoiced)
    throws SQLException
  {
    this.supplierCode = row.getInteger("PROVEEDOR");
    XDate date = row.getDate("FECHA");
    String number = row.getString("NUMERO");

    if (this.deliveryNoteQuery == null) this.deliveryNoteQuery = prepareStatement2("SELECT EXCLUSIVE DTOCOM,DTOESP,DTOPPAG,CAMBIO,FACFECHA,TOTALBARAN FROM COMALBARANES WHERE PROVEEDOR=? AND FECHA=? AND NUMERO=?");
    int i = 1;
    this.deliveryNoteQuery.setObject(i++, this.supplierCode);
    this.deliveryNoteQuery.setObject(i++, date);
    this.deliveryNoteQuery.setObject(i++, number);
    ResultSet header = this.deliveryNoteQuery.executeQuery();
    if (!header.next()) throw new SQLException("El albarán " + this.supplierCode + "." + date.getDMY() + "." + number + " no existe.");
    if ((rejectInvoiced) && (header.getObject("FACFECHA") != null)) throw new SQLException("En los albaranes facturados no se pueden modificar las líneas.");

    this.dtoCom = header.getBigDecimal("DTOCOM");
    this.dtoEsp = header.getBigDecimal("DTOESP");
    this.dtoPpag = header.getBigDecimal("DTOPPAG");
    this.cambio = header.getBigDecimal("CAMBIO");

    // The result row takes the note's current total from the header, and updateTotals then adds
    // each line amount to it.
    getResultRow().set("TOTALBARAN", header);
  }

  /**
   * Applies one line's effects. The discounted amount is added to the supplier's PDTFACT balance
   * and to the note total. Article lines also get a purchase stock movement and, if asked, a new
   * label; the linked order line and the available credit are refreshed last.
   */
  private void applyLine(Integer supplier, XDate date, String number, String article, ResultSet articleData, String serial, BigDecimal units, Integer boxes, Boolean cancelRest, boolean updateLabels)
    throws SQLException
  {
    SQLRow row = getRow();

    Integer warehouse = row.getInteger("ALMACEN");
    BigDecimal amount = ArticlePricing.applyDiscountTotal(units, row.getBigDecimal("PRECIO"), row.getBigDecimal("DESCUENTO"));

    postStockMove(supplier, amount);
    updateTotals(supplier, date, number, amount);

    if (article != null) {
      addStockMove("COMPRAS", article, serial, true, warehouse, date, units, boxes, false);
      if (updateLabels) applyLabels(warehouse, article, articleData, serial, units, boxes);
    }
    updateOrderLine(row, article, units, cancelRest);
    updateRisk(supplier);
  }

  /**
   * Mirror of applyLine for the old row, with the amount, units and boxes negated. For example, an
   * old amount of 50 posts -50 here, so a new amount of 60 posted by applyLine leaves a net change
   * of +10.
   */
  private void reverseLine(Integer supplier, XDate date, String number)
    throws SQLException
  {
    SQLRow row = getOldRow();

    String article = row.getString("ARTICULO");
    String serial = row.getString("ARTSERIE");
    Integer warehouse = row.getInteger("ALMACEN");
    BigDecimal units = row.getBigDecimal("UNIDADES");
    Integer boxes = row.getInteger("CAJAS");
    BigDecimal amount = ArticlePricing.applyDiscountTotal(units, row.getBigDecimal("PRECIO"), row.getBigDecimal("DESCUENTO")).negate();

    postStockMove(supplier, amount);
    updateTotals(supplier, date, number, amount);

    // A null old box count is passed on as null, as applyLine does.
    if (article != null) addStockMove("COMPRAS", article, serial, false, warehouse, date, units.negate(), boxes == null ? null : Integer.valueOf(-boxes.intValue()), false);
    updateOrderLine(row, article, units.negate(), null);
    updateRisk(supplier);
  }

  /**
   * Records the line's price and discounts as the supplier's price for the article. Lines without
   * an article and canon lines are skipped.
   */
  private void updatePriceList(String reference)
    throws SQLException
  {
    SQLRow row = getRow();
    String article = row.getString("ARTICULO");
    if ((article == null) || (!row.isNull("CANON"))) return;

    Integer supplier = row.getInteger("PROVEEDOR");
    BigDecimal price = row.getBigDecimal("PRECIO");
    BigDecimal discount = row.getBigDecimal("DESCUENTO");
    BigDecimal dto1 = row.getBigDecimal("DTO1");
    BigDecimal dto2 = row.getBigDecimal("DTO2");
    BigDecimal dto3 = row.getBigDecimal("DTO3");
    Boolean net = (Boolean)row.get("NETO");
    XDate date = row.getDate("FECHA");

    if (this.priceQuery == null) this.priceQuery = prepareStatement2("SELECT EXCLUSIVE FECHA,REFERENCIA FROM TARIFASPRO WHERE ARTICULO=? AND PROVEEDOR=?");
    this.priceQuery.setObject(1, article);
    this.priceQuery.setObject(2, supplier);
    ResultSet priceRow = this.priceQuery.executeQuery();

    if (priceRow.next()) {
      XDate priceDate = (XDate)priceRow.getObject(1);
      // When no reference is given, the stored reference is kept.
      if (reference == null) reference = priceRow.getString("REFERENCIA");
      int i;
      // a newer price only gets its reference updated
      if ((priceDate != null) && (priceDate.compareTo(date) > 0)) {
        if (this.priceRefUpdate == null) this.priceRefUpdate = prepareStatement2("UPDATE TARIFASPRO SET REFERENCIA=? WHERE ARTICULO=? AND PROVEEDOR=?");
        i = 1;
        this.priceRefUpdate.setObject(i++, reference);
        this.priceRefUpdate.setObject(i++, article);
        this.priceRefUpdate.setObject(i++, supplier);
        if (this.priceRefUpdate.executeUpdate() == 0) throw new SQLException("No se ha podido actualizar el albarán");
      } else {
        if (this.priceUpdate == null) this.priceUpdate = prepareStatement2("UPDATE TARIFASPRO SET REFERENCIA=?,PRECIO=?,DESCUENTO=?,DTO1=?,DTO2=?,DTO3=?,NETO=?,FECHA=? WHERE ARTICULO=? AND PROVEEDOR=?");
        i = 1;
        this.priceUpdate.setObject(i++, reference);
        this.priceUpdate.setObject(i++, price);
        this.priceUpdate.setObject(i++, discount);
        this.priceUpdate.setObject(i++, dto1);
        this.priceUpdate.setObject(i++, dto2);
        this.priceUpdate.setObject(i++, dto3);
        this.priceUpdate.setObject(i++, net);
        this.priceUpdate.setObject(i++, date);
        this.priceUpdate.setObject(i++, article);
        this.priceUpdate.setObject(i++, supplier);
        if (this.priceUpdate.executeUpdate() == 0) throw new SQLException("No se ha podido actualizar el albarán");
      }
    } else {
      // No price row exists for this article and supplier yet, so one is created.
      if (this.priceInsert == null) this.priceInsert = prepareStatement2("INSERT INTO TARIFASPRO (ARTICULO,PROVEEDOR,REFERENCIA,PRECIO,DESCUENTO,DTO1,DTO2,DTO3,NETO,FECHA) VALUES (?,?,?,?,?,?,?,?,?,?)");
      int j = 1;
      this.priceInsert.setObject(j++, article);
      this.priceInsert.setObject(j++, supplier);
      this.priceInsert.setObject(j++, reference);
      this.priceInsert.setObject(j++, price);
      this.priceInsert.setObject(j++, discount);
      this.priceInsert.setObject(j++, dto1);
      this.priceInsert.setObject(j++, dto2);
      this.priceInsert.setObject(j++, dto3);
      this.priceInsert.setObject(j++, net);
      this.priceInsert.setObject(j++, date);
      this.priceInsert.executeUpdate();
    }
  }

  /**
   * Creates the BalanceUpdater once from this form's context, then adds the amount to the
   * supplier's PDTFACT balance under type P.
   */
  private void postStockMove(Integer supplier, BigDecimal amount) throws SQLException {
    if (this.stockMoves == null) {
      this.stockMoves = new BalanceUpdater();
      this.stockMoves.copyFrom(this);
    }
    this.stockMoves.applyAmount("P", supplier, "PDTFACT", amount);
  }

  /**
   * Adds the amount to the stored note total, throwing if no note row matched, and to the total in
   * the result row. For example, a total of 200 with an amount of -50 becomes 150.
   */
  private void updateTotals(Integer supplier, XDate date, String number, BigDecimal amount)
    throws SQLException
  {
    if (this.updateTotalStatement == null) this.updateTotalStatement = prepareStatement2("UPDATE COMALBARANES SET TOTALBARAN=TOTALBARAN+? WHERE PROVEEDOR=? AND FECHA=? AND NUMERO=?");
    int i = 1;
    this.updateTotalStatement.setObject(i++, amount);
    this.updateTotalStatement.setObject(i++, supplier);
    this.updateTotalStatement.setObject(i++, date);
    this.updateTotalStatement.setObject(i++, number);
    if (this.updateTotalStatement.executeUpdate() == 0) throw new SQLException("No se ha podido actualizar el albarán");

    SQLRow resultRow = getResultRow();
    resultRow.set("TOTALBARAN", resultRow.getBigDecimal("TOTALBARAN").add(amount));
  }
  /**
   * Replaces the line's label: any old one is removed before a new one is created.
   */
  private void applyLabels(Integer warehouse, String article, ResultSet articleData, String serial, BigDecimal units, Integer boxes) throws SQLException {
    printLabelRow();
    createLabel(warehouse, article, articleData, serial, units, boxes);
  }

  /**
   * Deletes the ARTICETIQ record named by the old row's ETIQUETA, if there is one. ETIQUETA is
   * then cleared, so a second call does nothing.
   */
  private void printLabelRow() throws SQLException {
    SQLRow row = getOldRow();
    Object label = row.get("ETIQUETA");
    if (label == null) return;

    if (this.labelDoc == null) {
      this.labelDoc = new RecordForm();
      this.labelDoc.attach(this);
    }
    this.labelDoc.bindTable("ARTICETIQ", "CODIGO", true);
    this.labelDoc.getOldRow().set("CODIGO", label);
    this.labelDoc.delete();

    row.setNull("ETIQUETA");
  }

  /**
   * The label count comes from the article's FETIQN, FETIQD and FETIQT settings together with the
   * units and boxes. A count of 0 creates no label.
   */
  private void createLabel(Integer warehouse, String article, ResultSet articleData, String serial, BigDecimal units, Integer boxes) throws SQLException
  {
    int count = LabelSource.computeUnitCount(articleData.getInt("FETIQN"), articleData.getInt("FETIQD"), articleData.getString("FETIQT"), units, boxes);
    if (count == 0) return;

    if (this.labelDoc == null) {
      this.labelDoc = new RecordForm();
      this.labelDoc.attach(this);
    }
    this.labelDoc.bindTable("ARTICETIQ", "CODIGO", true);
    SQLRow labelRow = this.labelDoc.getRow();
    labelRow.set("ALMACEN", warehouse);
    labelRow.set("ARTICULO", article);
    labelRow.set("SERIE", serial);
    labelRow.set("NUMERO", Integer.valueOf(count));
    this.labelDoc.insert();

    // The CODIGO of the inserted label is linked to the line, and the line is written again to
    // store it.
    getRow().set("ETIQUETA", labelRow.get("CODIGO"));
    super.update();
  }

  /**
   * Returns null for a line without an article. Otherwise the result set is already moved to its
   * row, so callers read columns from it directly.
   */
  private ResultSet queryArticle(String article) throws SQLException {
    if (article == null) return null;

    if (this.labelConfigQuery == null) {
      // In BD4 a NULL SERTIP keeps the article's row in this join, with a null serial type and
      // numbering.
      this.labelConfigQuery = prepareStatement2("SELECT EXCLUSIVE FETIQN,FETIQD,FETIQT,SERTIP,ESCALAC,T.NUMERACION FROM ARTICULOS,ARTSERTIP T WHERE CODIGO=? AND SERTIP=T.CODIGO");
    }
    this.labelConfigQuery.setObject(1, article);
    ResultSet articleData = this.labelConfigQuery.executeQuery();
    articleData.next();
    return articleData;
  }

  /**
   * Returns the serial unchanged when there is no article data or no serial, or when the article
   * has no serial type. Otherwise SerialWriter saves the serial with the line cost and the
   * optional CADUCIDAD and UBICACION parameters, and its return value becomes the line's serial.
   */
  private String resolveSerial(String article, ResultSet articleData, String serial)
    throws SQLException
  {
    if ((articleData == null) || (serial == null)) return serial;
    Integer serialType = (Integer)articleData.getObject("SERTIP");
    if (serialType == null) return serial;
    if (this.serialNumberer == null) {
      this.serialNumberer = new SerialWriter();
      this.serialNumberer.copyFrom(this);
    }

    String numbering = articleData.getString("T.NUMERACION");
    BigDecimal cost = costFor(articleData);
    XDate expiry = (XDate)getParam("CADUCIDAD");
    String location = (String)getParam("UBICACION");

    String result = this.serialNumberer.save(article, serialType, numbering, serial, cost, expiry, location);

    return result;
  }

  /**
   * Does nothing unless all four order key fields are set. Otherwise it sends an IUPDATE for
   * COMPEDLIN with the order key, the article and the units; cancelRest is added only when it is
   * not null.
   */
  private void updateOrderLine(SQLRow row, String article, BigDecimal units, Boolean cancelRest) throws SQLException {
    Object orderYear = row.get("PEDANYO");
    Object orderSeries = row.get("PEDSERIE");
    Object orderNumber = row.get("PEDNUMERO");
    Object orderLine = row.get("PEDLINEA");
    if ((orderYear == null) || (orderSeries == null) || (orderNumber == null) || (orderLine == null)) return;

    if (this.orderLinks == null) {
      this.orderLinks = new PurchaseOrderLine();
      this.orderLinks.attach(this);
    }
    this.params.clear();
    this.params.add("IUPDATE");
    this.params.add("COMPEDLIN");
    this.params.add(orderYear);
    this.params.add(orderSeries);
    this.params.add(orderNumber);
    this.params.add(orderLine);
    this.params.add(article);
    this.params.add(units);
    if (cancelRest != null) this.params.add(cancelRest);
    this.orderLinks.execute(this.params);
  }

  /**
   * Stores the supplier's available credit, as PurchaseOrderLine... no, as CreditAvailability
   * reports it, in the result row's RIESGODISP.
   */
  private void updateRisk(Integer supplier) throws SQLException {
    if (this.riskHelper == null) {
      this.riskHelper = new CreditAvailability();
      this.riskHelper.copyFrom(this);
    }
    getResultRow().set("RIESGODISP", this.riskHelper.availableCredit("P", supplier));
  }

  /**
   * SneakyThrows lets the SQLException from SerialWriter escape without being declared.
   */
  @SneakyThrows
  private void refreshSerial() {
    // Uses the old row, so the serial removed is the one the line had before the change.
    String article = getOldRow().getString("ARTICULO");
    String serial = getOldRow().getString("ARTSERIE");
    if ((article == null) || (serial == null)) return;

    if (this.serialNumberer == null) {
      this.serialNumberer = new SerialWriter();
      this.serialNumberer.copyFrom(this);
    }
    this.serialNumberer.delete(article, serial);
  }

  /**
   * Rebuilds the label for the current row. Nothing happens for a line without an article.
   */
  public void createLabels()
    throws SQLException
  {
    SQLRow row = getRow();
    Integer warehouse = row.getInteger("ALMACEN");
    String article = row.getString("ARTICULO");
    String serial = row.getString("ARTSERIE");
    BigDecimal units = row.getBigDecimal("UNIDADES");
    Integer boxes = row.getInteger("CAJAS");
    if (article != null)
      applyLabels(warehouse, article, queryArticle(article), serial, units, boxes);
  }

  /**
   * Creates the StockMovementWriter once, sharing it with addStockMove, and locks the stock
   * tables.
   */
  protected void lockStockTables()
    throws SQLException
  {
    if (this.stockHelper == null) {
      this.stockHelper = new StockMovementWriter();
      this.stockHelper.copyFrom(this);
    }
    this.stockHelper.lockTables();
  }

  protected void addStockMove(String type, String article, String serial, boolean forward, Integer warehouse, XDate date, BigDecimal units, Integer boxes, boolean forced)
    throws SQLException
  {
    if (this.stockHelper == null) {
      this.stockHelper = new StockMovementWriter();
      this.stockHelper.copyFrom(this);
    }
    this.stockHelper.registerMovement(type, article, serial, forward, warehouse, date, units, boxes, forced);
  }

  /**
   * COSTEMC holds the unit cost after all discounts, converted with the exchange rate.
   */
  private void updateLineCost(ResultSet articleData)
    throws SQLException
  {
    getRow().set("COSTEMC", computeCost(articleData));
  }

  /**
   * Applies the line discount and the three header discounts to PRECIO, multiplies by cambio and
   * rounds HALF_UP to the cost scale. With a scale of 2, for example, 12.3456 becomes 12.35.
   */
  private BigDecimal computeCost(ResultSet articleData)
    throws SQLException
  {
    int scale = getDecimals(articleData);
    SQLRow row = getRow();
    return ArticlePricing.applyDiscounts(row.getBigDecimal("PRECIO"), 6, new BigDecimal[] { row.getBigDecimal("DESCUENTO"), this.dtoCom, this.dtoEsp, this.dtoPpag }).multiply(this.cambio).setScale(scale, RoundingMode.HALF_UP);
  }

  protected BigDecimal costFor(ResultSet articleData)
    throws SQLException
  {
    return computeCost(articleData);
  }

  /**
   * Used by updateCosts. When the serial's stored PCOSTE differs from the new cost, it is
   * overwritten and PVENTAPDT is set to true. It throws if the serial row is missing.
   */
  private void updateSerialCost(ResultSet articleData)
    throws SQLException
  {
    SQLRow row = getRow();
    if (row.isNull("ARTSERIE")) return;

    String article = row.getString("ARTICULO");
    String serial = row.getString("ARTSERIE");
    BigDecimal cost = costFor(articleData);

    if (valuesEqual(cost, querySerial(article, serial).getBigDecimal("PCOSTE"))) return;

    if (this.serialCostUpdate == null) this.serialCostUpdate = prepareStatement2("UPDATE ARTSERIES SET PCOSTE=?,PVENTAPDT=TRUE WHERE ARTICULO=? AND SERIE=?");
    int i = 1;
    this.serialCostUpdate.setObject(i++, cost);
    this.serialCostUpdate.setObject(i++, article);
    this.serialCostUpdate.setObject(i++, serial);
    if (this.serialCostUpdate.executeUpdate() == 0) throw new SQLException();
  }

  /**
   * Writes the cost, expiry and location to the serial. Expiry and location come from the
   * parameters when present and otherwise keep their stored values; nothing is written if none of
   * the three changed.
   */
  private void updateSerialData(ResultSet articleData) throws SQLException {
    SQLRow row = getRow();
    if (row.isNull("ARTSERIE")) return;

    String article = row.getString("ARTICULO");
    String serial = row.getString("ARTSERIE");
    BigDecimal cost = costFor(articleData);

    ResultSet serialRow = querySerial(article, serial);
    boolean costChanged = !valuesEqual(cost, serialRow.getBigDecimal("PCOSTE"));
    XDate expiry = hasParam("CADUCIDAD") ? (XDate)getParam("CADUCIDAD") : (XDate)serialRow.getObject("CADUCIDAD");
    String location = hasParam("UBICACION") ? (String)getParam("UBICACION") : serialRow.getString("UBICACION");

    if ((!costChanged) && (valuesEqual(expiry, serialRow.getObject("CADUCIDAD"))) && (valuesEqual(location, serialRow.getObject("UBICACION")))) return;

    // PVENTAPDT OR the changed flag never clears a pending flag. For example, true stays true when
    // the cost is unchanged, and false becomes true when it changed.
    if (this.serialExpiryUpdate == null) this.serialExpiryUpdate = prepareStatement2("UPDATE ARTSERIES SET PCOSTE=?,PVENTAPDT=(PVENTAPDT OR ?),CADUCIDAD=?,UBICACION=? WHERE ARTICULO=? AND SERIE=?");
    int i = 1;
    this.serialExpiryUpdate.setObject(i++, cost);
    this.serialExpiryUpdate.setObject(i++, Boolean.valueOf(costChanged));
    this.serialExpiryUpdate.setObject(i++, expiry);
    this.serialExpiryUpdate.setObject(i++, location);
    this.serialExpiryUpdate.setObject(i++, article);
    this.serialExpiryUpdate.setObject(i++, serial);
    if (this.serialExpiryUpdate.executeUpdate() == 0) throw new SQLException();
  }

  /**
   * Returns the ARTSERIES row for the article and serial, already moved to its row.
   */
  private ResultSet querySerial(String article, String serial) throws SQLException {
    if (this.serialQuery == null) this.serialQuery = prepareStatement2("SELECT EXCLUSIVE PCOSTE,CADUCIDAD,UBICACION FROM ARTSERIES WHERE ARTICULO=? AND SERIE=?");
    this.serialQuery.setObject(1, article);
    this.serialQuery.setObject(2, serial);
    ResultSet serialRow = this.serialQuery.executeQuery();
    serialRow.next();
    return serialRow;
  }

  /**
   * Reports type P for the calculator, the same type used for the balance and the credit queries.
   */
  @Override
  public String getTransactionType() {
    return "P";
  }

  /**
   * Returns the supplier from the last loaded header.
   */
  @Override
  public Integer getTariffId() {
    return this.supplierCode;
  }

  /**
   * Returns the exchange rate of the current note.
   */
  @Override
  public BigDecimal getBaseAmount() {
    return this.cambio;
  }

  // Without article data the general cost scale is read once and cached
  private int getDecimals(ResultSet articleData) throws SQLException {
    if (articleData != null) return articleData.getInt("ESCALAC");
    if (this.decimalsCache == null) {
      Statement statement = createStatement2();
      try {
        ResultSet settings = statement.executeQuery("SELECT ESCALAC FROM PARGEST WHERE CODIGO=1");
        settings.next();
        this.decimalsCache = ((Integer)settings.getObject("ESCALAC"));
      } finally {
        statement.close();
      }
    }
    return this.decimalsCache.intValue();
  }

  public void setRecalc(boolean recalc)
  {
    this.recalc = recalc;
  }

  @Override
  public boolean isRecalc() {
    return this.recalc;
  }

  /**
   * Clears the cached cost scale and closes every prepared statement and helper. Setting each
   * statement to null makes it be prepared again if the form is reused.
   */
  @Override
  public void close() throws SQLException {
    super.close();

    this.decimalsCache = null;
    closeResource(this.labelConfigQuery);
    this.labelConfigQuery = null;
    closeResource(this.deliveryNoteQuery);
    this.deliveryNoteQuery = null;
    closeResource(this.updateTotalStatement);
    this.updateTotalStatement = null;
    closeResource(this.priceQuery);
    this.priceQuery = null;
    closeResource(this.priceInsert);
    this.priceInsert = null;
    closeResource(this.priceUpdate);
    this.priceUpdate = null;
    closeResource(this.priceRefUpdate);
    this.priceRefUpdate = null;
    closeResource(this.lineQuery);
    this.lineQuery = null;
    closeResource(this.serialQuery);
    this.serialQuery = null;
    closeResource(this.serialExpiryUpdate);
    this.serialExpiryUpdate = null;
    closeResource(this.serialCostUpdate);
    this.serialCostUpdate = null;

    closeResource(this.labelDoc);
    closeResource(this.serialNumberer);
    closeResource(this.stockMoves);
    closeResource(this.riskHelper);
    closeResource(this.stockHelper);
    closeResource(this.orderLinks);
    closeResource(this.calculator);
  }
}
