/*
 * Applies point-of-sale ticket edits that arrive as action arrays: inserting, updating and
 * deleting ticket lines, cancelling whole tickets and loading canon lines. run clears per-request
 * state, calls lockTables on the stock writer, then dispatches on the action name. Line edits are
 * written into a RecordForm buffer over TICKETSLIN and handed to a CanonLines handler, with this
 * object as its LineContext. The row callbacks (addRow, updateRow, deleteRow) price each line,
 * shift the TICKETS total by the line amount and record stock movements. Before an edit, the cash
 * register must be open and the stored ticket must match the client's values; totalRow collects
 * the reply, which nextRow returns once.
 */
package app.sales;

import data.jdbc.ConnectionBase;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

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
import lib.util.XTime;

import lombok.SneakyThrows;

/**
 * Holds one request's state at a time: the tax types, the line buffer and totalRow are reset by
 * resetState at the start of every run call. Prepared statements and helper components are created
 * on first use and kept until close.
 */
public class SaleDocumentService extends TypedConnection implements LineContext {
  // Statements:
  private PreparedStatement insertTicketStmt;
  /**
   * Prepared on first use in loadTicket; it selects with EXCLUSIVE and also reads the outer-joined
   * TicketBAI column.
   */
  private PreparedStatement ticketQueryStmt;
  /**
   * Adds a signed line amount to TICKETS.TOTAL instead of recomputing the total from all the
   * lines.
   */
  private PreparedStatement updateTotalStmt;
  /**
   * Used only through deleteTicketHeader, which always unlinks client orders before running it.
   */
  private PreparedStatement deleteTicketStmt;
  /**
   * Fetch size 1, because only the existence of one later ticket matters.
   */
  private PreparedStatement laterTicketsStmt;
  /**
   * Joins ARTICULOS with ARTSERTIP, so an article whose SERTIP has no matching row is reported as
   * not found.
   */
  private PreparedStatement articleQueryStmt;
  /**
   * Also reads MONEDA; clientHasVat rejects any client whose currency is not 1.
   */
  private PreparedStatement clientQueryStmt;
  /**
   * Selects only lines with an article, because lines without one never produced stock movements.
   */
  private PreparedStatement linesQueryStmt;
  /**
   * Deletes every line of a ticket; reporting zero deleted rows is treated as an error.
   */
  private PreparedStatement deleteLinesStmt;
  /**
   * Existence check with fetch size 1, used after a line is deleted.
   */
  private PreparedStatement lineExistsStmt;
  /**
   * Scans one year, store, register and type in descending NUMERO order to find free numbers.
   */
  private PreparedStatement numberScanStmt;
  /**
   * Reads the CERRADA flag and the fixed tax type of a register for a given date.
   */
  private PreparedStatement cashRegisterStmt;
  /**
   * Finds the highest-numbered line that has no CANON.
   */
  private PreparedStatement lastLineStmt;
  /**
   * Finds the client orders linked to a ticket in VENPEDTPV.
   */
  private PreparedStatement orderLinkStmt;
  /**
   * Resets the SERVIDO flag of a linked order header.
   */
  private PreparedStatement orderUpdateStmt;
  /**
   * Resets SERVIDO, UNISERVIDO and UNIANULADO on the lines of a linked order.
   */
  private PreparedStatement orderLineUpdateStmt;

  // Components:
  private ArticlePricing taxCalculator;
  /**
   * Resolves an article code to a priced row for the given client when the request leaves out the
   * line details.
   */
  private ArticleRowLoader articleLookup;
  /**
   * Editable current and old row over TICKETSLIN; it is reopened on every request by resetState.
   */
  private RecordForm lineBuffer;
  /**
   * Receives the filled buffer row on insert, update, delete and load, and works against this
   * object as its LineContext.
   */
  private CanonLines lineChangeHandler;
  /**
   * Supplies the ANYO value for new tickets and for number scans through yearOf.
   */
  private NumberSequencer numbering;
  /**
   * Shared by flushStock and recordStockMovement; whichever runs first creates it.
   */
  private StockMovementWriter stockMovements;

  /**
   * Set only after run dispatches without an exception; nextRow consumes it so the reply row is
   * returned once per request.
   */
  private boolean changed;
  /**
   * defaultTaxType is read from PARGEST once and cached. currentTaxType is reset to it on each
   * request and may be replaced by the register's fixed type or by an explicit type in an INSERT.
   * fixedTaxType is overwritten, null included, on every register check.
   */
  private Integer defaultTaxType, currentTaxType, fixedTaxType;
  /**
   * Reply row built from LINE_COLUMNS; it carries the running ticket TOTAL, the last changed
   * line's columns and the article name, box size and numbering.
   */
  private final SQLRow totalRow = newRowOf(LINE_COLUMNS);

  /**
   * Column layout of the reply row; the A. and S. columns are filled by findArticle, not by the
   * line buffer.
   */
  private static final SQLRowType LINE_COLUMNS = new SQLRowType();
  static {
    LINE_COLUMNS.add("TICKET", Types.INTEGER);
    LINE_COLUMNS.add("LINEA", Types.INTEGER);
    LINE_COLUMNS.add("ARTICULO", Types.CHAR);
    LINE_COLUMNS.add("ARTSERIE", Types.CHAR);
    LINE_COLUMNS.add("A.NOMBRE", Types.CHAR);
    LINE_COLUMNS.add("A.UNICAJA", Types.DECIMAL);
    LINE_COLUMNS.add("S.NUMERACION", Types.CHAR);
    LINE_COLUMNS.add("NOMBRE", Types.CHAR);
    LINE_COLUMNS.add("UNIDADES", Types.DECIMAL);
    LINE_COLUMNS.add("PRECIOINI", Types.DECIMAL);
    LINE_COLUMNS.add("PRECIOFIN", Types.DECIMAL);
    LINE_COLUMNS.add("DESCUENTO", Types.DECIMAL);
    LINE_COLUMNS.add("TOTAL", Types.DECIMAL);
    LINE_COLUMNS.add("CANONES", Types.BIT);
  }

