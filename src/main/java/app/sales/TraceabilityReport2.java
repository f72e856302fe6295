/*
 * Builds a report of the stock movements of one article serial in two passes. On the first pass
 * run reads the article and serial, creates the temporary #TRAZABILIDAD table and fills it from
 * purchase, sales, adjustment, transfer, ticket, work order and fabrication lines, each through
 * addMovement. addMovement merges rows that share date, article, serial, warehouse, contact,
 * document and type by summing their units. Fabrication lines also pull in the opposite-side lines
 * of each fabrication document, so other articles and serials can enter the table. On the second
 * pass run opens a query over the table joined to articles and contacts, and nextRow reshapes each
 * row, splitting units into input and output columns.
 */
package app.sales;

import data.jdbc.RowSource;
import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashSet;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/**
  Traceability report: collects the movements of an article serial in a temporary table
  and then lists them.
*/
public class TraceabilityReport2 extends RowSource {

  /**
   * Each statement is prepared on first use and reused for every row of a pass; close closes it
   * and sets it back to null so the next pass prepares it again.
   */
  private PreparedStatement
     updateStatement,
     insertStatement,
    purchaseStatement,
       salesStatement,
  adjustmentStatement,
    transferStatement,
      ticketStatement,
   workOrderStatement,
  fabricationInputStatement,
  fabricationInputLineStatement,
 fabricationOutputStatement,
fabricationOutputLineStatement;

  /**
   * Opened only on the listing pass; nextRow reads from it, so run must have opened it first.
   */
  private SQLQuery traceQuery;
  /**
   * Shown with each progress message; it grows by one per addMovement call and is reset by close.
   */
  private int progressCount;

  /**
   * The same instance is returned by every nextRow call, refilled with the next movement each
   * time.
   */
  private final SQLRow row = new SQLRow(ROW_TYPE);

  /**
   * ALMENT holds positive units and ALMSAL the magnitude of negative or zero ones.
   */
  private static final SQLRowType ROW_TYPE = new SQLRowType();
  static {
    ROW_TYPE.add("FECHA"    , Types.DATE   );
    ROW_TYPE.add("ARTICULO" , Types.CHAR   );
    ROW_TYPE.add("DESCRIP"  , Types.CHAR   );
    ROW_TYPE.add("ARTSERIE" , Types.CHAR   );
    ROW_TYPE.add("ALMACEN"  , Types.INTEGER);
    ROW_TYPE.add("SUJETO"   , Types.INTEGER);
    ROW_TYPE.add("NOMBRE"   , Types.CHAR   );
    ROW_TYPE.add("DOCUMENTO", Types.CHAR   );
    ROW_TYPE.add("TIPO"     , Types.CHAR   );
    ROW_TYPE.add("ALMENT"   , Types.DECIMAL);
    ROW_TYPE.add("ALMSAL"   , Types.DECIMAL);
  }

  @Override
  public SQLRowType getRowType(XArray parameters) {
    // Article and serial arrive with the loading pass, which yields no rows, hence EMPTY_ROW_TYPE;
    // the listing pass gets an empty list and the full layout.
    return ((XArray) parameters.get(0)).size() > 0 ? EMPTY_ROW_TYPE : ROW_TYPE;
  }

  @Override
  public void run(XArray parameters) throws java.sql.SQLException {
    assert parameters.size() == 1;
    // The single parameter is itself a list: article then serial on the first pass, empty on the
    // second.
    Iterator i = ((XArray) parameters.get(0)).iterator();

    // Closing first drops statements and the query left from a previous pass and resets the
    // progress counter.
    close();

    if (isFirstPass()) {
      // Argument order matters: the first next() is the article and the second the serial.
      loadMovements((String) i.next(), (String) i.next());
    } else {
      assert !i.hasNext();
      // Relies on the temporary table filled by the first pass; this only opens the listing query.
      loadTraceability();
    }
  }

