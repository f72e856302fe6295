package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Work-order material lines (TRABAMAT). Each insert, update or delete goes in two phases:
 * insert/update/delete load the order and pass control to the canon tracker, which is expected to
 * call back addRow/updateRow/deleteRow to store the row and post its stock and totals.
 */
public class WorkMaterialTable extends Table implements LineContext
{
  private PreparedStatement headerQuery;
  private PreparedStatement statusUpdate;

  private StockMovementWriter posting;
  private WorkHeaderTable preInvoice;
  private CanonLines tracker;
  private BalanceUpdater pendingInvoice;

  private Integer clientId;
  private String status;
  private boolean invoiced;
  private BigDecimal exchangeRate;
  private boolean cashTerms;
  private boolean enabled = true;

  /**
   * When true, newly spent work should make the status of inactive work leave out of
   * the initial state (0).
   */
  private boolean autoActivate = true;

  @Override
  protected void defineColumns(SQLRowType type)
  {
    super.defineColumns(type);
    type.add("TOTALMAT", Types.DECIMAL);
    type.add("CANONES", Types.BIT);
    type.add("SITUACION", Types.CHAR);
  }

  @Override
  public void handleRequest(XArray request) throws SQLException
  {
    prepare();
    // A "CANONES" request only loads the order for the key in the request and lets the tracker
    // recompute canons. It stores no line itself.
    if ("CANONES".equals(request.get(0)))
    {
      openTable();
      // The request holds the tag plus one array of exactly three key values: year, department and
      // number, in that order.
      assert request.size() == 2;
      XArray line = (XArray) request.get(1);
      assert line.size() == 3;
      SQLRow row = getCurrentRow();
      row.set("ANYO", line.get(0));
      row.set("DEPARTAMENTO", line.get(1));
      row.set("NUMERO", line.get(2));
      loadWorkOrder(row);
      tracker.load(this);
    }
    else
    {
      initTracker();
      super.handleRequest(request);
    }
  }

  @Override
  public void openTable() throws SQLException
  {
    String columns = "ANYO,DEPARTAMENTO,NUMERO,LINEA";
    setTable("TRABAMAT", columns, columns);
    initTracker();
  }

  // Name the procedures that write job material lines use for this step.
  void loadMaterialLines() throws SQLException { reload(); }

  public void reload() throws SQLException
  {
    setKeyedTable("TRABAMAT", "ANYO,DEPARTAMENTO,NUMERO,LINEA", true);
    initTracker();
  }

  /**
   * Create the tracker that manages canon calculation.
   */
  private void initTracker()
  {
    // The tracker is created once and reused, so it stays attached to this table across calls.
    if (tracker == null)
      (tracker = new CanonLines()).attach(this);
  }

  /**
   * Load the work order identified by the work line supplied.
   *
   * @param workLine
   *          is a row in TRABAMAT.
   * @throws SQLException
   *           when the order cannot be loaded.
   */
  private void loadWorkOrder(SQLRow workLine) throws SQLException
  {
    if (headerQuery == null)
    {
      // The join with DEPARTAMENTOS supplies the department's cash-terms flag, which turns canons
      // off in hasCanons.
      headerQuery = prepareStatement2("SELECT EXCLUSIVE CLIENTE,"
          + "SITUACION,IMPORTEFAC,TOTALMAT,CAMBIO,PREFACTURA," + "FACANYO,D.CONTADO FROM TRABAJOS,DEPARTAMENTOS D "
          + "WHERE ANYO=? AND DEPARTAMENTO=? AND NUMERO=? AND DEPARTAMENTO=D.CODIGO");
    }
    Integer year = workLine.getInteger("ANYO");
    String department = workLine.getString("DEPARTAMENTO");
    Integer number = workLine.getInteger("NUMERO");
    int col = 1;
    headerQuery.setObject(col++, year);
    headerQuery.setObject(col++, department);
    headerQuery.setObject(col++, number);
    ResultSet row = headerQuery.executeQuery();
    // The result of next() is not checked. A key with no matching order fails on the first read
    // from the row.
    row.next();
    clientId = (Integer) row.getObject("CLIENTE");
    status = row.getString("SITUACION");
    invoiced = row.getBigDecimal("IMPORTEFAC") != null;
    exchangeRate = row.getBigDecimal("CAMBIO");
    // An order with an invoice year is rejected before anything is written, so lines of an
    // invoiced order never change.
    if (row.getObject("FACANYO") != null)
      throw new SQLException("El trabajo está facturado.");
    String preInvoiceState = row.getString("PREFACTURA");
    if (preInvoiceState != null)
    {
      // PREFACTURA may be null (no pre-invoice), "A" (the pre-invoice is deleted and the change
      // goes ahead) or "X" (the change is refused). Any other value is treated as impossible.
      if (!"A".equals(preInvoiceState))
        if ("X".equals(preInvoiceState))
          throw new SQLException("El trabajo tiene prefactura.");
        else
          throw new AssertionError();
      else
        checkPreInvoice(year, department, number);
    }
    // Status "3" rejects the change. This check comes after the pre-invoice handling, so an "A"
    // pre-invoice on such an order has already been deleted when the exception is thrown.
    if (status.equals("3"))
      throw new SQLException("El trabajo está anulado.");
    cashTerms = row.getBoolean("D.CONTADO");
    // Copy the current materials total into the header.
    getHeader().set("TOTALMAT", row);
  }