  /**
   * Expects exactly two elements: the action name and an XArray of its parameters, whose order
   * each handler reads positionally. An unknown action throws an SQLException with no message, and
   * changed then stays false.
   */
  @Override
  public void run(XArray actions) throws SQLException {
    // Raw iterators are cast element by element, so a parameter of the wrong type fails with a
    // ClassCastException.
    Iterator it = actions.iterator();
    String action = (String) it.next();
    Iterator params = ((XArray) it.next()).iterator();
    assert !it.hasNext();
    // Must run before dispatch: it nulls totalRow, restores currentTaxType and reopens the line
    // buffer.
    resetState();
    flushStock();
    // "CANONES" does not delete anything here; deleteTicket only validates the ticket and asks the
    // handler to load its lines.
    if (action.equals("INSERT"))
      insertLine(params);
    else if (action.equals("UPDATE"))
      updateLine(params);
    else if (action.equals("DELETE"))
      deleteLine(params);
    else if (action.equals("CANONES"))
      deleteTicket(params);
    else
      throw new SQLException();
    changed = true;
  }

  // Clear the state left by the previous request.
  void resetState() throws SQLException {
    // Setting totalRow to nulls also clears TOTAL, so each path has to set TOTAL again before
    // updateTicketTotal adds to it.
    changed = false;
    totalRow.setNulls();
    // Get the default tax type:
    if (defaultTaxType == null) {
      // Queried only once per service instance; later requests reuse the cached value.
      try (Statement stmt = createStatement2()) {
        ResultSet rset = stmt.executeQuery("SELECT TIPOIVA FROM PARGEST WHERE CODIGO=1");
        rset.next();
        defaultTaxType = (Integer) rset.getObject("TIPOIVA");
      }
    }
    // Restores the default tax type, because a previous request may have set a fixed or explicit
    // one.
    currentTaxType = defaultTaxType;
    if (lineBuffer == null) {
      lineBuffer = new RecordForm();
      lineBuffer.attach(this);
    }
    // Opens TICKETSLIN with the listed columns and TICKET,LINEA as the key used by seek.
    lineBuffer.open("TICKETSLIN", "TICKET,LINEA,CLIENTE,FECHA,ARTICULO,NOMBRE,ALMACEN,ARTSERIE,UNIDADES,CAJAS,PRECIOINI,DESCUENTO,PRECIOFIN,PCOSTE,PRECIO,TIPOIVA,CANON,INVISIBLE", "TICKET,LINEA", false, "TICKET,LINEA");
    if (lineChangeHandler == null) {
      lineChangeHandler = new CanonLines();
      // Created once and attached to this connection; it is not reopened between requests.
      lineChangeHandler.attach((ConnectionBase) this);
    }
  }

  /**
   * Parameters in order: ticket, store, register, type, date, seller, client, total, use-VAT flag,
   * line, units, article, then optionally name, series, boxes, start price, discount, invisible
   * flag and a tax type. With the optional block present, the client's values are used as given;
   * without it, the article is looked up and priced here.
   */
  private void insertLine(Iterator it) throws SQLException {
    Integer ticket = (Integer) it.next();
    Integer almacen = (Integer) it.next(), caja = (Integer) it.next();
    String tipo = (String) it.next();
    XDate fecha = XDate.get(it.next());
    Integer vendedor = (Integer) it.next(), cliente = (Integer) it.next();
    BigDecimal total = (BigDecimal) it.next();
    // A null ticket means a new ticket: its header is inserted first, and the value returned by
    // insertTicketHeader becomes the TICKET of the line.
    if (ticket == null) {
      assert total.signum() == 0;
      ticket = insertTicketHeader(almacen, caja, tipo, fecha, vendedor, cliente);
    }
    else
      validateTicket(ticket, almacen, caja, tipo, fecha, vendedor, cliente, total);
    boolean usarIva = (Boolean) it.next();
    Integer linea = (Integer) it.next();
    BigDecimal unidades = (BigDecimal) it.next();
    String articulo = (String) it.next();
    String nombre = null, artserie = null;
    Integer cajas = 0;
    BigDecimal precioIni, descuento = Numbers.ZERO;
    Boolean invisible = Boolean.FALSE;
    if (it.hasNext()) {
      nombre = (String) it.next();
      artserie = (String) it.next();
      cajas = (Integer) it.next();
      precioIni = (BigDecimal) it.next();
      descuento = (BigDecimal) it.next();
      invisible = (Boolean) it.next();
      // An explicit tax type replaces currentTaxType for this request only, which affects addRow
      // for free-text lines.
      if (it.hasNext()) {
        currentTaxType = (Integer) it.next();
        assert !it.hasNext();
      }
    }
    else {
      // The code sent may differ from the stored one, so ARTICULO is replaced with the row's
      // CODIGO.
      SQLRow row = lookupArticleRow(cliente, articulo);
      articulo = row.getString("CODIGO");
      BigDecimal unicaja = row.getBigDecimal("UNICAJA");
      // Uses PRECIO plus VAT only when VAT is wanted and the article has no fixed retail price;
      // otherwise PVENTAIVA is taken as is. A null TIPOIVA here also covers clients without VAT,
      // because lookupArticleRow has already replaced it with the effective type.
      if (usarIva && !row.getBoolean("PREFIJOSPV")) {
        BigDecimal pvp = row.getBigDecimal("PRECIO");
        descuento = row.getBigDecimal("DESCUENTO");
        Integer tipoiva = row.getInteger("TIPOIVA");
        if (tipoiva == null)
          precioIni = pvp.setScale(2, RoundingMode.HALF_UP);
        else
          precioIni = ArticlePricing.addVat(pvp, taxRate(tipoiva.intValue()), 2);
      }
      else
        precioIni = row.getBigDecimal("PVENTAIVA");
      // Missing or zero units default to one.
      if (unidades == null || unidades.signum() == 0)
        unidades = Numbers.ONE;
      // Boxes are whole boxes only: 14 units with UNICAJA 6 gives 14/6 rounded down, that is 2; a
      // null or non-positive UNICAJA leaves 0.
      if (unicaja != null && unicaja.signum() > 0)
        cajas = unidades.divide(unicaja, 0, RoundingMode.DOWN).intValue();
    }
    // In this branch name and series stay null and the line is visible.
    SQLRow row = lineBuffer.getRow();
    row.set("TICKET", ticket);
    row.set("LINEA", linea);
    row.set("CLIENTE", cliente);
    row.set("FECHA", fecha);
    row.set("ARTICULO", articulo);
    row.set("NOMBRE", nombre);
    row.set("ALMACEN", almacen);
    row.set("ARTSERIE", artserie);
    row.set("UNIDADES", unidades);
    row.set("CAJAS", cajas);
    row.set("PRECIOINI", precioIni);
    row.set("DESCUENTO", descuento);
    row.set("INVISIBLE", invisible);
    lineChangeHandler.insert((LineContext) this);
  }

