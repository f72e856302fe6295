/*
 * Builds a customer's article price list, one row per article. run takes its parameters in a fixed
 * order, closes anything left from an earlier run, loads the customer's three discounts and then
 * opens the article query. Each nextRow call reads the current article and works out its net
 * price: the article's own discount comes first, then the three customer discounts. It also
 * computes a VAT-included price, then advances the cursor. It returns null once the articles run
 * out, and every call overwrites the same row object.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;

/** Listado de tarifa de artículos para un cliente. */

public class ArticlePriceReport extends TypedConnection
{
  /**
   * Column layout of every row nextRow returns; the row's values are set by these names.
   */
  private static final SQLRowType rowType;
  static {
    rowType = new SQLRowType();
    rowType.add("FAMILIA",Types.CHAR);
    rowType.add("F.NOMBRE",Types.CHAR);
    rowType.add("ARTICULO",Types.CHAR);
    rowType.add("A.NOMBRE",Types.CHAR);
    rowType.add("CBARRAS",Types.CHAR);
    rowType.add("PRECIO",Types.DECIMAL);
    rowType.add("DESCUENTO",Types.CHAR);
    rowType.add("NETO",Types.DECIMAL);
    rowType.add("IVAINCL",Types.DECIMAL);
    rowType.add("TARIFA",Types.CHAR);
  }

  private SQLQuery        articles;
  private PreparedStatement discounts;
  /**
   * Loaded once per run and applied to every article row, both in the price chain and in the
   * discount text.
   */
  private BigDecimal        commercialDiscount;
  private BigDecimal        specialDiscount;
  private BigDecimal        paymentDiscount;
  /**
   * A single row that every nextRow call reuses and overwrites, so callers must copy values they
   * keep.
   */
  private final SQLRow    row = newRowOf(rowType);

  public ArticlePriceReport () { }

  @Override
  public void run (XArray params) throws SQLException
  { Iterator iterator = params.iterator();
    // Parameters in order: customer, family (null for all), tariff-only flag, name-order flag,
    // compare flag, additional types (null skips the type filter).
    Integer    customer = (Integer   )iterator.next();
    String    family = (String    )iterator.next();
    boolean        tariff = ((Boolean   )iterator.next()).booleanValue();
    boolean        nameOrder = ((Boolean   )iterator.next()).booleanValue();
    Boolean        compare = (Boolean   )iterator.next();
    XArray        additional = (XArray)iterator.next();
    assert !iterator.hasNext();

    // Releases statements from a previous run so the same instance can run again.
    close();
    loadCustomerDiscounts(customer);
    runQuery(customer,family,tariff,nameOrder,compare,additional);
  }

  private void loadCustomerDiscounts (Integer customer) throws SQLException
  {
    // The *= outer join still returns the customer row when CFACTURAR has no match, and the CF
    // columns then come back null.
    discounts = prepareStatement2("SELECT DTOCOM,DTOESP,DTOPPAG,"+
      "CF.DTOCOM,CF.DTOESP,CF.DTOPPAG FROM CLIENTES,CLIENTES CF "+
      "WHERE CODIGO=? AND CFACTURAR*=CF.CODIGO");
    discounts.setObject(1,customer);
    ResultSet result = discounts.executeQuery();
    result.next();
    commercialDiscount = result.getBigDecimal("DTOCOM"  );
    specialDiscount = result.getBigDecimal("DTOESP"  );
    paymentDiscount = result.getBigDecimal("DTOPPAG");
    // Only CF.DTOCOM is tested, and when it is non-null all three CF values replace the
    // customer's, even any that are null.
    if (result.getBigDecimal("CF.DTOCOM") != null)
    { commercialDiscount = result.getBigDecimal("CF.DTOCOM"  );
      specialDiscount    = result.getBigDecimal("CF.DTOESP"  );
      paymentDiscount    = result.getBigDecimal("CF.DTOPPAG");
    }
  }

