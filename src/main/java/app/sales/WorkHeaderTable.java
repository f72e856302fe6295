/*
 * Maintains work-order headers in TRABAJOS, keyed by ANYO, DEPARTAMENTO and NUMERO, and keeps
 * related tables in step when a header is saved, changed or recalculated: the linked service order
 * in AVISOS, the customer on TRABAMAT lines, stock movements and a per-customer pending balance.
 * handleCommand dispatches three commands: duplicating a work order with its material and labor
 * lines, creating a preinvoice by grouping TRABAMAT/TRABAMOB lines into PREFACMAT/PREFACMOB, and
 * deleting that preinvoice. Prepared statements and helper objects are created lazily on first
 * use, kept in fields and rebound on each call; close releases them. Preinvoice creation and
 * deletion both finish in setPreinvoiceTotals, which writes the header totals and then runs
 * checkChanges, so the pending balance and the service-order flag are recomputed in the same pass.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import lib.util.RingDeque;
import lib.util.XArray;
import lib.util.XDate;

import lombok.SneakyThrows;

/**
 * Table of work orders (TRABAJOS), with duplication and preinvoice handling.
 */
public class WorkHeaderTable extends RecordForm {
  /**
   * Each statement is prepared by the method that first needs it, rebound with new parameters on
   * every call, and closed and reset to null in close so a later call prepares it again.
   */
  private PreparedStatement materialLinesStmt;
  private PreparedStatement materialLinesAllStmt;
  private PreparedStatement insertPreMatStmt;
  private PreparedStatement laborLinesStmt;
  private PreparedStatement insertPreMobStmt;
  private PreparedStatement avisoSituacionStmt;
  private PreparedStatement avisoUpdateStmt;
  private PreparedStatement deleteMatStmt;
  private PreparedStatement deletePreMatStmt;
  private PreparedStatement clienteMonedaStmt;
  private PreparedStatement deleteMobStmt;
  private PreparedStatement deletePreMobStmt;
  private PreparedStatement updateClienteStmt;
  private PreparedStatement finalizarAvisoStmt;

  /**
   * Helpers are created on first use, either with this form as owner or initialised through
   * copyFrom(this), and are closed in close.
   */
  private WorkMaterialTable stockHelper;
  private WorkLaborTable laborHelper;
  private BlobFileTable relatedList;
  private BalanceUpdater balanceUpdater;
  private NumberSequencer anyoGenerator;

  /**
   * Column layouts of preinvoice lines; their order defines both the column list built by
   * buildInsertStatement and the binding order in insertRows, so the two always agree.
   */
  private static final SQLRowType materialType = new SQLRowType();
  private static final SQLRowType laborType = new SQLRowType();
  static {
    // For material lines UNIDADES and CAJAS are summed when lines are grouped, while ARTICULO,
    // ARTSERIE, PRECIO, DESCUENTO and TIPOIVA form the group key; NOMBRE is not in the key, so a
    // grouped row keeps the name of its first line.
    materialType.add("ARTICULO", Types.CHAR);
    materialType.add("NOMBRE", Types.CHAR);
    materialType.add("ARTSERIE", Types.CHAR);
    materialType.add("UNIDADES", Types.DECIMAL);
    materialType.add("CAJAS", Types.INTEGER);
    materialType.add("PRECIO", Types.DECIMAL);
    materialType.add("DESCUENTO", Types.DECIMAL);
    materialType.add("TIPOIVA", Types.INTEGER);
    // For labor lines only HORAS is summed; the other columns form the group key.
    laborType.add("OPERARIO", Types.INTEGER);
    laborType.add("FESTIVO", Types.BIT);
    laborType.add("HORAS", Types.DECIMAL);
    laborType.add("PRECIO", Types.DECIMAL);
    laborType.add("DESCUENTO", Types.DECIMAL);
    laborType.add("TIPOIVA", Types.INTEGER);
  }

  @Override
  public void setupKeys() throws SQLException {
    // The same three key columns are used to query, insert and delete the line and preinvoice
    // tables of a work order.
    defineTable("TRABAJOS", "ANYO,DEPARTAMENTO,NUMERO", true);
  }