  /**
    Collects all movements of the article serial (and of the fabrications it takes part in)
    into the temporary table.
  */
  private void loadMovements(String article, String articleSerial) throws SQLException {
    // The table must exist before any load method runs, since every movement is written through an
    // update or insert on it.
    createTempTable();
    loadPurchases(article, articleSerial);
    loadSales(article, articleSerial);
    loadAdjustments(article, articleSerial);
    loadTransfers(article, articleSerial);
    loadTickets(article, articleSerial);
    loadWorkOrders(article, articleSerial);
    // Fabrication inputs and outputs each also load the opposite lines of the fabrications they
    // find, so rows for other articles and serials can appear.
    loadFabricationInputs(article, articleSerial);
    loadFabricationOutputs(article, articleSerial);
  }

  private void createTempTable() throws java.sql.SQLException {
    try (Statement statement = createStatement2()) {
      // UNIDADES is the only value column; the second UNIQUE key covers exactly the columns the
      // update in addMovement matches on, so one row stands for each date, article, serial,
      // warehouse, contact, document and type.
      statement.executeUpdate(
        "CREATE TABLE #TRAZABILIDAD (" +
          "CODIGO    INTEGER NOT NULL" +
        ",FECHA     DATE NOT NULL" +
        ",ARTICULO  CHAR(15) NOT NULL" +
        ",ARTSERIE  NCHAR(15)" +
        ",ALMACEN   INTEGER NOT NULL" +
        ",CONTIP    CHAR" +
        ",CONCOD    INTEGER" +
        ",DOCUMENTO CHAR(15) NOT NULL" +
        ",TIPO      CHAR NOT NULL" +
        ",UNIDADES  DECIMAL(3) NOT NULL" +
        ",PRIMARY KEY (CODIGO)" +
        ",UNIQUE (FECHA,CODIGO)" +
        ",UNIQUE (FECHA,ARTICULO,ARTSERIE,ALMACEN,CONTIP,CONCOD,DOCUMENTO,TIPO)" +
      ")");
    }
  }

  /**
    Reports progress while reading the source tables.
  */
  private void reportProgress(String tipo) throws SQLException {
    // All types share one counter; e.g. after 3 purchases the first sale shows count 4. Ticket
    // lines use V, so they appear under the sales message.
    switch (tipo) {
      case "C": // purchase
        showProgress("Leyendo compras" , ++progressCount);
        break;
      case "V": // sale
        showProgress("Leyendo ventas"  , ++progressCount);
        break;
      case "M": // work order
        showProgress("Leyendo trabajos", ++progressCount);
        break;
      case "A": // adjustment
        showProgress("Leyendo ajustes" , ++progressCount);
        break;
      case "T": // transfer
        showProgress("Leyendo traspasos", ++progressCount);
        break;
      case "F": // fabrication
        showProgress("Leyendo fabricaciones", ++progressCount);
        break;
      default:
        // Any type other than C, V, M, A, T or F stops the load.
        throw new AssertionError();
    }
  }

  /**
   * Units arrive signed by the caller: positive for stock entering the warehouse, negative for
   * stock leaving it.
   */
  private void addMovement
  (XDate date, String article, String articleSerial, Integer warehouse, String senderType, Integer sender, String document, String tipo, BigDecimal units)
  throws SQLException {

    // Progress is shown once per call, so a transfer line, which adds two movements, counts twice.
    reportProgress(tipo);

    if (updateStatement == null) {
      // COALESCE lets a null contact type or code match a stored null, as adjustments, transfers
      // and fabrications pass no contact.
      updateStatement = prepareStatement2(
        "UPDATE #TRAZABILIDAD SET UNIDADES=UNIDADES+?" +
        " WHERE FECHA=? AND ARTICULO=? AND ARTSERIE=? AND ALMACEN=? AND COALESCE(CONTIP,'')=COALESCE(?,'') AND COALESCE(CONCOD,0)=COALESCE(?,0) AND DOCUMENTO=? AND TIPO=?");
    }
    if (insertStatement == null) {
      insertStatement = prepareInsert("#TRAZABILIDAD",
        "UNIDADES" ,
        "FECHA" ,
        "ARTICULO" ,
        "ARTSERIE" ,
        "ALMACEN" ,
        "CONTIP" ,
        "CONCOD" ,
        "DOCUMENTO" ,
        "TIPO" ,
        "INDEX" ,
        "CODIGO");
    }

    // Add the units to an existing movement, or insert a new one.
    if (!tryUpdateMovement(updateStatement, date, article, articleSerial, warehouse, senderType, sender, document, tipo, units)) {
      // Reached only when no row matched; e.g. two sale lines of one document, date and warehouse
      // with 2 and 3 units first insert -2, then update it to -5.
      tryUpdateMovement(insertStatement, date, article, articleSerial, warehouse, senderType, sender, document, tipo, units);
    }
  }