  private void runQuery (Integer customer, String family, boolean tariff,
    boolean nameOrder, Boolean compare, XArray additional)
  { StringBuilder b = new StringBuilder();
    b.append("SELECT CODIGO,NOMBRE,FAMILIA,F.NOMBRE,CBARRAS,");
    b.append("I.PORCENT,T.PRECIO,T.DESCUENTO,T.TARIFA ");
    b.append("FROM ARTICULOS,FAMILIAS F,IVATIPOS I,");
    // The customer code is written into the SQL text; the other values are bound as parameters.
    b.append("CBARTICULO (CODIGO,'C',"+customer+",NULL) T");

    // The two placeholders of TIPOS_COMPROBAR come before the family placeholder in the text, so
    // they are bound first.
    if (additional != null)
      b.append(",TIPOS_COMPROBAR ('ARTTIPOS','ARTICULO',CODIGO,?,?)");
    b.append(" WHERE FAMILIA=F.CODIGO AND TIPOIVA=I.CODIGO ");
    b.append("AND (NOT OCULTO OR T.TARIFA)");
    if (tariff)
      b.append(" AND T.TARIFA");
    if (additional != null)
      b.append(" AND TIPOS_COMPROBAR");
    if (nameOrder) b.append(" ORDER BY FAMILIA,NOMBRE,CODIGO");
    else             b.append(" ORDER BY FAMILIA,CODIGO");
    if (family != null)
      b.append(" INDEX FAMILIA=?");

    articles = newQuery(b.toString());
    int pos = 1;
    if (additional != null)
    { articles.set(pos++,compare    );
      articles.set(pos++,additional);
    }
    if (family != null)
      articles.set(pos++,family);
    articles.run();
  }

  private void fillRow ()
  { BigDecimal originalPrice = articles.getBigDecimal("T.PRECIO"   );
    BigDecimal originalDiscount = articles.getBigDecimal("T.DESCUENTO");
    BigDecimal vatPercentage = articles.getBigDecimal("I.PORCENT" );
    // The article's own discount is applied before the chain of customer discounts.
    BigDecimal netPrice = ArticlePricing.applyDiscount(originalPrice,
      originalDiscount);

    netPrice = ArticlePricing.applyDiscountChain(
      netPrice,commercialDiscount,specialDiscount,paymentDiscount);
    row.set("PRECIO",originalPrice);
    row.set("DESCUENTO",discountText());
    row.set("NETO",netPrice);
    row.set("IVAINCL",ArticlePricing.addVat(netPrice,vatPercentage,2));
    // Only articles in the customer's tariff get an "X"; the rest get null.
    row.set("TARIFA",articles.getBoolean("T.TARIFA") ? "X" : null);
  }

  private String discountText ()
  { StringBuilder b = new StringBuilder();
    appendDiscount(b,articles.getBigDecimal("T.DESCUENTO"));
    appendDiscount(b,commercialDiscount);
    appendDiscount(b,specialDiscount);
    appendDiscount(b,paymentDiscount);
    return b.toString();
  }

  private void appendDiscount (StringBuilder text, BigDecimal percentage)
  { if (percentage.signum() == 0) return;
    if (text.length() > 0) text.append(" + ");
    text.append(valueToString(percentage));
  }

  @Override
  public SQLRow nextRow()
  { if (!articles.hasNext()) return null;
    fillRow();
    row.set("FAMILIA",articles);
    row.set("F.NOMBRE",articles);
    row.set("ARTICULO",articles,"CODIGO");
    row.set("A.NOMBRE",articles,"NOMBRE");
    row.set("CBARRAS",articles);
    articles.next();
    return row;
  }

  @Override
  public void close () throws SQLException
  { closeResource(articles);
    // Fields are cleared after closing, so the next run creates new statements.
    articles = null;
    closeResource(discounts);
    discounts = null;
  }

}