  @Override
  protected void addColumns(SQLRowType type) {
    super.addColumns(type);
    // This column is filled in by updateFinalizarAviso on the result row during checkChanges.
    type.add("FINALIZAR_AVISO", Types.BIT);
  }

  @Override
  public void handleCommand(XArray command) throws SQLException {
    // Element 0 is the command name and element 1 an XArray of arguments; "DUPLICAR" is matched
    // with equals, the preinvoice commands ignoring case, and anything else goes to the
    // superclass.
    String name = (String)command.get(0);
    if (name.equals("DUPLICAR")) {
      assert command.size() == 2;
      duplicateJob((XArray)command.get(1));
    }
    else
    if (name.equalsIgnoreCase("CREAR PREFACTURA")) {
      assert command.size() == 2;
      // The arguments are ANYO, DEPARTAMENTO and NUMERO in that order; the series "X" is one of
      // the values setPreinvoiceTotals accepts.
      Iterator values = ((XArray)command.get(1)).iterator();
      Integer anyo = (Integer)values.next();
      String department = (String)values.next();
      Integer numero = (Integer)values.next();
      assert !values.hasNext();
      createPreinvoice(anyo, department, numero, "X");
    }
    else
    if (name.equalsIgnoreCase("BORRAR PREFACTURA")) {
      assert command.size() == 2;
      Iterator values = ((XArray)command.get(1)).iterator();
      Integer anyo = (Integer)values.next();
      String department = (String)values.next();
      Integer numero = (Integer)values.next();
      assert !values.hasNext();
      deletePreinvoice(anyo, department, numero);
    }
    else {
      super.handleCommand(command);
    }
  }

  @Override
  public void onSave() throws SQLException {
    // The superclass save runs first, and only afterwards is the linked service order read and
    // possibly moved to situation '2'.
    super.onSave();
    SQLRow row = getRow();
    // Null when the work order has no linked service order, in which case neither comparison
    // matches and AVISOS is left untouched.
    String situation = queryAvisoSituacion(row);
    // Move the linked service order from situation '0' or '1' to '2'.
    if ("0".equals(situation) ||  "1".equals(situation))
      updateAvisoSituacion(row);
  }

  @Override
  public void checkChanges() throws SQLException {
    SQLRow row = getRow();
    SQLRow oldRow = getOldRow();
    // Holds the names of the columns whose values differ between the edited row and the stored
    // one.
    HashSet differences = row.getDifferentColumns(oldRow);
    // Remove some allowed differences.
    differences.remove("DESCRIP");
    // The columns removed here may change even on an invoiced work order; any other difference
    // leads to checkInvoiceState with null, which rejects the change only when FACANYO is set.
    differences.remove("OBSERV");
    differences.remove("REPRESENTANTE");
    differences.remove("COMISION");
    differences.remove("JEFEZONA");
    differences.remove("COMISIONJ");
    differences.remove("PROYECTO");
    differences.remove("REFERENCIA");
    differences.remove("PRESANYO");
    differences.remove("PRESSERIE");
    differences.remove("PRESNUMERO");
    // Other changes are not allowed once the work order is invoiced.
    if (!differences.isEmpty())
      checkInvoiceState(oldRow, null);
    // The invoice check runs before super.checkChanges, so a disallowed change on an invoiced
    // order fails before the superclass processing starts.
    super.checkChanges();
    // Propagate a change of customer to the material lines of the work order.
    if (!sameValue(row.get("CLIENTE"), oldRow.get("CLIENTE")))
      updateClienteRows();
    // Runs after the customer propagation so the flag is computed from the final row values.
    updateFinalizarAviso();
    // The old amount is subtracted and the new one added: with both rows in situation '2' and the
    // same customer, totals 100 and 120 give -100 then +120, a net +20; if the customer changed,
    // the old customer gets -100 and the new one +120; if only the old row is in '2', just -100 is
    // applied.
    updatePendingBalance(oldRow);
    updatePendingBalance(row);
  }