  /**
   * Binds the nine values in the order of the update's placeholders and reports whether any row
   * changed.
   */
  private boolean tryUpdateMovement(PreparedStatement statement, XDate date, String article, String articleSerial, Integer warehouse, String senderType, Integer sender, String document, String tipo, BigDecimal units) throws SQLException {
    int i = 1;
    statement.setObject(i++, units);
    statement.setObject(i++, date);
    statement.setObject(i++, article);
    statement.setObject(i++, articleSerial);
    statement.setObject(i++, warehouse);
    statement.setObject(i++, senderType);
    statement.setObject(i++, sender);
    statement.setObject(i++, document);
    statement.setObject(i++, tipo);
    // executeUpdate returns the affected row count, so 0 means no existing movement matched.
    return statement.executeUpdate() > 0;
  }

  private void loadPurchases(String article, String articleSerial) throws java.sql.SQLException {
    if (purchaseStatement == null) {
      purchaseStatement = prepareStatement2(
        "SELECT PROVEEDOR,FECHA,NUMERO,ALMACEN,UNIDADES FROM COMALBLIN" +
        " ORDER BY ARTICULO,ARTSERIE" +
        " INDEX ARTICULO=?,ARTSERIE=?");
    }
    purchaseStatement.setObject(1, article);
    purchaseStatement.setObject(2, articleSerial);
    ResultSet rs = purchaseStatement.executeQuery();
    while (rs.next()) {
      String document = rs.getString("NUMERO");
      // Purchases add stock: units keep their sign, the supplier goes in with contact type P and
      // the document is NUMERO alone.
      addMovement((XDate) rs.getObject("FECHA"), article, articleSerial, (Integer) rs.getObject("ALMACEN"), "P", (Integer) rs.getObject("PROVEEDOR"), document, "C", rs.getBigDecimal("UNIDADES"));
    }
  }

  private void loadSales(String article, String articleSerial) throws java.sql.SQLException {
    if (salesStatement == null) {
      salesStatement = prepareStatement2(
        "SELECT CLIENTE,FECHA,ANYO,SERIE,NUMERO,ALMACEN,UNIDADES FROM VENALBLIN" +
        " ORDER BY ARTICULO,ARTSERIE,FECHA" +
        " INDEX ARTICULO=?,ARTSERIE=?");
    }
    salesStatement.setObject(1, article);
    salesStatement.setObject(2, articleSerial);
    ResultSet rs = salesStatement.executeQuery();
    while (rs.next()) {
      // Sale documents are year.series.number, so lines of one document with the same date and
      // warehouse merge into one movement.
      String document = rs.getObject("ANYO") + "." + rs.getObject("SERIE") + "." + rs.getObject("NUMERO");
      // Sales remove stock, so units are negated; the customer is stored with contact type C.
      addMovement((XDate) rs.getObject("FECHA"), article, articleSerial, (Integer) rs.getObject("ALMACEN"), "C", (Integer) rs.getObject("CLIENTE"), document, "V", rs.getBigDecimal("UNIDADES").negate());
    }
  }

  private void loadTickets(String article, String articleSerial) throws java.sql.SQLException {
    if (ticketStatement == null) {
      ticketStatement = prepareStatement2(
        "SELECT TICKET,CLIENTE,FECHA,ALMACEN,UNIDADES FROM TICKETSLIN" +
        " ORDER BY ARTICULO,ARTSERIE" +
        " INDEX ARTICULO=?,ARTSERIE=?");
    }
    ticketStatement.setObject(1, article);
    ticketStatement.setObject(2, articleSerial);
    ResultSet rs = ticketStatement.executeQuery();
    while (rs.next()) {
      // Tickets go in as sales (type V, contact type C), with the document prefixed by "Ticket "
      // to keep them apart from sales documents.
      String document = "Ticket " + rs.getObject("TICKET");
      addMovement((XDate) rs.getObject("FECHA"), article, articleSerial, (Integer) rs.getObject("ALMACEN"), "C", (Integer) rs.getObject("CLIENTE"), document, "V", rs.getBigDecimal("UNIDADES").negate());
    }
  }