  /**
   * Delete the pre-invoice on the work order.
   *
   * @param year
   *          part of the order identifier.
   * @param deptId
   *          part of the order identifier.
   * @param number
   *          part of the order identifier.
   * @throws SQLException
   *           for any failure during the process.
   */
  private void checkPreInvoice(Integer year, String deptId, Integer number) throws SQLException
  {
    if (preInvoice == null)
      (preInvoice = new WorkHeaderTable()).copyFrom(this);
    preInvoice.deletePreinvoice(year, deptId, number);
  }

  @Override
  public void insert() throws SQLException
  {
    // The order is loaded from the new row. For update and delete it is loaded from the old row,
    // because that is the version already stored.
    loadWorkOrder(getCurrentRow());
    tracker.insert((LineContext) this);
  }

  @Override
  public void addRow() throws SQLException
  {
    // The row is stored before the stock and totals are posted, so a failed insert posts nothing.
    super.insert();
    applyStockMovement(getCurrentRow());
  }

  @Override
  public void update() throws SQLException
  {
    loadWorkOrder(getOtherRow());
    tracker.update((LineContext) this);
  }

  @Override
  public void updateRow() throws SQLException
  {
    super.update();
    // An update reverses the old version and then posts the new one. For example, 5 units changed
    // to 8 posts -5 and then +8, a net change of +3.
    applyStockMovement(getOtherRow());
    applyStockMovement(getCurrentRow());
  }

  @Override
  public void delete() throws SQLException
  {
    loadWorkOrder(getOtherRow());
    tracker.delete(this);
  }

  @Override
  public void deleteRow() throws SQLException
  {
    super.delete();
    applyStockMovement(getOtherRow());
  }

  /**
   * Add the work line effects to the warehouse and the open amount on the invoice.
   *
   * @param row
   *          is a work line.
   * @throws SQLException
   *           for any failure during the process.
   */
  private void applyStockMovement(SQLRow row) throws SQLException
  {
    BigDecimal units = row.getBigDecimal("UNIDADES");
    Integer boxes = (Integer) row.get("CAJAS");
    // Only a new row whose units are above zero reaches postStock with the pkgsOnly flag set. A
    // reversal of an old row never sets it.
    boolean row2 = row == getCurrentRow(), isNew = false;
    if (row2)
      isNew = units.signum() > 0;
    else
    {
      assert row == getOtherRow();
      units = units.negate();
      // A null CAJAS on a row being reversed stays null.
      boxes = boxes == null ? null : -boxes;
    }
    /*
     * Can only do this when the article number is not null.
     */
    if (!row.isNull("ARTICULO"))
    {
      // Lines without an article post no stock but still change the totals.
      postStock(row.getString("ARTICULO"), row.getString("ARTSERIE"), row2, (Integer) row.get("ALMACEN"),
          row.getDate("FECHA"), units, boxes, isNew);
    }
    updateTotals(row, units);
  }