  /**
   * Parameters in order: ticket, store, register, type, date, seller, client, total, old line, new
   * line, article, name, series, units, boxes, start price, discount, invisible flag. Exactly this
   * many are required, as the assert shows.
   */
  private void updateLine(Iterator it) throws SQLException {
    Integer ticket = (Integer) it.next();
    Integer almacen = (Integer) it.next(), caja = (Integer) it.next();
    String tipo = (String) it.next();
    XDate fecha = XDate.get(it.next());
    Integer vendedor = (Integer) it.next(), cliente = (Integer) it.next();
    BigDecimal total = (BigDecimal) it.next();
    Integer linea = (Integer) it.next(), nuevaLinea = (Integer) it.next();
    String articulo = (String) it.next(), nombre = (String) it.next(),
        artserie = (String) it.next();
    BigDecimal unidades = (BigDecimal) it.next();
    Integer cajas = (Integer) it.next();
    BigDecimal precioIni = (BigDecimal) it.next(), descuento = (BigDecimal) it.next();
    Boolean invisible = (Boolean) it.next();
    assert !it.hasNext();
    validateTicket(ticket, almacen, caja, tipo, fecha, vendedor, cliente, total);
    // Positions the buffer on the stored line by its old key, so getOldRow keeps the values whose
    // effects updateRow reverses.
    lineBuffer.seek(new Object[] { ticket, linea });
    // Update the row:
    SQLRow row = lineBuffer.getRow();
    // Setting LINEA to the new number lets the update renumber the line; TICKET, CLIENTE and FECHA
    // are kept from the stored row.
    row.set("LINEA", nuevaLinea);
    row.set("ARTICULO", articulo);
    row.set("NOMBRE", nombre);
    row.set("ARTSERIE", artserie);
    row.set("ALMACEN", almacen);
    row.set("UNIDADES", unidades);
    row.set("CAJAS", cajas);
    row.set("PRECIOINI", precioIni);
    row.set("DESCUENTO", descuento);
    row.set("INVISIBLE", invisible);
    lineChangeHandler.update((LineContext) this);
  }

  /**
   * With only a ticket key the whole ticket is cancelled and no ticket values are checked against
   * the client's copy. With the full parameters a single line is removed.
   */
  private void deleteLine(Iterator it) throws SQLException {
    Integer ticket = (Integer) it.next();
    if (!it.hasNext())
      // Cancel the ticket:
      cancelTicket(ticket);
    else {
      // Delete a specific line:
      Integer almacen = (Integer) it.next(), caja = (Integer) it.next();
      String tipo = (String) it.next();
      XDate fecha = XDate.get(it.next());
      Integer vendedor = (Integer) it.next(), cliente = (Integer) it.next();
      BigDecimal total = (BigDecimal) it.next();
      Integer linea = (Integer) it.next();
      assert !it.hasNext();
      validateTicket(ticket, almacen, caja, tipo, fecha, vendedor, cliente, total);
      if (linea == null) {
        // No line given: take the last line without a canon.
        linea = findLastLine(ticket);
      }
      lineBuffer.seek(new Object[] { ticket, linea });
      lineChangeHandler.delete(this);
      // Put into the reply after the delete so the client learns which line was removed, including
      // when it was chosen by findLastLine.
      totalRow.set("LINEA", linea);
    }
  }

  private Integer findLastLine(Integer ticket) throws SQLException {
    if (lastLineStmt == null) {
      // Descending order on TICKET and LINEA with fetch size 1, so the first row is the highest
      // line number with a null CANON.
      lastLineStmt = prepareStatement2("SELECT LINEA FROM TICKETSLIN WHERE CANON=NULL ORDER BY TICKET DESC,LINEA DESC INDEX TICKET=?");
      lastLineStmt.setFetchSize(1);
    }
    lastLineStmt.setObject(1, ticket);
    ResultSet rset = lastLineStmt.executeQuery();
    // Throws when the ticket has no line without a CANON.
    if (!rset.next())
      throw new SQLException("No se puede borrar la última línea.");
    return (Integer) rset.getObject(1);
  }

  /**
   * Same eight leading parameters as the line actions, with nothing after them.
   */
  private void deleteTicket(Iterator it) throws SQLException {
    Integer ticket = (Integer) it.next();
    Integer almacen = (Integer) it.next(), caja = (Integer) it.next();
    String tipo = (String) it.next();
    XDate fecha = XDate.get(it.next());
    Integer vendedor = (Integer) it.next(), cliente = (Integer) it.next();
    BigDecimal total = (BigDecimal) it.next();
    assert !it.hasNext();
    validateTicket(ticket, almacen, caja, tipo, fecha, vendedor, cliente, total);
    // Only TICKET is set on the buffer row before the handler's load is called.
    lineBuffer.getRow().set("TICKET", ticket);
    lineChangeHandler.load(this);
  }

