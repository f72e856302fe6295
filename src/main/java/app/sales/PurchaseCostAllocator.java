/*
 * Spreads extra purchase costs over supplier delivery-note lines and derives an average unit cost
 * per article, or per article and series. execute binds the supplier and gathers the notes and the
 * expense total for one note or one invoice. distribute then shares that total across the notes by
 * their net value and across each note's lines by line value. It writes the averages to the lines
 * and, where they differ, to the series costs. nextRow walks the averages in key order and either
 * reprices articles through ArticlePricing in UPDATE mode or returns the entries that need an
 * update in SELECT mode.
 */
package app.sales;

import data.jdbc.SQLRow;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

import lib.util.XArray;
import lib.util.XDate;

public class PurchaseCostAllocator extends
                                   data.jdbc.TypedConnection {

/**
 * actualizarUno is passed to updatePrices and lets entries with a name be reported in SELECT mode;
 * the asserts in execute require incluirTodos whenever it is set.
 */
private boolean updating, incluirTodos, actualizarUno;
private Integer proveedor;
/**
 * Notes to allocate, in load order; distribute passes over this list twice.
 */
private ArrayList deliveries = new ArrayList();
/**
 * Exchange rate of the note or invoice loaded last; every note of an invoice is valued at the
 * invoice's rate, because allocateDelivery does not reload it.
 */
private BigDecimal cambio;
/**
 * Net value of all loaded notes; it is the denominator when the expense total is shared between
 * notes.
 */
private BigDecimal pBase;
/**
 * Expense total to share out; it is loaded per document and then increased by the importe
 * argument.
 */
private BigDecimal totalCompra;
/**
 * Averages keyed by article or by article and series; the tree keeps nextRow's order sorted by
 * that key.
 */
private TreeMap articleLines = new TreeMap();
private Iterator lineIterator;
private SQLRow resultRow = newRowOf(ArticlePricing.getRowType());
private ArticlePricing calculator;
/**
 * Each statement is prepared on first use and kept across execute calls until close.
 */
private PreparedStatement facturas, iva, ventas,
    comalbs, comalbl, modcomalbl, modventas, modcomfac, calcomalbl;

@Override
public void execute(XArray args) throws SQLException {
  Iterator it = args.iterator();
  // Arguments are positional: mode, incluirTodos, actualizarUno, document type, supplier, document
  // date and number, the expense percentage for a note, and the amount.
  String modo = (String) it.next();
  incluirTodos = (Boolean) it.next();
  actualizarUno = (Boolean) it.next();
  String tipoDoc = (String) it.next();
  proveedor = (Integer) it.next();
  XDate finicial = (XDate) it.next();
  String ninicial = (String) it.next();
  BigDecimal gastos = (BigDecimal) it.next(),
             importe = (BigDecimal) it.next();
  assert !it.hasNext();
  assert !actualizarUno || (incluirTodos && actualizarUno);
  if (modo.equals("UPDATE"))
    updating = true;
  else if (modo.equals("SELECT"))
    updating = false;
  else
    throw new SQLException();
  // Clears the previous run's notes and averages; the prepared statements are kept.
  clearState();
  prepareStatements();
  allocateCosts(tipoDoc, finicial, ninicial,
                gastos, importe);
  distribute();
}

private void clearState() {
  deliveries.clear();
  articleLines.clear();
}

private void prepareStatements() throws SQLException {
  if (ventas == null)
    ventas = prepareStatement2(ArticlePricing.buildPriceQuery(false));
  if (comalbs == null)
    comalbs = prepareStatement2
      ("SELECT EXCLUSIVE DTOCOM,DTOESP,DTOPPAG," +
       "CAMBIO,TOTALBARAN,PORTES,EMBALAJES " +
       "FROM COMALBARANES " +
       "WHERE PROVEEDOR=? AND FECHA=? AND NUMERO=?");
  if (comalbl == null)
    comalbl = prepareStatement2
      ("SELECT EXCLUSIVE LINEA,ARTICULO,ARTSERIE," +
       "A.ESCALAC,UNIDADES,PRECIO,DESCUENTO,NETO," +
       "T.PRECIOSER,S.PCOSTE " +
       "FROM COMALBLIN,ARTICULOS A,ARTSERTIP T,ARTSERIES S " +
       "WHERE ARTICULO=A.CODIGO AND A.SERTIP=T.CODIGO " +
       "AND ARTICULO*=S.ARTICULO AND ARTSERIE*=S.SERIE " +
       "AND ARTICULO<>NULL AND CANON=NULL " +
       "AND UNIDADES>0 AND PRECIO>0 " +
       "ORDER BY PROVEEDOR,FECHA,NUMERO " +
       "INDEX PROVEEDOR=?,FECHA=?,NUMERO=?");
  if (modcomalbl == null)
    modcomalbl = prepareStatement2
      ("UPDATE COMALBLIN SET COSTEMC=? " +
       "WHERE PROVEEDOR=? AND FECHA=? AND NUMERO=? AND LINEA=?");
  if (modventas == null)
    modventas = prepareStatement2
      ("UPDATE ARTSERIES SET PCOSTE=?,PVENTAPDT=TRUE " +
       "WHERE ARTICULO=? AND SERIE=?");
  // The supplier is bound once here; later calls bind only the date, number and line.
  comalbs.setObject(1, proveedor);
  comalbl.setObject(1, proveedor);
  modcomalbl.setObject(2, proveedor);
}

private void allocateCosts
                   (String tipoDoc, XDate finicial, String ninicial,
                    BigDecimal gastos, BigDecimal importe)
                      throws SQLException {
  if (tipoDoc.equals("ALBARAN"))
    loadDeliveryNote(finicial, ninicial, gastos);
  else {
    assert tipoDoc.equals("FACTURA");
    // For an invoice the expense percentage is not used; the amount is required and is stored as
    // the invoice's GASTOSMC.
    assert gastos == null && importe != null;
    loadInvoice(finicial, ninicial);
    loadDeliveryNotes(finicial, ninicial);
    updateInvoiceExpenses(finicial, ninicial, importe); 
  }
  // The extra amount is added in both cases, after the document's own expenses.
  totalCompra = totalCompra.add(importe);
}

private void loadDeliveryNote
      (XDate finicial, String ninicial, BigDecimal gastos)
        throws SQLException {
  comalbs.setObject(2, finicial);
  comalbs.setObject(3, ninicial);
  ResultSet rset = comalbs.executeQuery();
  rset.next();
  cambio = rset.getBigDecimal("CAMBIO");
  final BigDecimal descCom = rset.getBigDecimal("DTOCOM"),
                   descEsp = rset.getBigDecimal("DTOESP"),
                   descPPag = rset.getBigDecimal("DTOPPAG");
  final BigDecimal totalDoc = multiplyRounded
                      (cambio, rset.getBigDecimal("TOTALBARAN"));
  pBase = sumLines(finicial, ninicial);
  deliveries.add(new DeliveryCharge(finicial, ninicial, pBase));
  // Example: a discounted note total of 1000.00 and gastos of 3 give 1000.00 * 3 / 100 = 30.00 of
  // expenses.
  totalCompra = ArticlePricing.applyDiscountChain(totalDoc, descCom, descEsp, descPPag)
      .multiply(gastos).divide(Numbers.HUNDRED, 2, RoundingMode.HALF_UP);
}

private void loadInvoice
      (XDate finicial, String ninicial)
        throws SQLException {
  if (facturas == null)
    facturas = prepareStatement2
      ("SELECT I.CAMBIO,I.GASTOSF,I.DUAARANCEL," +
       "P.REQUIV,S.TRDUANYO,S.TRDUSERIE,S.TRDUNUMERO " +
       "FROM COMFACTURAS,IVASOP I,PARIVA P,IVA_SELECT (I.ANYO,I.SERIE,I.NUMERO,I.CONTIP) S " +
       "WHERE PROVEEDOR=? AND FECHA=? " +
       "AND NUMERO=? AND IVAANYO=I.ANYO " +
       "AND IVASERIE=I.SERIE AND IVANUMERO=I.NUMERO " +
       "AND 1=P.CODIGO");
  int col = 1;
  facturas.setObject(col++, proveedor);
  facturas.setObject(col++, finicial);
  facturas.setObject(col++, ninicial);
  final ResultSet rsetF = facturas.executeQuery();
  rsetF.next();
  cambio = rsetF.getBigDecimal("I.CAMBIO");
  totalCompra = multiplyRounded
      (cambio, rsetF.getBigDecimal("I.GASTOSF"));
  totalCompra = totalCompra.add(rsetF.getBigDecimal("I.DUAARANCEL"));
  // With REQUIV set, the surcharge bases RECBIM1 to RECBIM4 are left out of the linked document's
  // base.
  final int noExento = rsetF.getBoolean("P.REQUIV") ? 0 : 1;

  final Integer atrdAnyo = (Integer) rsetF.getObject("S.TRDUANYO");
  final String atrdSerie = rsetF.getString("S.TRDUSERIE");
  final Integer atrdNumero = (Integer) rsetF.getObject("S.TRDUNUMERO");
  // A linked tax document is counted only when all three of its key columns are present.
  if (atrdAnyo != null && atrdSerie != null &&
      atrdNumero != null) {
    if (iva == null)
      iva = prepareStatement2
        ("SELECT CAMBIO,BASEEX,GASTOSF,IVABIM1,IVABIM2,IVABIM3,IVABIM4," +
         "RECBIM1,RECBIM2,RECBIM3,RECBIM4 FROM IVASOP WHERE ANYO=? AND SERIE=? AND NUMERO=?");
    col = 1;
    iva.setObject(col++, atrdAnyo);
    iva.setObject(col++, atrdSerie);
    iva.setObject(col++, atrdNumero);
    final ResultSet rsetA = iva.executeQuery();
    rsetA.next();
    final BigDecimal cambioA = rsetA.getBigDecimal("CAMBIO");
    BigDecimal pBaseA = rsetA.getBigDecimal("BASEEX").
      add(rsetA.getBigDecimal("GASTOSF"));
    for (int i = 1; i <= 4; i++) {
      pBaseA = pBaseA.add(rsetA.getBigDecimal("IVABIM" + i));
      if (noExento != 0)
        pBaseA = pBaseA.add(rsetA.getBigDecimal("RECBIM" + i));
    }
    // The linked document is converted at its own rate, cambioA, not at the invoice's rate.
    pBaseA = multiplyRounded(cambioA, pBaseA);
    totalCompra = totalCompra.add(pBaseA);
  }
}

private void loadDeliveryNotes
      (XDate finicial, String ninicial)
        throws SQLException {
  if (calcomalbl == null)
    calcomalbl = prepareStatement2
      ("SELECT FECHA,NUMERO FROM COMALBARANES " +
       "ORDER BY PROVEEDOR,FACFECHA,FACNUMERO,FECHA,NUMERO " +
       "INDEX PROVEEDOR=?,FACFECHA=?,FACNUMERO=?");
  int col = 1;
  calcomalbl.setObject(col++, proveedor);
  calcomalbl.setObject(col++, finicial);
  calcomalbl.setObject(col++, ninicial);
  final ResultSet rset = calcomalbl.executeQuery();
  pBase = Numbers.ZERO;
  while (rset.next()) {
    final XDate fecha = (XDate) rset.getObject("FECHA");
    final String numero = rset.getString("NUMERO");
    final BigDecimal pBalbaran = sumLines(fecha, numero);
    deliveries.add(new DeliveryCharge(fecha, numero, pBalbaran));
    pBase = pBase.add(pBalbaran);
  }
}

private void updateInvoiceExpenses
      (XDate finicial, String ninicial, BigDecimal gastos)
        throws SQLException {
  if (modcomfac == null)
    modcomfac = prepareStatement2
      ("UPDATE COMFACTURAS SET GASTOSMC=?" +
       " WHERE PROVEEDOR=? AND FECHA=? AND NUMERO=?");
  int col = 1;
  modcomfac.setObject(col++, gastos);
  modcomfac.setObject(col++, proveedor);
  modcomfac.setObject(col++, finicial);
  modcomfac.setObject(col++, ninicial);
  // If no row is updated, the invoice was not found and the run fails.
  if (modcomfac.executeUpdate() == 0)
    throw new SQLException();
}

protected ResultSet queryLines
    (Integer proveedor, XDate fecha, String numero) throws SQLException {
  int col = 1;
  comalbl.setObject(col++, proveedor);
  comalbl.setObject(col++, fecha);
  comalbl.setObject(col++, numero);
  return comalbl.executeQuery();
}

/**
 * Sums lineNetCost over the lines that comalbl selects: lines with an article, no canon, and
 * positive units and price.
 */
private BigDecimal sumLines(XDate fecha, String numero) throws SQLException {
  final ResultSet rset = queryLines(proveedor, fecha, numero);
  BigDecimal subtotal = Numbers.ZERO;
  while (rset.next()) {
    BigDecimal neto = lineNetCost(rset);
    assert neto.signum() >= 0;
    subtotal = subtotal.add(neto);
  }
  return subtotal;
}

private void distribute() throws SQLException {
  // All notes are accumulated into the averages before any line is written, so each line of an
  // invoice gets an average taken over all of its notes.
  for (DeliveryCharge d : (ArrayList<DeliveryCharge>) deliveries)
    allocateDelivery(d.date, d.reference, d.amount);
  for (DeliveryCharge d : (ArrayList<DeliveryCharge>) deliveries)
    updateLines(d.date, d.reference);
  finishLines();
  // When incluirTodos is false, every average is dropped after the lines are written, so nextRow
  // returns nothing.
  if (!incluirTodos) articleLines.clear();
  lineIterator = articleLines.values().iterator();
}

private void allocateDelivery
      (XDate fecha, String numero, BigDecimal pBalbaran) throws SQLException {
  comalbs.setObject(2, fecha);
  comalbs.setObject(3, numero);
  final ResultSet rsetAl = comalbs.executeQuery();
  rsetAl.next();
  final BigDecimal descCom = rsetAl.getBigDecimal("DTOCOM"),
                   descEsp = rsetAl.getBigDecimal("DTOESP"),
                   descPPag = rsetAl.getBigDecimal("DTOPPAG");
  // This note's freight and packing in local currency, rounded to two decimals.
  BigDecimal portes = multiplyRounded(cambio,
                                      rsetAl.getBigDecimal("PORTES").
                                      add(rsetAl.getBigDecimal("EMBALAJES"))
  );
  // Example: an expense total of 90.00 over notes worth 600 and 300 gives this note 90 * 600 / 900
  // = 60.00; a zero base shares nothing out.
  if (pBase.signum() != 0)
    portes = portes.add(
      totalCompra.multiply(pBalbaran).divide(pBase, 2, RoundingMode.HALF_UP));
  final ResultSet rset = queryLines(proveedor, fecha, numero);
  while (rset.next()) {
    BigDecimal importe = lineNetCost(rset);
    BigDecimal gastos = Numbers.ZERO;
    assert importe.signum() >= 0;
    // Each line takes a share in proportion to its value: charges of 60 on a 600 note give a 150
    // line a share of 15.000000, and a note with no value assigns none.
    if (pBalbaran.signum() > 0)
      gastos = portes.multiply(importe).divide(pBalbaran, 6, RoundingMode.HALF_UP);
    // The line's cost is its expense share plus its value after the note's discounts DTOCOM,
    // DTOESP and DTOPPAG.
    addLine(rset, gastos.add(
        ArticlePricing.applyDiscounts(importe, 6, new BigDecimal[] { descCom, descEsp, descPPag })));
  }
}

protected boolean isNet(ResultSet rset) throws SQLException {
  return rset.getBoolean("NETO");
}

protected BigDecimal lineNetCost(ResultSet rset) throws SQLException {
  BigDecimal unidades = rset.getBigDecimal("UNIDADES");
  BigDecimal precio = rset.getBigDecimal("PRECIO");
  final BigDecimal dtoArt = rset.getBigDecimal("DESCUENTO");
  // Units times price times the exchange rate, with the line discount applied at six decimals.
  return ArticlePricing.applyDiscounts(unidades.multiply(precio).multiply(cambio),
      6, new BigDecimal[] { dtoArt });
}

private void addLine(ResultSet rset, BigDecimal gastos) throws SQLException {
  final int escalaC = rset.getInt("A.ESCALAC");
  BigDecimal precio = rset.getBigDecimal("PRECIO").multiply(cambio)
      .setScale(escalaC, RoundingMode.HALF_UP);
  final String artic = rset.getString("ARTICULO");
  final String serie = serialOf(rset);
  final BigDecimal unidades = rset.getBigDecimal("UNIDADES");
  final boolean neto = isNet(rset);
  final String well = lineKey(artic, serie);
  AverageCost cost = (AverageCost) articleLines.get(well);
  // The first line for a key starts its average; later lines, from this note or another,
  // accumulate into it.
  if (cost == null) {
    cost = new AverageCost(artic, serie, escalaC, unidades, precio, gastos, neto);
    articleLines.put(well, cost);
  } else
    cost.accumulate(unidades, precio, gastos, neto);
}

private String lineKey(String artic, String serie) {
  // Example: article A1 with series S7 gives the key 'A1 S7'; without a series the key is 'A1'.
  return serie == null ? artic : artic + ' ' + serie;
}

private String lineKeyOf(ResultSet rset) throws SQLException {
  return lineKey(rset.getString("ARTICULO"), serialOf(rset));
}

protected String serialOf(ResultSet rset) throws SQLException {
  // Series are kept apart only for article types whose T.PRECIOSER is set; otherwise all series of
  // an article share one average.
  return rset.getBoolean("T.PRECIOSER") ? rset.getString("ARTSERIE") : null;
}

private void updateLines
      (XDate fecha, String numero) throws SQLException {
  comalbl.setObject(2, fecha);
  comalbl.setObject(3, numero);
  final ResultSet rset = comalbl.executeQuery();
  int col = 1;
  // modcomalbl takes COSTEMC, supplier, date, number and line as parameters 1 to 5.
  final int iPCoste = col++;
  // the supplier parameter is set in prepareStatements
  col++;
  modcomalbl.setObject(col++, fecha);
  modcomalbl.setObject(col++, numero);
  final int iLinea = col++;
  while (rset.next()) {
    final Integer linea = (Integer) rset.getObject("LINEA");
    final String artic = rset.getString("ARTICULO");
    final String serie = rset.getString("ARTSERIE");
    final String wellLine = lineKeyOf(rset);
    final BigDecimal pCoste = ((AverageCost) articleLines.get(wellLine)).average();
    final BigDecimal ventasCoste = rset.getBigDecimal("S.PCOSTE");
    modcomalbl.setObject(iPCoste, pCoste);
    modcomalbl.setObject(iLinea, linea);
    if (modcomalbl.executeUpdate() == 0)
      throw new SQLException();
    // Series costs are written in both modes whenever the line has a series and its cost differs;
    // PVENTAPDT is also set on that series.
    if (serie != null &&
        pCoste.compareTo(ventasCoste) != 0) {
      col = 1;
      modventas.setObject(col++, pCoste);
      modventas.setObject(col++, artic);
      modventas.setObject(col++, serie);
      if (modventas.executeUpdate() == 0)
        throw new SQLException();
    }
  }
}

@Override
public SQLRow nextRow() throws SQLException {
  final long t = System.currentTimeMillis();
  while (lineIterator.hasNext()) {
    final AverageCost cost = (AverageCost) lineIterator.next();
    final BigDecimal average = cost.average();
    // Reads the stored costs and prices for this entry's code and name.
    ventas.setObject(1, cost.code);
    ventas.setObject(2, cost.name);
    final ResultSet rset = ventas.executeQuery();
    rset.next();
    final BigDecimal cFijo = rset.getBigDecimal("COSTEFIJO");
    // A cost is pending when the average is non-zero and differs from the stored cost (COSTEBRUTO
    // when the name is null, otherwise S.PCOSTE), or when the series is already flagged PVENTAPDT.
    final boolean pCostePdt =
      average.signum() != 0
        &&
        (average.compareTo
         (rset.getBigDecimal(cost.name == null ? "COSTEBRUTO" : "S.PCOSTE")) != 0
       || (cost.name != null && rset.getBoolean("S.PVENTAPDT")));
    // A price is pending when the last price is non-zero and differs from PVENTA1, or from
    // S.PVENTA for an entry with a name.
    final boolean pVentaPdt =
        cost.lastPrice.signum() != 0 && (cost.lastPrice.compareTo
                                 (rset.getBigDecimal(cost.name == null ?
                                                     "PVENTA1" : "S.PVENTA")) != 0);
    final boolean costeManual = rset.getBoolean("COSTEMANUAL");
    // A pending price counts only when lastFlag is false, and articles with COSTEMANUAL set are
    // never updated.
    final boolean actualizar = (pCostePdt || (!cost.lastFlag && pVentaPdt)) && !costeManual;
    if (actualizar && updating) {
      // Created on first need and reused; copyFrom shares this connection's setup.
      if (calculator == null) {
        calculator = new ArticlePricing();
        calculator.copyFrom(this);
      }
      calculator.updatePrices
        (cost.code, cost.name, average, cFijo,
         cost.lastPrice, cost.lastFlag, actualizarUno);
    }
    // In SELECT mode, entries with a name are reported only when actualizarUno is set; entries
    // that need no update are skipped without a time limit.
    if (actualizar && !updating && (cost.name == null || actualizarUno)) {
      ArticlePricing.fillRow(resultRow, rset, average, cost.lastPrice, cost.lastFlag);
      resultRow.set("SERIE", cost.name);
      if (cost.name != null) {
        resultRow.set("PVENTA1", rset, "S.PVENTA");
        resultRow.set("PVENTAIVA", rset, "S.PVENTAIVA");
      }
      return resultRow;
    }
    // while updating, report progress at least every half second
    if (updating) {
      if (System.currentTimeMillis() - t > 500) {
        resultRow.setNulls();
        resultRow.set("CODIGO", cost.code);
        resultRow.set("SERIE", cost.name);
        return resultRow;
      }
    }
  }
  return null;
}

/** Ends the reading of the notes and their lines: their last cursors are closed before the rows are handed back. */
private void finishLines() throws SQLException {
  closeResource(comalbs.getResultSet());
  closeResource(comalbl.getResultSet());
}

private BigDecimal multiplyRounded(BigDecimal rate, BigDecimal value) {
  // Example: 12.345 at rate 1 becomes 12.35.
  return value.multiply(rate).setScale(2, RoundingMode.HALF_UP);
}

@Override
public void close() throws SQLException {
  // Each statement and the calculator are closed and nulled, so the next execute prepares them
  // again.
  clearState();
  closeResource(facturas);
  facturas = null;
  closeResource(iva);
  iva = null;
  closeResource(ventas);
  ventas = null;
  closeResource(calcomalbl);
  calcomalbl = null;
  closeResource(comalbs);
  comalbs = null;
  closeResource(comalbl);
  comalbl = null;
  closeResource(modcomfac);
  modcomfac = null;
  closeResource(modcomalbl);
  modcomalbl = null;
  closeResource(modventas);
  modventas = null;
  closeResource(calculator);
  calculator = null;
}

}