  /**
   * Increase the materials total on the work order, save the order, and modify the due
   * amount on the pending invoice.
   *
   * @param row
   *          is a material line from the work order.
   * @param units
   *          are the units, signed.
   * @throws SQLException
   *           for any failure during the process.
   */
  private void updateTotals(SQLRow row, BigDecimal units) throws SQLException
  {
    SQLRow header = getHeader();
    BigDecimal totalWork = header.getBigDecimal("TOTALMAT");
    BigDecimal lineTotal;
    // Work line visible?
    if (!row.getBoolean("INVISIBLE"))
    {
      // Reflect in the materials total.
      lineTotal = ArticlePricing.applyDiscountTotal(units, row.getBigDecimal("PRECIO"),
          row.getBigDecimal("DESCUENTO"));
      totalWork = totalWork.add(lineTotal);
      header.set("TOTALMAT", totalWork);
      updatePendingInvoice(lineTotal);
    }
    // Statement not prepared yet?
    if (statusUpdate == null)
    {
      StringBuilder command = new StringBuilder();
      command.append("UPDATE TRABAJOS SET SITUACION=?,TOTALMAT=? ");
      command.append("WHERE ANYO=? AND DEPARTAMENTO=? AND NUMERO=?");
      statusUpdate = prepareStatement2(command.toString());
    }
    // Move a work order out of the initial state?
    String newStatus = autoActivate && "0".equals(status) ? "1" : status;
    header.set("SITUACION", newStatus);
    int col = 1;
    statusUpdate.setObject(col++, newStatus);
    statusUpdate.setObject(col++, totalWork);
    statusUpdate.setObject(col++, row.get("ANYO"));
    statusUpdate.setObject(col++, row.get("DEPARTAMENTO"));
    statusUpdate.setObject(col++, row.get("NUMERO"));
    // If no order row matches the key, the whole operation fails.
    if (statusUpdate.executeUpdate() == 0)
      throw new SQLException();
  }

  /**
   * Prepare the posting process to quickly post them to the warehouse, having prior
   * table lock.
   */
  public void prepare() throws SQLException
  {
    if (posting == null)
      (posting = new StockMovementWriter()).copyFrom(this);
    // The tables are locked before every request, so stock posting runs under that lock.
    posting.lockTables();
  }

  /**
   * Post the article movement to the warehouse.
   *
   * @param article
   *          is from the line.
   * @param serial
   *          is the optional serial number of the item.
   * @param forward
   *          is true when posting the current version of the line.
   * @param store
   *          identifies the warehouse.
   * @param date
   *          is from the line.
   * @param units
   *          are the article quantity.
   * @param pkgs
   *          are the package quantity.
   * @param pkgsOnly
   *          is passed on to the stock movement.
   * @throws SQLException
   *           for any failure during the process.
   */
  public void postStock(String article, String serial, boolean forward, Integer store, XDate date, BigDecimal units,
      Integer pkgs, boolean pkgsOnly) throws SQLException
  {
    if (posting == null)
      (posting = new StockMovementWriter()).copyFrom(this);
    posting.registerMovement("VENTAS", article, serial, forward, store, date, units, pkgs, pkgsOnly);
  }

  /**
   * Add the (difference in) work order movement amount to the open amount on the
   * invoice.
   *
   * @param amount
   *          is the signed amount of the change.
   * @throws SQLException
   *           for any failure during the process.
   */
  private void updatePendingInvoice(BigDecimal amount) throws SQLException
  {
    // Is it already invoiced?
    if (!invoiced)
    if ("2".equals(status))
    {
      if (pendingInvoice == null)
        (pendingInvoice = new BalanceUpdater()).copyFrom(this);
      pendingInvoice.applyAmount("C", clientId, "PDTFACT", amount);
    }
  }

  @Override
  public String getTransactionType()
  {
    return "C";
  }

  @Override
  public Integer getTariffId()
  {
    return clientId;
  }

  @Override
  public BigDecimal getBaseAmount()
  {
    return exchangeRate;
  }

  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

  @Override
  public boolean hasCanons()
  {
    // Canons apply only while this table is enabled and the department does not use cash terms.
    return enabled && !cashTerms;
  }

  @Override
  public void close() throws SQLException
  {
    super.close();
    closeResource(headerQuery);
    headerQuery = null;
    closeResource(statusUpdate);
    statusUpdate = null;
    // These helpers are closed but their fields are not cleared, so reuse after close depends on
    // what the helpers do.
    closeResource(posting);
    closeResource(preInvoice);
    closeResource(tracker);
    closeResource(pendingInvoice);
  }
}