  private Integer insertTicketHeader(Integer almacen, Integer caja, String tipo,
      XDate fecha, Integer vendedor, Integer cliente) throws SQLException {
    // Also sets fixedTaxType and, when the register has one, currentTaxType, before any line is
    // priced.
    checkCashRegister(almacen, caja, fecha);
    if (insertTicketStmt == null) {
      insertTicketStmt = prepareInsert("TICKETS", new String[] { "ANYO", "ALMACEN",
          "CAJA", "TIPO", "FECHA", "HORA", "VENDEDOR", "CLIENTE", "TOTAL",
          "ENTREGADO", "PENDIENTE", "INDEX", "CODIGO", "INDEX", "ANYO", "ALMACEN", "CAJA",
          "TIPO", "NUMERO" });
    }
    // Eleven values are bound in this order: ANYO, ALMACEN, CAJA, TIPO, FECHA, HORA (current
    // time), VENDEDOR, CLIENTE, TOTAL zero, ENTREGADO null and PENDIENTE false.
    int col = 1;
    insertTicketStmt.setObject(col++, nextTicketNumber(fecha));
    insertTicketStmt.setObject(col++, almacen);
    insertTicketStmt.setObject(col++, caja);
    insertTicketStmt.setObject(col++, tipo);
    insertTicketStmt.setObject(col++, fecha);
    insertTicketStmt.setObject(col++, new XTime());
    insertTicketStmt.setObject(col++, vendedor);
    insertTicketStmt.setObject(col++, cliente);
    insertTicketStmt.setObject(col++, Numbers.ZERO);
    insertTicketStmt.setObject(col++, null);
    insertTicketStmt.setObject(col++, Boolean.FALSE);
    int result = insertTicketStmt.executeUpdate();
    // Starts the running reply total at zero, so the first line amount added by updateTicketTotal
    // gives the new ticket total.
    totalRow.set("TOTAL", Numbers.ZERO);
    return result;
  }

  // Validate ticket, ensuring that the current form data is up-to-date.
  private void validateTicket(Integer ticket, Integer almacen, Integer caja,
      String tipo, XDate fecha, Integer vendedor, Integer cliente, BigDecimal total)
      throws SQLException {
    // The register check comes first, so a closed register is reported before any difference in
    // the ticket.
    checkCashRegister(almacen, caja, fecha);
    verifyTicketUnchanged(ticket, almacen, caja, tipo, fecha, vendedor, cliente, total);
  }

  /**
   * Optimistic check: each value the client holds must equal the stored one, and any difference
   * gives the same error. loadTicket also fails for tickets sent to TicketBAI or followed by a
   * later ticket.
   */
  public void verifyTicketUnchanged(Integer ticket, Integer almacen,
      Integer caja, String tipo, XDate fecha, Integer vendedor, Integer cliente,
      BigDecimal total) throws SQLException {
    ResultSet rset = loadTicket(ticket);
    // Check that the ticket has not been modified:
    if (!valuesEqual(almacen, rset.getObject("ALMACEN")))
      throw new SQLException("El ticket ha sido modificado por otro usuario.");
    if (!valuesEqual(caja, rset.getObject("CAJA")))
      throw new SQLException("El ticket ha sido modificado por otro usuario.");
    if (!valuesEqual(tipo, rset.getObject("TIPO")))
      throw new SQLException("El ticket ha sido modificado por otro usuario.");
    if (!valuesEqual(fecha, rset.getObject("FECHA")))
      throw new SQLException("El ticket ha sido modificado por otro usuario.");
    if (!valuesEqual(vendedor, rset.getObject("VENDEDOR")))
      throw new SQLException("El ticket ha sido modificado por otro usuario.");
    if (!valuesEqual(cliente, rset.getObject("CLIENTE")))
      throw new SQLException("El ticket ha sido modificado por otro usuario.");
    if (!valuesEqual(total, rset.getObject("TOTAL")))
      throw new SQLException("El ticket ha sido modificado por otro usuario.");
    // Seeds the running reply total with the client's total, which has just been checked to equal
    // the stored TOTAL.
    totalRow.set("TOTAL", total);
  }

  /**
   * Prices the buffer row and inserts it. The final price is PRECIOINI after DESCUENTO; PRECIO is
   * that price without VAT, scaled to the article's ESCALAV decimals, or 2 for free-text lines.
   * Free-text lines take currentTaxType only when the client has VAT. After the insert, the ticket
   * total and stock are adjusted by units times the final price.
   */
  @Override
  public void addRow() throws SQLException {
    SQLRow row = lineBuffer.getRow();
    Integer ticket = (Integer) row.get("TICKET"), cliente = (Integer) row
        .get("CLIENTE");
    Integer almacen = (Integer) row.get("ALMACEN");
    XDate fecha = row.getDate("FECHA");
    String articulo = row.getString("ARTICULO");
    String serie = row.getString("ARTSERIE");
    BigDecimal unidades = row.getBigDecimal("UNIDADES"), precio = row.getBigDecimal("PRECIOINI");
    Integer cajas = (Integer) row.get("CAJAS");
    BigDecimal descuento = row.getBigDecimal("DESCUENTO");
    BigDecimal pcoste = null, pvpFinal;
    int decVentas = 2;
    Integer tipoiva = null;
    if (articulo == null) {
      if (clientHasVat(cliente))
        tipoiva = currentTaxType;
    }
    else {
      ResultSet rset = findArticle(articulo);
      decVentas = rset.getInt("ESCALAV");
      // Cost is COSTEBRUTO plus COSTEFIJO; free-text lines keep a null cost.
      pcoste = totalCost(rset);
      tipoiva = taxTypeFor(cliente, rset);
    }
    pvpFinal = ArticlePricing.applyDiscount(precio, descuento);
    precio = pvpFinal;
    // A null tax type means no VAT applies, so PRECIO equals the discounted final price.
    if (tipoiva != null)
      precio = ArticlePricing.removeVat(pvpFinal, taxRate(tipoiva.intValue()),
          decVentas);
    row.set("PRECIOFIN", pvpFinal);
    row.set("PCOSTE", pcoste);
    row.set("PRECIO", precio);
    row.set("TIPOIVA", tipoiva);
    lineBuffer.insert();
    // Copies the new line into the reply row before the total is added.
    totalRow.set(row);
    updateTicketTotal(ticket, articulo, serie, almacen, fecha, unidades, cajas,
        pvpFinal);
  }