  private void loadAdjustments(String article, String articleSerial) throws java.sql.SQLException {
    if (adjustmentStatement == null) {
      adjustmentStatement = prepareStatement2(
        "SELECT FECHA,ALMACEN,UNIDADES FROM AJUSLIN" +
        " ORDER BY ARTICULO,ARTSERIE,FECHA" +
        " INDEX ARTICULO=?,ARTSERIE=?");
    }
    adjustmentStatement.setObject(1, article);
    adjustmentStatement.setObject(2, articleSerial);
    ResultSet rs = adjustmentStatement.executeQuery();
    while (rs.next()) {
      XDate date = (XDate) rs.getObject("FECHA");
      // Adjustments are identified by their date.
      String document = date.getDMY();
      // Adjustments keep their signed units as read and have no contact.
      addMovement(date, article, articleSerial, (Integer) rs.getObject("ALMACEN"), null, null, document, "A", rs.getBigDecimal("UNIDADES"));
    }
  }

  private void loadTransfers(String article, String articleSerial) throws java.sql.SQLException {
    if (transferStatement == null) {
      transferStatement = prepareStatement2(
        "SELECT ANYO,NUMERO,FECHA,ALMENT,ALMSAL,UNIDADES FROM TRASPLIN" +
        " ORDER BY ARTICULO,ARTSERIE,FECHA" +
        " INDEX ARTICULO=?,ARTSERIE=?");
    }
    transferStatement.setObject(1, article);
    transferStatement.setObject(2, articleSerial);
    ResultSet rs = transferStatement.executeQuery();
    while (rs.next()) {
      XDate date = (XDate) rs.getObject("FECHA");
      BigDecimal units = rs.getBigDecimal("UNIDADES");
      String document = rs.getObject("ANYO") + "." + rs.getObject("NUMERO");
      // Each transfer line gives two movements with the same year.number document; e.g. 5 units
      // give +5 at ALMENT, the receiving warehouse, and -5 at ALMSAL, the sending one.
      addMovement(date, article, articleSerial, (Integer) rs.getObject("ALMENT"), null, null, document, "T", units);
      addMovement(date, article, articleSerial, (Integer) rs.getObject("ALMSAL" ), null, null, document, "T", units.negate());
    }
  }

  private void loadWorkOrders(String article, String articleSerial) throws java.sql.SQLException {
    if (workOrderStatement == null) {
      workOrderStatement = prepareStatement2(
        "SELECT ANYO,DEPARTAMENTO,NUMERO,CLIENTE,FECHA,ALMACEN,UNIDADES FROM TRABAMAT" +
        " ORDER BY ARTICULO,ARTSERIE,FECHA" +
        " INDEX ARTICULO=?,ARTSERIE=?");
    }
    workOrderStatement.setObject(1, article);
    workOrderStatement.setObject(2, articleSerial);
    ResultSet rs = workOrderStatement.executeQuery();
    while (rs.next()) {
      // Work order materials leave stock, so units are negated; the document is
      // year.department.number.
      String document = rs.getObject("ANYO") + "." + rs.getObject("DEPARTAMENTO") + "." + rs.getObject("NUMERO");
      addMovement((XDate) rs.getObject("FECHA"), article, articleSerial, (Integer) rs.getObject("ALMACEN"), "C", (Integer) rs.getObject("CLIENTE"), document, "M", rs.getBigDecimal("UNIDADES").negate());
    }
  }

