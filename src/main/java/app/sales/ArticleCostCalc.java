/*
 * Recalculates the prices and margins of the articles chosen by family, code range and type
 * filter, while ARTICULOS is held under an exclusive lock. execute reads the mode and its figures,
 * takes the lock and opens the query. Each nextRow call then reprices rows for up to a second
 * through computePrices, which writes each article back through an ArticleForm created on first
 * use. Mode C applies an amount to the net cost, mode T applies five per-level increments to the
 * prices, and mode M adds five increments to the margins.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Iterator;

import lib.util.SystemUtil;
import lib.util.XArray;

import lombok.SneakyThrows;

public class ArticleCostCalc extends data.jdbc.TypedConnection {

/**
 * Cursor over the selected articles; buildQuery builds it, and close sets it back to null.
 */
private SQLQuery query;
/**
 * Seeks and updates one article at a time; it is created on the first repriced row and reused
 * until close.
 */
private ArticleForm writer;
/**
 * Mode letter C, T or M; computePrices throws SQLException for any other value.
 */
private String type;
private BigDecimal amount;
/**
 * One increment per price level, read only in modes T and M; position i matches MARGEN(i+1) and
 * PVENTA(i+1).
 */
private BigDecimal[] increments = new BigDecimal[5];
/**
 * Scratch copies of the current row's five margins and prices, overwritten for each article before
 * they are written back.
 */
private BigDecimal[] margins = new BigDecimal[5];
private BigDecimal[] prices = new BigDecimal[5];
/**
 * A single result row reused by every call; rowType is assigned in the static block, which runs
 * before this initializer.
 */
private final SQLRow resultRow = newRowOf(rowType);
private static final SQLRowType rowType;

static {
  rowType = new SQLRowType();
  rowType.add("ARTICULO", Types.CHAR);
}

@Override
public void execute(XArray args) throws SQLException {
  // Arguments are positional: mode, family, first and last code, the compDoc flag and the type
  // list, then one amount for C or five increments for T and M.
  Iterator it = args.iterator();
  type = (String) it.next();
  String familia = (String) it.next();
  String artI = (String) it.next();
  String artF = (String) it.next();
  Boolean compDoc = (Boolean) it.next();
  XArray tipos = (XArray) it.next();
  if (type.equals("C"))
    amount = (BigDecimal) it.next();
  else if (type.equals("T") || type.equals("M")) {
    for (int i = 0; i < increments.length; i++)
      increments[i] = (BigDecimal) it.next();
  }
  assert !it.hasNext();
  // Releases any query and writer left from an earlier run before the new query is opened.
  close();
  // Taken before the query is opened so every article row read and written during nextRow stays
  // under this exclusive lock.
  lockArticles();
  buildQuery(familia, artI, artF, compDoc, tipos);
}

private void buildQuery
      (String familia, String artI, String artF, Boolean compDoc, XArray tipos) { 
  final StringBuilder b = new StringBuilder();
  b.append("SELECT CODIGO,COSTEBRUTO,COSTEFIJO,");
  b.append("ESCALAC,ESCALAV,IVATIPOS.PORCENT,MARGENV,");
  b.append("MARGEN1,MARGEN2,MARGEN3,MARGEN4,MARGEN5,");
  b.append("PVENTA1,PVENTA2,PVENTA3,PVENTA4,PVENTA5,PVENTAIVA ");
  b.append("FROM ARTICULOS,IVATIPOS");
  if (tipos != null)
    b.append(",TIPOS_COMPROBAR ('ARTTIPOS','ARTICULO',CODIGO,?,?)");
  b.append(" WHERE TIPOIVA=IVATIPOS.CODIGO ");
  if (type.equals("C"))
    b.append("AND NOT COSTEMANUAL ");
  if (tipos != null)
    b.append("AND TIPOS_COMPROBAR ");
  b.append("ORDER BY ");
  if (familia == null)
    b.append("CODIGO");
  else
    b.append("FAMILIA,CODIGO");
  if (familia != null || artI != null || artF != null) {
    b.append(" INDEX ");
    // Records where the INDEX terms start, so a comma is written only after an earlier term; a
    // family and both bounds give INDEX FAMILIA=?,CODIGO>?,CODIGO<?.
    int length = b.length();
    if (familia != null)
      b.append("FAMILIA=?");
    if (artI != null) {
      if (b.length() > length)
        b.append(',');
      b.append("CODIGO>?");
    }
    if (artF != null) {
      if (b.length() > length)
        b.append(',');
      b.append("CODIGO<?");
    }
  }
  query = newQuery(b.toString());
  if (tipos != null) {
    // The two type-filter placeholders come first in the text, inside the FROM clause.
    query.set(1, compDoc);
    query.set(2, tipos);
  }
  // index bounds follow the type filter parameters
  int param = tipos != null ? 3 : 1;
  // Example: with a type list, no family and both bounds, artI binds to 3 and artF to 4.
  if (familia != null) query.set(param++, familia);
  if (artI != null) query.set(param++, artI);
  if (artF != null) query.set(param++, artF);
  query.run();
}