  /**
   * Prices the new values exactly as addRow does, then makes two total and stock adjustments. The
   * first reverses the old row using its article, series, units, boxes and final price; the second
   * applies the new row. Example: old 2 units at 5.00 gives -10.00, new 3 units at 5.00 gives
   * +15.00, so TOTAL rises by 5.00.
   */
  @Override
  public void updateRow() throws SQLException {
    SQLRow row = lineBuffer.getRow(), oldRow = lineBuffer.getOldRow();
    Integer ticket = (Integer) row.get("TICKET"), cliente = (Integer) row
        .get("CLIENTE");
    Integer almacen = (Integer) row.get("ALMACEN");
    XDate fecha = row.getDate("FECHA");
    String articulo = row.getString("ARTICULO");
    String serie = row.getString("ARTSERIE");
    BigDecimal unidades = row.getBigDecimal("UNIDADES"), precio = row.getBigDecimal("PRECIOINI");
    Integer cajas = (Integer) row.get("CAJAS");
    BigDecimal descuento = row.getBigDecimal("DESCUENTO");
    BigDecimal pcoste = null, pvpFinal;
    int decVentas = 2;
    Integer tipoiva = null;
    if (articulo == null) {
      if (clientHasVat(cliente))
        tipoiva = currentTaxType;
    }
    else {
      ResultSet rset = findArticle(articulo);
      decVentas = rset.getInt("ESCALAV");
      pcoste = totalCost(rset);
      tipoiva = taxTypeFor(cliente, rset);
    }
    pvpFinal = ArticlePricing.applyDiscount(precio, descuento);
    precio = pvpFinal;
    if (tipoiva != null)
      precio = ArticlePricing.removeVat(pvpFinal, taxRate(tipoiva.intValue()),
          decVentas);
    row.set("PRECIOFIN", pvpFinal);
    row.set("PCOSTE", pcoste);
    row.set("PRECIO", precio);
    row.set("TIPOIVA", tipoiva);
    lineBuffer.update();
    totalRow.set(row);
    // The reversal uses the new row's store and date but the old row's article and series, so a
    // change of article moves stock away from the old article.
    updateTicketTotal(ticket, oldRow.getString("ARTICULO"), oldRow
        .getString("ARTSERIE"), almacen, fecha,
        oldRow.getBigDecimal("UNIDADES").negate(), -oldRow.getInt("CAJAS"), oldRow
            .getBigDecimal("PRECIOFIN"));
    updateTicketTotal(ticket, articulo, serie, almacen, fecha, unidades, cajas, pvpFinal);
  }

  /**
   * Reads the old row before deleting so its values are still there for the reversal.
   */
  @Override
  public void deleteRow() throws SQLException {
    SQLRow row = lineBuffer.getOldRow();
    Integer ticket = (Integer) row.get("TICKET");
    lineBuffer.delete();
    // Update the ticket total and the stock:
    updateTicketTotal(ticket, row.getString("ARTICULO"), row.getString("ARTSERIE"), (Integer) row
        .get("ALMACEN"), row.getDate("FECHA"), row.getBigDecimal("UNIDADES").negate(),
        -row.getInt("CAJAS"), row.getBigDecimal("PRECIOFIN"));
    // If there are no more lines, delete the ticket:
    if (!hasLines(ticket))
      deleteTicketHeader(ticket);
  }

  // Cancel the given ticket by reversing its stock movements and deleting
  // its lines and header; linked client orders are marked as not served.
  public void cancelTicket(Integer ticket) throws SQLException {
    // The stored store, register and date are used for the register check, since a cancel request
    // carries only the ticket key.
    ResultSet rset = loadTicket(ticket);
    checkCashRegister((Integer) rset.getObject("ALMACEN"), (Integer) rset.getObject("CAJA"),
        (XDate) rset.getObject("FECHA"));
    // Delete the ticket:
    reverseStockMovements(ticket);
    deleteTicketLines(ticket);
    deleteTicketHeader(ticket);
    // The reply shows a zero total for the cancelled ticket.
    totalRow.set("TOTAL", Numbers.ZERO);
  }

  /**
   * Records one negated movement per line that has an article, with boxes negated and the purchase
   * flag false.
   */
  public void reverseStockMovements(Integer ticket) throws SQLException {
    if (linesQueryStmt == null) {
      linesQueryStmt = prepareStatement2("SELECT EXCLUSIVE ARTICULO,ARTSERIE,ALMACEN,FECHA,UNIDADES,CAJAS FROM TICKETSLIN WHERE ARTICULO<>NULL ORDER BY TICKET INDEX TICKET=?");
    }
    linesQueryStmt.setObject(1, ticket);
    ResultSet rset = linesQueryStmt.executeQuery();
    while (rset.next())
      recordStockMovement(rset.getString("ARTICULO"), rset.getString("ARTSERIE"), (Integer) rset
          .getObject("ALMACEN"), (XDate) rset.getObject("FECHA"), rset
          .getBigDecimal("UNIDADES").negate(), -rset.getInt("CAJAS"), false);
  }

  /**
   * True when at least one line of the ticket remains.
   */
  private boolean hasLines(Integer ticket) throws SQLException {
    if (lineExistsStmt == null) {
      lineExistsStmt = prepareStatement2("SELECT LINEA FROM TICKETSLIN ORDER BY TICKET,LINEA INDEX TICKET=?");
      lineExistsStmt.setFetchSize(1);
    }
    lineExistsStmt.setObject(1, ticket);
    return lineExistsStmt.executeQuery().next();
  }

  /**
   * Throws when nothing was deleted, so cancelling a ticket with no lines fails.
   */
  public void deleteTicketLines(Integer ticket) throws SQLException {
    if (deleteLinesStmt == null)
      deleteLinesStmt = prepareStatement2("DELETE FROM TICKETSLIN WHERE TICKET=?");
    deleteLinesStmt.setObject(1, ticket);
    if (deleteLinesStmt.executeUpdate() == 0)
      throw new SQLException("No se han podido borrar las líneas del ticket.");
  }

  /**
   * Order links are cleared before the header row is deleted; reporting zero deleted rows is an
   * error.
   */
  public void deleteTicketHeader(Integer ticket) throws SQLException {
    unlinkOrders(ticket);
    if (deleteTicketStmt == null) {
      deleteTicketStmt = prepareStatement2("DELETE FROM TICKETS WHERE CODIGO=?");
    }
    deleteTicketStmt.setObject(1, ticket);
    if (deleteTicketStmt.executeUpdate() == 0)
      throw new SQLException("No se ha podido borrar el ticket.");
  }