  @Override
  public void onRecalculate() throws SQLException {
    // Works on the stored row, since the lines and stock movements being undone belong to the
    // stored values.
    SQLRow row = getOldRow();
    // Passing null checks only that the order is not invoiced; an existing preinvoice does not
    // block recalculation.
    checkInvoiceState(row, null);
    if (deleteMatStmt == null)
      deleteMatStmt = deleteStatement("TRABAMAT");
    if (deleteMobStmt == null)
      deleteMobStmt = deleteStatement("TRABAMOB");
    // Reverse the stock movements of the material lines.
    reloadStockMovements(row);
    executeDeleteByKey(deleteMatStmt, row);
    executeDeleteByKey(deleteMobStmt, row);
    // Related files are detached before the superclass recalculation and the files themselves are
    // deleted only after it has completed.
    List uploadedFiles = loadRelatedItems();
    super.onRecalculate();
    relatedList.deleteFiles(uploadedFiles);
    // Passing the old row makes updatePendingBalance negate the amount, removing this order's
    // value from the customer's pending balance.
    updatePendingBalance(getOldRow());
  }

  /**
   * Removes the related entries matching this table and the stored key and returns them so
   * onRecalculate can delete their files later.
   */
  private List loadRelatedItems() throws SQLException {
    SQLRow row = getOldRow();
    Integer anyo = row.getInteger("ANYO");
    String department = row.getString("DEPARTAMENTO");
    Integer numero = row.getInteger("NUMERO");
    if (relatedList == null) {
      relatedList = new BlobFileTable();
      relatedList.setOwner(this);
    }
    return relatedList.removeMatching(getTableName(), getKeyColumns(), new Object[] {anyo, department, numero});
  }

  // Reads the situation of the linked service order, or null if there is none.
  private String queryAvisoSituacion(SQLRow row) throws SQLException {
    // Both AVIANYO and AVINUMERO must be set for a link to exist.
    if (row.isNull("AVIANYO") || row.isNull("AVINUMERO"))
      return null;
    if (avisoSituacionStmt == null)
      avisoSituacionStmt = prepareStatement2("SELECT EXCLUSIVE SITUACION FROM AVISOS WHERE ANYO=? AND NUMERO=?");
    avisoSituacionStmt.setObject(1, row.get("AVIANYO"));
    avisoSituacionStmt.setObject(2, row.get("AVINUMERO"));
    ResultSet rset = avisoSituacionStmt.executeQuery();
    rset.next();
    return rset.getString("SITUACION");
  }

  private void updateAvisoSituacion(SQLRow row) throws SQLException {
    if (avisoUpdateStmt == null)
      avisoUpdateStmt = prepareStatement2("UPDATE AVISOS SET SITUACION='2' WHERE ANYO=? AND NUMERO=?");
    avisoUpdateStmt.setObject(1, row.get("AVIANYO"));
    avisoUpdateStmt.setObject(2, row.get("AVINUMERO"));
    if (avisoUpdateStmt.executeUpdate() == 0) // Service order not found?
      throw new SQLException();
  }

  // Update the customer of all material lines.
  private void updateClienteRows() throws SQLException {
    // The new customer is read from the edited row and the previous one from the stored row.
    SQLRow row = getRow();
    // Verify that the new and old customers share the same currency.
    // If they do not, the customer change cannot be applied.
    Integer cliente = (Integer)row.get("CLIENTE");
    Integer oldCliente = (Integer)getOldRow().get("CLIENTE");
    if (clienteMonedaStmt == null)
      clienteMonedaStmt = prepareStatement2("SELECT MONEDA,C.MONEDA FROM CLIENTES,CLIENTES C WHERE CODIGO=? AND ?=C.CODIGO");
    clienteMonedaStmt.setObject(1, cliente);
    clienteMonedaStmt.setObject(2, oldCliente);
    ResultSet rset = clienteMonedaStmt.executeQuery();
    rset.next();
    if (!sameValue(rset.getObject("MONEDA"), rset.getObject("C.MONEDA")))
      throw new SQLException("No se puede cambiar el cliente porque no tiene la misma moneda.");
    // Update the material rows.
    if (updateClienteStmt == null)
      updateClienteStmt = prepareStatement2("UPDATE TRABAMAT SET CLIENTE=? WHERE ANYO=? AND DEPARTAMENTO=? AND NUMERO=?");
    // The running index keeps the bindings in placeholder order: CLIENTE first, then ANYO,
    // DEPARTAMENTO and NUMERO for the WHERE clause.
    int index = 1;
    updateClienteStmt.setObject(index++, cliente);
    updateClienteStmt.setObject(index++, row.get("ANYO"));
    updateClienteStmt.setObject(index++, row.get("DEPARTAMENTO"));
    updateClienteStmt.setObject(index++, row.get("NUMERO"));
    updateClienteStmt.executeUpdate();
  }