  private void loadFabricationInputs(String article, String articleSerial) throws java.sql.SQLException {
    if (fabricationInputStatement == null) {
      fabricationInputStatement = prepareStatement2(
        "SELECT ANYO,SERIE,NUMERO,FECHA,ALMACEN,UNIDADES FROM FABRICENT" +
        " ORDER BY ARTICULO,ARTSERIE,FECHA" +
        " INDEX ARTICULO=?,ARTSERIE=?");
    }
    fabricationInputStatement.setObject(1, article);
    fabricationInputStatement.setObject(2, articleSerial);
    ResultSet rs = fabricationInputStatement.executeQuery();
    // Documents already expanded in this call, so a fabrication with several lines for the serial
    // loads its other lines once.
    HashSet<String> added = new HashSet<>();
    while (rs.next()) {
      Integer year = (Integer) rs.getObject("ANYO"  );
      String serie = rs.getString("SERIE");
      Integer 	 n = (Integer) rs.getObject("NUMERO");
      String document = year + "." + serie + "." + n;
      // Lines read here keep their sign and are recorded under type F with no contact.
      addMovement((XDate) rs.getObject("FECHA"), article, articleSerial, (Integer) rs.getObject("ALMACEN"), null, null, document, "F", rs.getBigDecimal("UNIDADES"));

      // Load the output lines of the fabrication (but only once).
      if (added.add(document)) {
        // Adds every FABRICSAL line of the same year, series and number, negated, with each line's
        // own article and serial.
        loadFabricationOutputLines(year, serie, n);
      }
    }
  }

  private void loadFabricationInputLines(Integer year, String serie, Integer n) throws java.sql.SQLException {
    if (fabricationInputLineStatement == null) {
      fabricationInputLineStatement = prepareStatement2(
        "SELECT FECHA,ALMACEN,ARTICULO,ARTSERIE,UNIDADES FROM FABRICENT" +
        " ORDER BY ANYO,SERIE,NUMERO,FECHA,LINEA" +
        " INDEX ANYO=?,SERIE=?,NUMERO=?");
    }
    int i = 1;
    fabricationInputLineStatement.setObject(i++, year);
    fabricationInputLineStatement.setObject(i++, serie);
    fabricationInputLineStatement.setObject(i++, n   );
    ResultSet rs = fabricationInputLineStatement.executeQuery();
    // All lines share the fabrication document, so lines with the same article, serial, warehouse
    // and date are summed.
    String document = year + "." + serie + "." + n;
    while (rs.next()) {
      // Article and serial come from each line rather than from the traced serial; FABRICENT units
      // keep their sign, as in loadFabricationInputs.
      addMovement((XDate) rs.getObject("FECHA"), rs.getString("ARTICULO"), rs.getString("ARTSERIE"), (Integer) rs.getObject("ALMACEN"), null, null, document, "F", rs.getBigDecimal("UNIDADES"));
    }
  }

  private void loadFabricationOutputs(String article, String articleSerial) throws java.sql.SQLException {
    if (fabricationOutputStatement == null) {
      fabricationOutputStatement = prepareStatement2(
        "SELECT ANYO,SERIE,NUMERO,FECHA,ALMACEN,UNIDADES FROM FABRICSAL" +
        " ORDER BY ARTICULO,ARTSERIE,FECHA" +
        " INDEX ARTICULO=?,ARTSERIE=?");
    }
    fabricationOutputStatement.setObject(1, article);
    fabricationOutputStatement.setObject(2, articleSerial);
    ResultSet rs = fabricationOutputStatement.executeQuery();
    HashSet<String> added = new HashSet<>();
    while (rs.next()) {
      Integer year = (Integer) rs.getObject("ANYO"  );
      String serie = rs.getString("SERIE");
      Integer 	 n = (Integer) rs.getObject("NUMERO");
      String document = year + "." + serie + "." + n;
      // FABRICSAL units are negated here, the same sign loadFabricationOutputLines gives them.
      addMovement((XDate) rs.getObject("FECHA"), article, articleSerial, (Integer) rs.getObject("ALMACEN"), null, null, document, "F", rs.getBigDecimal("UNIDADES").negate());

      // Load the input lines of the fabrication (but only once).
      if (added.add(document)) {
        // Adds every FABRICENT line of the same document with its sign kept, once per document.
        loadFabricationInputLines(year, serie, n);
      }
    }
  }