  /**
   * Only the first linked order row is read; with no link the method returns without preparing the
   * update statements.
   */
  private void unlinkOrders(Integer ticket) throws SQLException {
    if (orderLinkStmt == null) {
      orderLinkStmt = prepareStatement2("SELECT ANYO,SERIE,NUMERO FROM VENPEDTPV WHERE TICKET=?");
    }
    orderLinkStmt.setObject(1, ticket);
    ResultSet rset = orderLinkStmt.executeQuery();
    if (!rset.next())
      return;

    // Unlink:
    if (orderUpdateStmt == null) {
      orderUpdateStmt = prepareStatement2("UPDATE VENPEDIDOS SET SERVIDO=FALSE WHERE ANYO=? AND SERIE=? AND NUMERO=?");
    }
    if (orderLineUpdateStmt == null) {
      orderLineUpdateStmt = prepareStatement2("UPDATE VENPEDLIN SET SERVIDO=FALSE,UNISERVIDO=0,UNIANULADO=0"
          + " WHERE ANYO=? AND SERIE=? AND NUMERO=?");
    }
    executeOrderUpdate(orderUpdateStmt, rset);
    executeOrderUpdate(orderLineUpdateStmt, rset);
  }

  /**
   * Binds ANYO, SERIE and NUMERO from the current link row; the update count is not checked.
   */
  private void executeOrderUpdate(PreparedStatement stmt, ResultSet rset)
      throws SQLException {
    int col = 1;
    stmt.setObject(col++, rset.getObject("ANYO"));
    stmt.setObject(col++, rset.getObject("SERIE"));
    stmt.setObject(col++, rset.getObject("NUMERO"));
    stmt.executeUpdate();
  }

  /**
   * Line amount is units times price, rounded HALF_UP to 2 decimals: 3 units at 1.995 gives 5.985,
   * stored as 5.99. Negative units give a negative amount, which is how reversals lower the total.
   * The reply TOTAL must already be set, because it is added to. The TICKETS row must exist, or an
   * SQLException is thrown. A stock movement is recorded only for lines with an article, with the
   * purchase flag true when units are positive.
   */
  private void updateTicketTotal(Integer ticket, String articulo, String serie,
      Integer almacen, XDate fecha, BigDecimal unidades, Integer cajas, BigDecimal pvp)
      throws SQLException {
    if (updateTotalStmt == null)
      updateTotalStmt = prepareStatement2("UPDATE TICKETS SET TOTAL=TOTAL+? WHERE CODIGO=?");
    BigDecimal total = unidades.multiply(pvp).setScale(2, RoundingMode.HALF_UP);
    // Keep the visible row always in sync with changes:
    totalRow.set("TOTAL", totalRow.getBigDecimal("TOTAL").add(total));
    // Adjust the ticket total:
    updateTotalStmt.setObject(1, total);
    updateTotalStmt.setObject(2, ticket);
    if (updateTotalStmt.executeUpdate() == 0)
      throw new SQLException();
    if (articulo != null)
      recordStockMovement(articulo, serie, almacen, fecha, unidades, cajas, unidades
          .signum() > 0);
  }

  /**
   * Despite the name, this returns the NumberSequencer's yearOf for the date; it fills the ANYO
   * column.
   */
  public Integer nextTicketNumber(XDate fecha) throws SQLException {
    if (numbering == null) {
      numbering = new NumberSequencer();
      numbering.copyFrom(this);
    }
    return numbering.yearOf(fecha);
  }

  private ResultSet findArticle(String articulo) throws SQLException {
    if (articleQueryStmt == null) {
      articleQueryStmt = prepareStatement2("SELECT NOMBRE,TIPOIVA,COSTEBRUTO,COSTEFIJO,ESCALAV,"
          + "UNICAJA,S.NUMERACION FROM ARTICULOS,ARTSERTIP S WHERE CODIGO=? AND SERTIP=S.CODIGO");
    }
    articleQueryStmt.setObject(1, articulo);
    ResultSet rset = articleQueryStmt.executeQuery();
    // The query yields at most the first matching row; a missing article or series type is
    // reported as an unknown article.
    if (!rset.next())
      throw new SQLException("No se ha encontrado el artículo '" + articulo + "'.");
    // Copies the article's name, box size and numbering into the reply row.
    totalRow.set("A.NOMBRE", rset, "NOMBRE");
    totalRow.set("A.UNICAJA", rset, "UNICAJA");
    totalRow.set("S.NUMERACION", rset, "S.NUMERACION");
    return rset;
  }

  private BigDecimal totalCost(ResultSet rset) throws SQLException {
    return rset.getBigDecimal("COSTEBRUTO").add(rset.getBigDecimal("COSTEFIJO"));
  }

  private Integer taxTypeFor(Integer cliente, ResultSet rset) throws SQLException {
    return effectiveTaxType(cliente, (Integer) rset.getObject("TIPOIVA"));
  }

  /**
   * Clients without VAT always get null. Otherwise the register's fixed type replaces the
   * article's type only when the article has one: article 2 with fixed 1 gives 1, while an article
   * with no type stays null.
   */
  private Integer effectiveTaxType(Integer cliente, Integer tipoiva) throws SQLException {
    if (!clientHasVat(cliente))
      return null;
    return tipoiva == null || fixedTaxType == null ? tipoiva
        : fixedTaxType;
  }

  private SQLRow lookupArticleRow(Integer cliente, String articulo) throws SQLException {
    if (articleLookup == null) {
      articleLookup = new ArticleRowLoader();
      articleLookup.copyFrom(this);
    }
    SQLRow row = articleLookup.findByBarcode(articulo, cliente);
    if (row == null)
      throw new SQLException("No se ha encontrado el artículo '" + articulo + "'.");
    // Replaces the article's tax type with the effective one, which the pricing in insertLine
    // depends on.
    row.set("TIPOIVA", effectiveTaxType(cliente, row.getInteger("TIPOIVA")));
    return row;
  }