  // Flags whether the linked service order can be finished, i.e. no other work order refers to it.
  private void updateFinalizarAviso() throws SQLException {
    SQLRow row = getRow();
    String situation = row.getString("SITUACION");
    Integer avisoAnyo = (Integer)row.get("AVIANYO");
    Integer avisoNumero = (Integer)row.get("AVINUMERO");
    // The flag is false when there is no link, when this order is in situation '0' or '1', or when
    // the service order is in situation '3'; because of short-circuit evaluation AVISOS is queried
    // only when the first four tests fail.
    if (avisoAnyo == null || avisoNumero == null ||
        "0".equals(situation) || "1".equals(situation) ||
        "3".equals(queryAvisoSituacion(row))) {
      getResultRow().set("FINALIZAR_AVISO", false);
    }
    else {
      if (finalizarAvisoStmt == null) {
        finalizarAvisoStmt = prepareStatement2(
          "SELECT AVIANYO" +
          " FROM TRABAJOS" +
          " ORDER BY AVIANYO,AVINUMERO,ANYO,DEPARTAMENTO,NUMERO" +
          " INDEX AVIANYO=?,AVINUMERO=?");
        // Two rows are enough to decide, so at most two are fetched.
        finalizarAvisoStmt.setFetchSize(2);
      }
      finalizarAvisoStmt.setObject(1, avisoAnyo);
      finalizarAvisoStmt.setObject(2, avisoNumero);
      ResultSet rset = finalizarAvisoStmt.executeQuery();
      // The first next steps over one referring work order; the flag is true only when no second
      // row follows, i.e. at most one work order refers to the service order.
      rset.next();
      getResultRow().set("FINALIZAR_AVISO", !rset.next());
    }
  }

  @SneakyThrows
  private PreparedStatement deleteStatement(String tableName) {
    return prepareStatement2("DELETE FROM " + tableName + " WHERE ANYO=? AND DEPARTAMENTO=? AND NUMERO=?");
  }

  // Posts the reverse stock movements of the visible material lines.
  private void reloadStockMovements(SQLRow row) throws SQLException {
    // resetStock guarantees stockHelper exists and is reloaded before prepare is called on it.
    resetStock();
    stockHelper.prepare();
    ResultSet rset = queryMaterialLines(row);
    while (rset.next()) {
      String articulo = rset.getString("ARTICULO");
      // Only lines that are not INVISIBLE and have an article are reversed; for a line with 5
      // units and 2 boxes the helper receives -5 and -2.
      if (articulo != null)
        stockHelper.postStock(articulo, rset.getString("ARTSERIE"), false, (Integer)rset.getObject("ALMACEN"),
                              (XDate)rset.getObject("FECHA"), rset.getBigDecimal("UNIDADES").negate(),
                              -rset.getInt("CAJAS"), false);
    }
  }

  // Binds ANYO, DEPARTAMENTO and NUMERO of the row and executes the statement.
  private void executeDeleteByKey(PreparedStatement stmt, SQLRow row) throws SQLException {
    stmt.setObject(1, row.get("ANYO"));
    stmt.setObject(2, row.get("DEPARTAMENTO"));
    stmt.setObject(3, row.get("NUMERO"));
    stmt.executeUpdate();
  }