  private void loadFabricationOutputLines(Integer year, String serie, Integer n) throws java.sql.SQLException {
    if (fabricationOutputLineStatement == null) {
      fabricationOutputLineStatement = prepareStatement2(
        "SELECT FECHA,ALMACEN,ARTICULO,ARTSERIE,UNIDADES FROM FABRICSAL" +
        " ORDER BY ANYO,SERIE,NUMERO,FECHA,LINEA INDEX ANYO=?,SERIE=?,NUMERO=?");
    }
    int i = 1;
    fabricationOutputLineStatement.setObject(i++, year);
    fabricationOutputLineStatement.setObject(i++, serie);
    fabricationOutputLineStatement.setObject(i++, n   );
    ResultSet rs = fabricationOutputLineStatement.executeQuery();
    String document = year + "." + serie + "." + n;
    while (rs.next()) {
      // Units are negated, matching how loadFabricationOutputs records FABRICSAL rows.
      addMovement((XDate) rs.getObject("FECHA"), rs.getString("ARTICULO"), rs.getString("ARTSERIE"), (Integer) rs.getObject("ALMACEN"), null, null, document, "F", rs.getBigDecimal("UNIDADES").negate());
    }
  }

  private void loadTraceability() {
    if (traceQuery == null) {
      // Article names come from ARTICULOS joined on ARTICULO and contact names from CONTACTOS
      // joined on CONTIP and CONCOD; rows come in date order, then CODIGO order within a date.
      traceQuery = newQuery(
      "SELECT FECHA,ARTICULO,A.NOMBRE,ARTSERIE,ALMACEN,CONCOD,C.NOMBREF,DOCUMENTO,TIPO,UNIDADES FROM #TRAZABILIDAD,ARTICULOS A,CONTACTOS C" +
       " WHERE ARTICULO=A.CODIGO AND CONTIP=C.TIPO AND CONCOD=C.CODIGO" +
       " ORDER BY FECHA,CODIGO");
    }
    // Only opens the query; nextRow reads the rows one at a time.
    traceQuery.run();
  }

  /**
    Returns the next movement of the output, or null when there are no more.
    Positive units go to the input warehouse column, negative ones to the output column.
  */
  @Override
  public SQLRow nextRow() {

    if (!traceQuery.hasNext()) {
      return null;
    } else {
      BigDecimal units = traceQuery.getBigDecimal("UNIDADES");
      // Zero is not positive, so a zero total lands in ALMSAL as 0; e.g. -3 gives ALMENT null and
      // ALMSAL 3, while 4 gives ALMENT 4 and ALMSAL null.
      boolean isPositive = units.signum() > 0;

      // Same-named columns copy straight from the query; DESCRIP, SUJETO and NOMBRE map from the
      // differently named query columns given.
      row.set("FECHA"    , traceQuery);
      row.set("ARTICULO" , traceQuery);
      row.set("DESCRIP"  , traceQuery, "A.NOMBRE");
      row.set("ARTSERIE" , traceQuery);
      row.set("ALMACEN"  , traceQuery);
      row.set("SUJETO"   , traceQuery, "CONCOD");
      row.set("NOMBRE"   , traceQuery, "C.NOMBREF");
      row.set("DOCUMENTO", traceQuery);
      row.set("TIPO"     , traceQuery);
      row.set("ALMENT"   , isPositive  ? units      : null);
      row.set("ALMSAL"   , isPositive  ? null       : units.negate());

      // Advancing after the copy leaves the query on the row the next call will return.
      traceQuery.next();
      return row;
    }
  }

  @Override
  public void close() throws java.sql.SQLException {
    // run calls close first, so progress numbering restarts on each pass.
    progressCount = 0;
    // Nulling each statement after closing it makes the null checks in the load methods prepare it
    // again on the next pass.
    closeResource(purchaseStatement);
    purchaseStatement = null;
    closeResource(salesStatement);
    salesStatement = null;
    closeResource(ticketStatement);
    ticketStatement = null;
    closeResource(workOrderStatement);
    workOrderStatement = null;
    closeResource(adjustmentStatement);
    adjustmentStatement = null;
    closeResource(transferStatement);
    transferStatement = null;
    closeResource(fabricationInputStatement);
    fabricationInputStatement = null;
    closeResource(fabricationInputLineStatement);
    fabricationInputLineStatement = null;
    closeResource(fabricationOutputStatement);
    fabricationOutputStatement = null;
    closeResource(fabricationOutputLineStatement);
    fabricationOutputLineStatement = null;
    closeResource(updateStatement);
    updateStatement = null;
    closeResource(insertStatement);
    insertStatement = null;
    closeResource(traceQuery);
    traceQuery = null;
  }
}