  /**
   * Throws when the client does not exist or its MONEDA is not 1; otherwise returns the IVA flag.
   */
  private boolean clientHasVat(Integer cliente) throws SQLException {
    if (clientQueryStmt == null) {
      clientQueryStmt = prepareStatement2("SELECT IVA,MONEDA FROM CLIENTES WHERE CODIGO=?");
    }
    clientQueryStmt.setObject(1, cliente);
    ResultSet rset = clientQueryStmt.executeQuery();
    if (!rset.next())
      throw new SQLException("No se ha encontrado el cliente " + cliente);
    if (rset.getInt("MONEDA") != 1)
      throw new SQLException("El cliente " + cliente + " no tiene moneda contable (1).");
    return rset.getBoolean("IVA");
  }

  /**
   * Called at the start of every run; it creates the writer if needed and calls lockTables.
   */
  public void flushStock() throws SQLException {
    if (stockMovements == null) {
      stockMovements = new StockMovementWriter();
      stockMovements.copyFrom(this);
    }
    stockMovements.lockTables();
  }

  /**
   * All movements are registered as "VENTAS" with the fourth argument true; compra comes from the
   * caller.
   */
  public void recordStockMovement(String articulo, String serie,
      Integer almacen, XDate fecha, BigDecimal unidades, Integer cajas,
      boolean compra) throws SQLException {
    if (stockMovements == null) {
      stockMovements = new StockMovementWriter();
      stockMovements.copyFrom(this);
    }
    stockMovements.registerMovement("VENTAS", articulo, serie, true, almacen,
        fecha, unidades, cajas, compra);
  }

  /**
   * Delegates to a lazily created ArticlePricing that shares this connection's settings.
   */
  public BigDecimal taxRate(int tipoiva) throws SQLException {
    if (taxCalculator == null) {
      taxCalculator = new ArticlePricing();
      taxCalculator.copyFrom(this);
    }
    return taxCalculator.getVatRate(tipoiva);
  }

  /**
   * Returns the positive number picked by the scan: either a free number below or inside the
   * sequence, or one past the highest.
   */
  public int nextFreeNumber(Integer almacen, Integer caja, String tipo,
      XDate fecha) throws SQLException {
    int result = Math.abs(scanTicketNumbers(almacen, caja, tipo, fecha));
    assert result > 0;
    return result;
  }

  /**
   * Returns a number only when the scan found a free one below or inside the sequence, and null
   * when the next number follows the highest.
   */
  public Integer missingNumber(Integer almacen, Integer caja, String tipo,
      XDate fecha) throws SQLException {
    int result = scanTicketNumbers(almacen, caja, tipo, fecha);
    assert result != 0;
    return result < 0 ? Integer.valueOf(-result) : null;
  }

  /**
   * Encodes the result by sign: negative is a free number found inside or below the sequence,
   * positive is the next number. Rows come in descending NUMERO. A gap is found when a row is
   * lower than the previous one minus one. Example with equal dates: 5, 4, 2 returns -3; 3, 2 ends
   * with num 2 and returns -1. If the requested date is later than a scanned row's date, the
   * result is the highest number plus one, and an empty scan returns 1.
   */
  private int scanTicketNumbers(Integer almacen, Integer caja, String tipo,
      XDate fecha) throws SQLException {
    if (numberScanStmt == null) {
      numberScanStmt = prepareStatement2("SELECT NUMERO,FECHA FROM TICKETS"
          + " ORDER BY ANYO DESC,ALMACEN DESC,CAJA DESC,TIPO DESC,NUMERO DESC"
          + " INDEX ANYO=?,ALMACEN=?,CAJA=?,TIPO=?,NUMERO<0");
    }
    int col = 1;
    // ANYO is bound with the same yearOf value that new headers use.
    numberScanStmt.setObject(col++, nextTicketNumber(fecha));
    numberScanStmt.setObject(col++, almacen);
    numberScanStmt.setObject(col++, caja);
    numberScanStmt.setObject(col++, tipo);
    ResultSet rset = numberScanStmt.executeQuery();

    int num = 1, maxNumero = 1, ultimoNumero;
    boolean primero = true;
    while (rset.next()) {
      ultimoNumero = rset.getInt("NUMERO");
      if (primero) {
        primero = false;
        maxNumero = ultimoNumero;
        num = ultimoNumero;
      }
      else if (ultimoNumero < --num) // Check for gaps.
        return -(ultimoNumero + 1);
      int comp = fecha.compareTo(rset.getDate("FECHA"));
      // Earlier rows must carry the same date, as the assert checks; an older date means the new
      // ticket goes after the highest number.
      if (comp > 0) // An earlier date: the next number follows the highest one.
        return maxNumero + 1;
      else
        assert comp == 0;
    }
    // No earlier date: use the number below the lowest one, if free,
    // else the next one after the highest.
    return (primero ? 1 : (num > 1 ? -(num - 1)
        : maxNumero + 1));
  }

  /**
   * Check that the given cash register exists and fail with a SQLException if it
   * is closed. If the register has a fixed tax type, set it as the effective
   * tax type to be applied to each item.
   */
  public void checkCashRegister(Integer almacen, Integer caja, XDate fecha)
      throws SQLException {
    // EXCLUSIVE read of the register's history row for that date, joined to the register for its
    // fixed VAT type.
    if (cashRegisterStmt == null) {
      cashRegisterStmt = prepareStatement2("SELECT EXCLUSIVE CERRADA,C.IVAFIJO FROM CAJASPVH,CAJASPV C"
          + " WHERE ALMACEN=? AND NUMERO=? AND FECHA=?"
          + " AND ALMACEN=C.ALMACEN AND NUMERO=C.NUMERO");
    }
    int col = 1;
    cashRegisterStmt.setObject(col++, almacen);
    cashRegisterStmt.setObject(col++, caja);
    cashRegisterStmt.setObject(col++, fecha);
    ResultSet rset = cashRegisterStmt.executeQuery();
    if (!rset.next())
      throw new SQLException("No existe la caja.");
    else if (rset.getBoolean("CERRADA"))
      throw new SQLException("La caja está cerrada.");
    // Overwritten on every call, null included, so the last checked register decides
    // effectiveTaxType for the rest of the request.
    fixedTaxType = (Integer) rset.getObject("C.IVAFIJO");
    if (fixedTaxType != null)
      currentTaxType = fixedTaxType;
  }