  /**
   * Creates the pre-invoice of the given work order.
   * @throws SQLException If the work order is invoiced, or if it has a pre-invoice.
   */
  public void createPreinvoice(Integer ejercicio, String departamento, Integer numero, String serie) throws SQLException {
    // Keys are set up and the record loaded first, so getRow returns the requested work order.
    setupKeys();
    loadRecord(new Object[] {ejercicio, departamento, numero});
    SQLRow row = getRow();
    // Requires the order to be uninvoiced and without a preinvoice yet.
    checkInvoiceState(row, false);
    // Material lines come from the visible-only query, while labor lines include every TRABAMOB
    // row.
    RingDeque materialRows = groupRows(materialType, queryMaterialLines(row),
                                       "UNIDADES", "CAJAS", new String[] {"ARTICULO", "ARTSERIE", "PRECIO", "DESCUENTO", "TIPOIVA"});
    RingDeque laborRows = groupRows(laborType, queryLaborLines(row),
                                    "HORAS", null, new String[] {"OPERARIO", "FESTIVO", "PRECIO", "DESCUENTO", "TIPOIVA"});
    if (insertPreMatStmt == null)
      insertPreMatStmt = buildInsertStatement("PREFACMAT", materialType);
    if (insertPreMobStmt == null)
      insertPreMobStmt = buildInsertStatement("PREFACMOB", laborType);
    // Each call numbers its lines from 1 and returns the discounted total of the rows it inserted.
    BigDecimal prefacmat = insertRows(materialRows, insertPreMatStmt, "UNIDADES");
    BigDecimal prefacmob = insertRows(laborRows, insertPreMobStmt, "HORAS");
    // Stores the series and both totals on the header and runs checkChanges to apply them.
    setPreinvoiceTotals(serie, prefacmat, prefacmob);
  }

  // Helper method for createPreinvoice. Retrieve all rows of the given query and combine rows with identical key.
  // Rows without a key are never combined.
  private RingDeque groupRows(SQLRowType type, ResultSet rset, String totalColumn, String totalCountColumn, String[] keyColumns) throws SQLException {
    // The map finds the first row of each key, while the deque keeps rows in first-seen order, so
    // output follows the LINEA order of the query.
    HashMap map = new HashMap();
    RingDeque rows = new RingDeque();
    while (rset.next()) {
      String key = buildGroupKey(type, rset, keyColumns);
      // A null key is never looked up, so such a line always becomes a row of its own.
      SQLRow found = key != null? (SQLRow)map.get(key) : null;
      if (found == null) {
        SQLRow row = new SQLRow(type, rset);
        rows.add(row);
        if (key != null)
          map.put(key, row);
      }
      else {
        String column = totalColumn;
        // For example two lines of the same article, series, price, discount and VAT type with 3
        // and 2 units become one row with 5 units, and with CAJAS 1 and 1 the row has 2 boxes.
        found.set(column, found.getBigDecimal(column).add(rset.getBigDecimal(column)));
        // The labor call passes null for the count column, so only HORAS is summed there.
        if ((column = totalCountColumn) != null)
          found.set(column, found.getInt(column) + rset.getInt(column));
      }
    }
    return rows;
  }

  // Helper method for groupRows. Generate a key identifying the material/labor and its pricing.
  private String buildGroupKey(SQLRowType type, ResultSet rset, String[] keyColumns) throws SQLException {
    assert type == laborType || type == materialType;
    // Material lines with a non-null OBSERV are treated as comment lines and get no key.
    if (type == materialType) {
      if (rset.getObject("OBSERV") != null)
        return null; // Do not combine comment rows.
    }
    StringBuilder buffer = new StringBuilder();
    for (String columnName: keyColumns) {
      Object value = rset.getObject(columnName);
      // A null in any other key column is replaced by an empty string, so null and "" in, say,
      // ARTSERIE produce the same key and are grouped together.
      if (value == null) {
        if (columnName.equals("ARTICULO"))
          return null; // Do not combine rows without an article.
        else
          value = "";
      }
      if (buffer.length() > 0)
        buffer.append('#');
      // Values are joined with '#', e.g. article A, series S, price 10, discount 0, VAT type 1
      // give the key A#S#10#0#1.
      buffer.append(value);
    }
    return buffer.toString();
  }

  /** Deletes the preinvoice of the given work order. */
  public void deletePreinvoice(Integer ejercicio, String departamento, Integer numero) throws SQLException {
    // Loads the requested work order so getRow refers to it before any check.
    setupKeys();
    loadRecord(new Object[] {ejercicio, departamento, numero});
    SQLRow row = getRow();
    // Requires the order to be uninvoiced and to have a preinvoice.
    checkInvoiceState(row, true);
    if (deletePreMatStmt == null)
      deletePreMatStmt = deleteStatement("PREFACMAT");
    if (deletePreMobStmt == null)
      deletePreMobStmt = deleteStatement("PREFACMOB");
    executeDeleteByKey(deletePreMatStmt, row);
    executeDeleteByKey(deletePreMobStmt, row);
    // Clearing all three columns together satisfies the assertion in setPreinvoiceTotals and takes
    // the preinvoice amounts out of the balance calculation.
    setPreinvoiceTotals(null, null, null);
  }