private void lockArticles() throws SQLException {
  try (Statement stm = createStatement2()) {
    stm.executeUpdate("LOCK TABLE ARTICULOS IN EXCLUSIVE MODE");
  }
}

@SneakyThrows
private void computePrices() throws SQLException {
  final int escalaC = query.getInt("ESCALAC");
  final int escalaV = query.getInt("ESCALAV");
  final boolean margenIva = query.getBoolean("MARGENV");
  final BigDecimal costeBr = query.getBigDecimal("COSTEBRUTO");
  final BigDecimal costeFi = query.getBigDecimal("COSTEFIJO");
  // The net cost is gross plus fixed; the fixed part is subtracted again before storing, so only
  // COSTEBRUTO absorbs a change.
  BigDecimal costeNe = costeBr.add(costeFi);
  BigDecimal pventaIva = query.getBigDecimal("PVENTAIVA");
  final BigDecimal porIva = query.getBigDecimal("IVATIPOS.PORCENT");
  for (int i = 1; i <= 5; i++) {
    margins[i - 1] = query.getBigDecimal("MARGEN" + i);
    prices[i - 1] = query.getBigDecimal("PVENTA" + i);
  }
  if (type.equals("C")) {
    // A zero amount skips the repricing, but the row is still written back with the values as
    // read.
    if (amount.signum() != 0) {
      costeNe = ArticlePricing.addVat(costeNe, amount, escalaC);
      for (int i = 0; i < prices.length; i++) { 
        // A null margin marks a price that is not derived from cost, so that price keeps its
        // current value.
        if (margins[i] != null) {
          prices[i] = ArticlePricing.computePrice
            (margenIva, escalaV, costeNe, margins[i], prices[i]);
          // The VAT-inclusive price follows only the first price level, at two decimals, using the
          // rate joined from IVATIPOS.
          if (i == 0) pventaIva = ArticlePricing.addVat(prices[0], porIva, 2);
        }
      }
    }
  } else if (type.equals("T")) {
    for (int i = 0; i < prices.length; i++) {
      // Levels with a zero increment keep both their price and their margin as read.
      if (increments[i].signum() != 0) {
        prices[i] = ArticlePricing.addVat(prices[i], increments[i], escalaV);
        if (i == 0) pventaIva = ArticlePricing.addVat(prices[0], porIva, 2);
        if (margins[i] != null)
          margins[i] = ArticlePricing.computeMargin(margenIva, costeNe, prices[i]);
      }
    }
  } else if (type.equals("M")) {
    for (int i = 0; i < prices.length; i++)
      if (margins[i] != null && increments[i].signum() != 0) {
        margins[i] = margins[i].add(increments[i]);
        // Margins are floored at zero: a margin of 10 plus an increment of -15 gives 0, not -5.
        if (margins[i].signum() < 0) margins[i] = Numbers.ZERO;
        prices[i] = ArticlePricing.computePrice
          (margenIva, escalaV, costeNe, margins[i], prices[i]);
        if (i == 0) pventaIva = ArticlePricing.addVat(prices[0], porIva, 2);
      }
  } else
    throw new SQLException();
  // copyFrom passes this connection's setup to the writer, which is made once and reused for the
  // rest of the run.
  if (writer == null) { writer = new ArticleForm(); writer.copyFrom(this); }
  writer.defineKeys();
  writer.seek(new Object[] {query.get("CODIGO")});
  final SQLRow regArt = writer.getRow();
  for (int i = 0; i < margins.length; i++) {
    regArt.set("MARGEN" + (i + 1), margins[i]);
    regArt.set("PVENTA" + (i + 1), prices[i]);
  }
  // Example: gross 8 and fixed 2 give a net of 10; if mode C turns it into 11, 9 is stored as the
  // new gross cost.
  regArt.set("COSTEBRUTO", costeNe.subtract(costeFi));
  regArt.set("PVENTAIVA", pventaIva);
  writer.update();
}

@Override
@SneakyThrows
public SQLRow nextRow() {
  String artic = null;
  final long t = System.currentTimeMillis();
  // works for at most one second per call
  while (query.hasNext() &&
         System.currentTimeMillis() - t < 1000) {
    artic = query.getString("CODIGO");
    try { computePrices(); }
    catch (SQLException x) {
      SQLException x2 = new SQLException
        ("No se ha podido calcular el artículo '" + artic + "'.\n" +
         SystemUtil.messageOf(x));
      x2.setStackTrace(x.getStackTrace());
      throw x2;
    }
    // The cursor advances only after the row has been written, so an exception leaves it on the
    // failing article.
    query.next();
  }
  resultRow.set("ARTICULO", artic);
  // A row carrying the last processed code means more articles remain; null signals completion,
  // even when this call still repriced articles.
  return query.hasNext() ? resultRow : null;
}

@Override
public void close() throws SQLException {
  // Nulling both lets execute rebuild the query on the next run; the writer is recreated on demand
  // in computePrices.
  closeResource(query);
  query = null;
  closeResource(writer);
  writer = null;
}

}