  /**
   * Returns the cursor positioned on the ticket row so callers can read its columns. The row must
   * exist, must have a null T.TBAI from the outer-joined TBAITPV, and must not be followed by a
   * later ticket.
   */
  private ResultSet loadTicket(Integer ticket) throws SQLException {
    if (ticketQueryStmt == null) {
      ticketQueryStmt = prepareStatement2("SELECT EXCLUSIVE ANYO,ALMACEN,CAJA,TIPO,NUMERO,"
          + "FECHA,VENDEDOR,CLIENTE,TOTAL,T.TBAI FROM TICKETS,TBAITPV T WHERE CODIGO=? AND CODIGO*=T.CODIGO");
    }
    ticketQueryStmt.setObject(1, ticket);
    ResultSet rset = ticketQueryStmt.executeQuery();
    if (!rset.next())
      throw new SQLException("No se ha encontrado el ticket.\n"
          + "Puede que lo haya borrado otro usuario.");
    if (rset.getString("T.TBAI") != null)
      throw new SQLException("El ticket no se puede modificar/borrar" + " porque ya se ha enviado a TicketBAI.");
    else if (hasLaterTickets(rset))
      throw new SQLException("El ticket no se puede modificar/borrar" + " porque no es el último de la caja.");
    return rset;
  }

  /**
   * Check whether a later ticket of the same year, store, cash register and
   * type exists. Types "N" and "A" are not checked.
   * 
   * @param rset
   *          The record set with the current ticket.
   * @return true if a later ticket exists.
   */
  private boolean hasLaterTickets(ResultSet rset) throws SQLException {
    String tipo = rset.getString("TIPO");
    if ("N".equals(tipo) || "A".equals(tipo))
      return false;
    if (laterTicketsStmt == null) {
      laterTicketsStmt = prepareStatement2("SELECT ANYO FROM TICKETS"
          + " ORDER BY ANYO,ALMACEN,CAJA,TIPO,NUMERO"
          + " INDEX ANYO=?,ALMACEN=?,CAJA=?,TIPO=?,NUMERO>?");
      laterTicketsStmt.setFetchSize(1);
    }
    int col = 1;
    laterTicketsStmt.setObject(col++, rset.getObject("ANYO"));
    laterTicketsStmt.setObject(col++, rset.getObject("ALMACEN"));
    laterTicketsStmt.setObject(col++, rset.getObject("CAJA"));
    laterTicketsStmt.setObject(col++, tipo);
    // NUMERO is bound with the current ticket's number plus one.
    laterTicketsStmt.setObject(col++, rset.getInt("NUMERO") + 1);
    return laterTicketsStmt.executeQuery().next();
  }

  @Override
  public String tableName() {
    return "TICKETSLIN";
  }

  @Override
  public String getKeySpec() {
    return "TICKET,LINEA";
  }

  /**
   * Errors from the buffer are rethrown unchecked through SneakyThrows, because the LineContext
   * signature declares none.
   */
  @SneakyThrows
  @Override
  public SQLRow getCurrentRow() {
    return lineBuffer.getRow();
  }

  @SneakyThrows
  @Override
  public SQLRow getOtherRow() {
    return lineBuffer.getOldRow();
  }

  /**
   * The header seen by the line handler is the reply row, so its TOTAL and article columns follow
   * each change.
   */
  @Override
  public SQLRow getHeader() {
    return totalRow;
  }

  /**
   * Moves the buffer to the key given by the handler.
   */
  @Override
  public void renumber(Object... args) throws SQLException {
    lineBuffer.seek(args);
  }

  @Override
  public String getTransactionType() {
    return "C";
  }

  /**
   * Returns the line's client as the tariff id.
   */
  @SneakyThrows
  @Override
  public Integer getTariffId() {
    return (Integer) lineBuffer.getRow().get("CLIENTE");
  }

  @Override
  public BigDecimal getBaseAmount() {
    return Numbers.ONE;
  }

  @Override
  public boolean hasCanons() {
    return true;
  }

  /**
   * Returns totalRow only once after a successful run; later calls return null until the next
   * change.
   */
  @Override
  public SQLRow nextRow() {
    boolean result = changed;
    changed = false;
    return result ? totalRow : null;
  }

  /**
   * Each statement field is nulled after closing so a later request prepares it again; the helper
   * components are closed as well.
   */
  @Override
  public void close() throws SQLException {
    closeResource(insertTicketStmt);
    insertTicketStmt = null;
    closeResource(ticketQueryStmt);
    ticketQueryStmt = null;
    closeResource(updateTotalStmt);
    updateTotalStmt = null;
    closeResource(deleteTicketStmt);
    deleteTicketStmt = null;
    closeResource(laterTicketsStmt);
    laterTicketsStmt = null;
    closeResource(articleQueryStmt);
    articleQueryStmt = null;
    closeResource(clientQueryStmt);
    clientQueryStmt = null;
    closeResource(linesQueryStmt);
    linesQueryStmt = null;
    closeResource(deleteLinesStmt);
    deleteLinesStmt = null;
    closeResource(lineExistsStmt);
    lineExistsStmt = null;
    closeResource(numberScanStmt);
    numberScanStmt = null;
    closeResource(cashRegisterStmt);
    cashRegisterStmt = null;
    closeResource(lastLineStmt);
    lastLineStmt = null;
    closeResource(orderLinkStmt);
    orderLinkStmt = null;
    closeResource(orderUpdateStmt);
    orderUpdateStmt = null;
    closeResource(orderLineUpdateStmt);
    orderLineUpdateStmt = null;
    closeResource(taxCalculator);
    closeResource(articleLookup);
    closeResource(lineBuffer);
    closeResource(lineChangeHandler);
    closeResource(numbering);
    closeResource(stockMovements);
  }
}