  // Helper method for createPreinvoice. Creates an SQL statement to insert a row in a preinvoice table.
  @SneakyThrows
  private PreparedStatement buildInsertStatement(String tableName, SQLRowType type) {
    // For materialType this builds INSERT INTO PREFACMAT with ANYO, DEPARTAMENTO, NUMERO, LINEA
    // followed by the eight type columns, and twelve placeholders in total.
    StringBuilder buffer = new StringBuilder();
    buffer.append("INSERT INTO " + tableName);
    buffer.append(" (ANYO,DEPARTAMENTO,NUMERO,LINEA");
    for (int index = 1; index <= type.getColumnCount(); index++)
      buffer.append("," + type.getName(index));
    buffer.append(") VALUES (?,?,?,?");
    for (int index = 1; index <= type.getColumnCount(); index++)
      buffer.append(",?");
    buffer.append(')');
    return prepareStatement2(buffer.toString());
  }

  // Helper method for createPreinvoice. Insert the given rows into a preinvoice table and compute the totals.
  private BigDecimal insertRows(RingDeque rows, PreparedStatement insertStmt, String totalColumn) throws SQLException {
    SQLRow row = getRow();
    int baseIndex = 1;
    int lineno = 0;
    // The three key parameters are bound once; JDBC keeps parameter values across executions, so
    // each row rebinds only from LINEA on.
    insertStmt.setObject(baseIndex++, row.get("ANYO"));
    insertStmt.setObject(baseIndex++, row.get("DEPARTAMENTO"));
    insertStmt.setObject(baseIndex++, row.get("NUMERO"));
    int index = baseIndex;
    // With no rows nothing is inserted and the total stays zero.
    BigDecimal total = Numbers.ZERO;
    for (SQLRow curRow: (Iterable<SQLRow>)rows) {
      BigDecimal teoricototal = ArticlePricing.applyDiscountTotal(
        curRow.getBigDecimal(totalColumn), curRow.getBigDecimal("PRECIO"), curRow.getBigDecimal("DESCUENTO"));
      index = baseIndex;
      // LINEA is the position in the grouped list, starting at 1 for each table.
      insertStmt.setObject(index++, ++lineno);
      int cmax = curRow.getType().getColumnCount();
      // Columns are bound in type order, matching the column list built by buildInsertStatement.
      for (int cindex = 1; cindex <= cmax; cindex++)
        insertStmt.setObject(index++, curRow.get(cindex));
      insertStmt.executeUpdate();
      total = total.add(teoricototal);
    }
    return total;
  }

  /**
   * FACANYO set always fails; with hasPreinvoice null the PREFACTURA test is skipped, true
   * requires PREFACTURA to be set and false requires it to be null.
   */
  private void checkInvoiceState(SQLRow row, Boolean hasPreinvoice) throws SQLException {
    if (!row.isNull("FACANYO"))
      throw new SQLException("El trabajo est\u00e1 facturado.");
    boolean hasPrefact = !row.isNull("PREFACTURA");
    if (hasPreinvoice != null && hasPreinvoice.booleanValue() != hasPrefact)
      throw new SQLException(hasPreinvoice.booleanValue()? "El trabajo no tiene prefactura." : "El trabajo ya tiene prefactura.");
  }

  // Get material/labor rows for the given key.
  private ResultSet queryMaterialLines(SQLRow row) throws SQLException {
    if (materialLinesStmt == null)
      materialLinesStmt = buildSelectStatement("TRABAMAT", "NOT INVISIBLE");
    return executeQueryByKey(materialLinesStmt, row);
  }

  /**
   * Unlike queryMaterialLines this has no INVISIBLE filter; duplication uses it to copy every
   * material line.
   */
  private ResultSet queryMaterialLinesAll(SQLRow row) throws SQLException {
    if (materialLinesAllStmt == null)
      materialLinesAllStmt = buildSelectStatement("TRABAMAT", null);
    return executeQueryByKey(materialLinesAllStmt, row);
  }

  private ResultSet queryLaborLines(SQLRow row) throws SQLException {
    if (laborLinesStmt == null)
      laborLinesStmt = buildSelectStatement("TRABAMOB", null);
    return executeQueryByKey(laborLinesStmt, row);
  }

  @SneakyThrows
  private PreparedStatement buildSelectStatement(String tableName, String whereClause) {
    StringBuilder buffer = new StringBuilder();
    buffer.append("SELECT * FROM " + tableName);
    if (whereClause != null)
      buffer.append(" WHERE " + whereClause);
    buffer.append(" ORDER BY ANYO,DEPARTAMENTO,NUMERO,LINEA");
    buffer.append(" INDEX ANYO=?,DEPARTAMENTO=?,NUMERO=?");
    return prepareStatement2(buffer.toString());
  }

  private ResultSet executeQueryByKey(PreparedStatement stmt, SQLRow row) throws SQLException {
    stmt.setObject(1, row.get("ANYO"));
    stmt.setObject(2, row.get("DEPARTAMENTO"));
    stmt.setObject(3, row.get("NUMERO"));
    return stmt.executeQuery();
  }

  private void setPreinvoiceTotals(String serie, BigDecimal prefacmat, BigDecimal prefacmob) throws SQLException {
    // The series must be null, "X" or "A", and the series and both totals are either all null or
    // all set.
    assert serie == null || serie.equals("X") || serie.equals("A");
    assert (serie == null && prefacmat == null && prefacmob == null) ||
           (serie != null && prefacmat != null && prefacmob != null);
    SQLRow row = getRow();
    row.set("PREFACTURA", serie);
    row.set("PREFACMAT", prefacmat);
    row.set("PREFACMOB", prefacmob);
    checkChanges();
  }

  private void updatePendingBalance(SQLRow row) throws SQLException {
    // Note that 'row' can belong to either the old or the new object.

    // Only work orders in situation '2' count towards the pending balance.
    if (!"2".equals(row.getString("SITUACION")))
      return;
    // Obtain the total order value: the invoiced amount if present.
    BigDecimal importefac = row.getBigDecimal("IMPORTEFAC");
    // For example with IMPORTEFAC null, PREFACMAT 80 and PREFACMOB 40 the amount is 120, and -120
    // when the stored row is passed.
    if (importefac == null) {
      // Otherwise the preinvoice values if present, or the totals of materials and labor.
      BigDecimal precalc = row.getBigDecimal("PREFACMAT");
      BigDecimal pobcalc = row.getBigDecimal("PREFACMOB");
      if (precalc == null || pobcalc == null) {
        // The two preinvoice totals are expected to be both null or both set; only then do
        // TOTALMAT and TOTALMOB serve as the fallback.
        assert precalc == null && pobcalc == null;
        precalc = row.getBigDecimal("TOTALMAT");
        pobcalc = row.getBigDecimal("TOTALMOB");
      }
      importefac = precalc.add(pobcalc);
    }
    // The amount of the old object is subtracted.
    if (row == getOldRow())
      importefac = importefac.negate();
    else
      assert row == getRow();
    if (balanceUpdater == null) {
      balanceUpdater = new BalanceUpdater();
      balanceUpdater.copyFrom(this);
    }
    // The amount goes to the row's own CLIENTE, so old and new rows can affect different
    // customers.
    balanceUpdater.applyAmount("C", row.getInteger("CLIENTE"), "PDTFACT", importefac);
  }

  private void duplicateJob(XArray command) throws SQLException {
    // Arguments are the source ANYO, DEPARTAMENTO and NUMERO, then the new DEPARTAMENTO and the
    // new date.
    Iterator values = command.iterator();
    Integer oldAnyo = (Integer)values.next();
    String oldDepartamento = (String)values.next();
    Integer oldNumero = (Integer)values.next();
    String newDepartamento = (String)values.next();
    XDate newFecha = XDate.get(values.next());
    assert !values.hasNext();
    setupKeys();
    loadRecord(new Object[] {oldAnyo, oldDepartamento, oldNumero});
    // The year of the copy is derived from the new date rather than taken from the source.
    Integer newAnyo = obtainAnyo(newFecha);
    SQLRow row = getRow();
    // The copy keeps the source key, so the line queries below still find the source lines after
    // the row's key columns are overwritten.
    SQLRow oldRow = new SQLRow(row);
    row.set("ANYO", newAnyo);
    row.set("DEPARTAMENTO", newDepartamento);
    row.set("FECHA", newFecha);
    // The copy starts in situation '0', without number, preinvoice or invoice data, and with zero
    // totals.
    row.set("SITUACION", "0");
    row.setNull("NUMERO");
    row.setNull("PREFACTURA");
    row.setNull("PREFACMAT");
    row.setNull("PREFACMOB");
    row.setNull("FACANYO");
    row.setNull("FACSERIE");
    row.setNull("FACNUMERO");
    row.set("TOTALMAT", Numbers.ZERO);
    row.set("TOTALMOB", Numbers.ZERO);
    // Uses this class's onSave, so if the copy keeps a service-order link in situation '0' or '1'
    // that service order moves to '2'.
    onSave();
    // copyRows takes the new key and date from getRow, so the row is refreshed after saving before
    // any lines are copied.
    refreshRow();
    resetStock();
    // resetStock makes sure stockHelper exists before it receives every material line of the
    // source, invisible ones included.
    copyRows(stockHelper, queryMaterialLinesAll(oldRow));
    // Creates the labor helper if needed and sets up its keys before labor lines are copied into
    // it.
    recalculateLabor();
    copyRows(laborHelper, queryLaborLines(oldRow));
  }

  private void copyRows(RecordForm target, ResultSet rset) throws SQLException {
    SQLRow row = getRow();
    SQLRow targetRow = target.getRow();
    while (rset.next()) {
      // Each source line fills the target's current row, then ANYO, DEPARTAMENTO, NUMERO and FECHA
      // are overwritten from the new header before the line is saved.
      targetRow.set(rset);
      targetRow.set("ANYO", row);
      targetRow.set("DEPARTAMENTO", row);
      targetRow.set("NUMERO", row);
      targetRow.set("FECHA", row);
      target.onSave();
    }
  }

  private Integer obtainAnyo(XDate fecha) throws SQLException {
    // The sequencer is created once and initialised from this form.
    if (anyoGenerator == null) {
      anyoGenerator = new NumberSequencer();
      anyoGenerator.copyFrom(this);
    }
    return anyoGenerator.yearOf(fecha);
  }

  private void resetStock() throws SQLException {
    if (stockHelper == null) {
      stockHelper = new WorkMaterialTable();
      stockHelper.setOwner(this);
    }
    stockHelper.reload();
    // The helper is reloaded and then disabled on every call, whether it was just created or
    // already existed.
    stockHelper.setEnabled(false);
  }

  private void recalculateLabor() throws SQLException {
    if (laborHelper == null) {
      laborHelper = new WorkLaborTable();
      laborHelper.setOwner(this);
    }
    laborHelper.setupKeys();
  }

  @Override
  public void close() throws SQLException {
    // The superclass is closed first, then every statement is closed and cleared, and finally
    // every helper is closed.
    super.close();
    closeStatement(materialLinesStmt); materialLinesStmt = null;
    closeStatement(materialLinesAllStmt); materialLinesAllStmt = null;
    closeStatement(deleteMatStmt); deleteMatStmt = null;
    closeStatement(laborLinesStmt); laborLinesStmt = null;
    closeStatement(deleteMobStmt); deleteMobStmt = null;
    closeStatement(insertPreMatStmt); insertPreMatStmt = null;
    closeStatement(deletePreMatStmt); deletePreMatStmt = null;
    closeStatement(insertPreMobStmt); insertPreMobStmt = null;
    closeStatement(deletePreMobStmt); deletePreMobStmt = null;
    closeStatement(avisoSituacionStmt); avisoSituacionStmt = null;
    closeStatement(avisoUpdateStmt); avisoUpdateStmt = null;
    closeStatement(clienteMonedaStmt); clienteMonedaStmt = null;
    closeStatement(updateClienteStmt); updateClienteStmt = null;
    closeStatement(finalizarAvisoStmt); finalizarAvisoStmt = null;
    closeHelper(stockHelper);
    closeHelper(laborHelper);
    closeHelper(relatedList);
    closeHelper(balanceUpdater);
    closeHelper(anyoGenerator);
  }
}
