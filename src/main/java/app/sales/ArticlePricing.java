package app.sales;

import static app.sales.Numbers.HUNDRED;
import static app.sales.Numbers.ONE;
import static app.sales.Numbers.ZERO;
import static java.math.RoundingMode.HALF_UP;

import data.jdbc.ConnectionBase;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import lib.util.XDate;

/**
 * Manages prices and margins for articles and series.
 */
public class ArticlePricing extends ConnectionBase {

  private PreparedStatement priceQuery;
  private PreparedStatement articleUpdate;
  private PreparedStatement seriesUpdate;
  private PreparedStatement exchangeQuery;

  private BigDecimal[] vatRates;

  private static final SQLRowType rowType = new SQLRowType();

  static {
    rowType.add("CODIGO", Types.CHAR);
    rowType.add("NOMBRE", Types.CHAR);
    rowType.add("SERIE", Types.CHAR);
    rowType.add("COSTEBRUTO", Types.DECIMAL);
    rowType.add("COSTEFIJO", Types.DECIMAL);
    rowType.add("PCOSTE", Types.DECIMAL);
    rowType.add("IVAPOR", Types.DECIMAL);
    rowType.add("ESCALAC", Types.INTEGER);
    rowType.add("ESCALAV", Types.INTEGER);
    rowType.add("MARGENV", Types.BIT);
    rowType.add("MARGEN1", Types.DECIMAL);
    rowType.add("MARGEN2", Types.DECIMAL);
    rowType.add("MARGEN3", Types.DECIMAL);
    rowType.add("MARGEN4", Types.DECIMAL);
    rowType.add("MARGEN5", Types.DECIMAL);
    rowType.add("PVENTA1", Types.DECIMAL);
    rowType.add("PVENTA2", Types.DECIMAL);
    rowType.add("PVENTA3", Types.DECIMAL);
    rowType.add("PVENTA4", Types.DECIMAL);
    rowType.add("PVENTA5", Types.DECIMAL);
    rowType.add("PVENTAIVA", Types.DECIMAL);
    rowType.add("C.PCOSTE", Types.DECIMAL);
    rowType.add("C.MARGEN", Types.DECIMAL);
    rowType.add("C.PRECIO", Types.DECIMAL);
    rowType.add("C.NETO", Types.BIT);
  }

  /**
   * Updates prices for an article or series.
   * @param codigo   article code
   * @param serie   series code, <code>null</code> to update article
   * @param pcoste   base cost
   * @param costefijo   fixed cost
   * @param pventa   sale price, used when the price is not calculated from the margin
   * @param margen1   whether to calculate the price from the margin
   * @param recalcular   whether to recalculate prices from margins
   * @see #buildPriceQuery(boolean)
   */
  public void updatePrices(String codigo, String serie, BigDecimal pcoste,
      BigDecimal costefijo, BigDecimal pventa, boolean margen1, boolean recalcular)
      throws SQLException {

    // With no series, the article's own prices are updated, whatever recalcular says.
    if (serie == null) {
      updateArticlePrices(codigo, pcoste, costefijo, pventa, margen1, recalcular);
      return;
    }

    // Series prices are only ever recomputed, never set directly.
    if (!recalcular) {
      return;
    }

    if (priceQuery == null) {
      priceQuery = prepareStatement2(buildPriceQuery(false));
    }
    if (seriesUpdate == null) {
      seriesUpdate = prepareStatement2("UPDATE ARTSERIES SET PVENTA=?,PVENTAIVA=?,PVENTAPDT=FALSE"
          + " WHERE ARTICULO=? AND SERIE=?");
    }

    // The query built with list=false also has a second placeholder, for the series.
    priceQuery.setObject(1, codigo);
    priceQuery.setObject(2, serie);
    ResultSet rs = priceQuery.executeQuery();
    rs.next();

    BigDecimal pventaIva = null;
    int escalav = rs.getInt("ESCALAV");
    boolean margenv = rs.getBoolean("MARGENV");
    // Prices are computed on base cost plus fixed cost. For example, 10 plus 2 gives 12.
    BigDecimal pcoste2 = pcoste.add(costefijo);
    BigDecimal iva = rs.getBigDecimal("IVA.PORCENT");
    BigDecimal margen = rs.getBigDecimal("MARGEN1");
    BigDecimal pvent = rs.getBigDecimal("S.PVENTA");
    if (margen1) {
      pventa = computePrice(margenv, escalav, pcoste2, margen, pvent);
      // With no margin, computePrice returned the stored series price, so the stored VAT-inclusive
      // price is kept too.
      if (margen == null) {
        pventaIva = rs.getBigDecimal("S.PVENTAIVA");
      } else {
        pventaIva = addVat(pventa, iva, 2);
      }
    } else {
      pventaIva = addVat(pventa, iva, 2);
    }

    int index = 1;
    seriesUpdate.setObject(index++, pventa);
    seriesUpdate.setObject(index++, pventaIva);
    seriesUpdate.setObject(index++, codigo);
    seriesUpdate.setObject(index++, serie);
    if (seriesUpdate.executeUpdate() == 0) {
      throw new SQLException();
    }
  }

  /**
   * All five prices are recomputed from their margins when recalcular is set. When margen1 is
   * false, price 1 is the given pventa and margin 1 is derived back from it.
   */
  public void updateArticlePrices(String codigo, BigDecimal pcoste, BigDecimal costefijo,
      BigDecimal pventa, boolean margen1, boolean recalcular)
      throws SQLException {

    if (priceQuery == null) {
      priceQuery = prepareStatement2(buildPriceQuery(false));
    }
    if (articleUpdate == null) {
      articleUpdate = prepareStatement2("UPDATE ARTICULOS SET COSTEBRUTO=?,COSTEFIJO=?,"
          + "MARGEN1=?,PVENTA1=?,PVENTA2=?,PVENTA3=?,PVENTA4=?,PVENTA5=?,PVENTAIVA=? "
          + "WHERE CODIGO=?");
    }

    priceQuery.setObject(1, codigo);
    priceQuery.setObject(2, null);
    ResultSet rs = priceQuery.executeQuery();
    rs.next();

    BigDecimal[] pventDate = new BigDecimal[5];
    BigDecimal pventaIva = null;
    int escalav = rs.getInt("ESCALAV");
    boolean margenv = rs.getBoolean("MARGENV");
    BigDecimal pcoste2 = pcoste.add(costefijo);
    BigDecimal iva = rs.getBigDecimal("IVA.PORCENT");
    BigDecimal margen = rs.getBigDecimal("MARGEN1");
    for (int col = 1; col <= 5; ++col) {
      BigDecimal margen2 = rs.getBigDecimal("MARGEN" + col);
      pventDate[col - 1] = rs.getBigDecimal("PVENTA" + col);
      if (recalcular) {
        pventDate[col - 1] =
            computePrice(margenv, escalav, pcoste2, margen2, pventDate[col - 1]);
      }
    }

    if (!margen1) {
      pventDate[0] = pventa;
      // A margin is derived only if the article already had one, so a null margin stays null.
      if (rs.getBigDecimal("MARGEN1") != null) {
        margen = computeMargin(margenv, pcoste2, pventa);
      }
    }
    pventaIva = rs.getBigDecimal("PVENTAIVA");
    // The VAT-inclusive price is recomputed only when price 1 may have changed. Otherwise the
    // stored value is written back.
    if (recalcular || !margen1) {
      pventaIva = addVat(pventDate[0], iva, 2);
    }

    int index = 1;
    articleUpdate.setObject(index++, pcoste);
    articleUpdate.setObject(index++, costefijo);
    articleUpdate.setObject(index++, margen);
    for (int col = 0; col < 5; ++col) {
      articleUpdate.setObject(index++, pventDate[col]);
    }
    articleUpdate.setObject(index++, pventaIva);
    articleUpdate.setObject(index++, codigo);
    if (articleUpdate.executeUpdate() == 0) {
      throw new SQLException();
    }
  }

  /**
   * Builds the select query to fetch article and series prices.
   * @param list   <code>true</code> to build query for article list
   * @return query SQL
   */
  public static String buildPriceQuery(boolean list) {
    StringBuilder sql = new StringBuilder();
    sql.append("SELECT CODIGO,NOMBRE,IVA.PORCENT,");
    sql.append("COSTEBRUTO,COSTEFIJO,COSTEMANUAL,ESCALAC,ESCALAV,");
    sql.append("MARGENV,MARGEN1,MARGEN2,MARGEN3,MARGEN4,MARGEN5,");
    sql.append("PVENTA1,PVENTA2,PVENTA3,PVENTA4,PVENTA5,PVENTAIVA");
    if (!list) {
      sql.append(",S.PCOSTE,S.PVENTA,S.PVENTAIVA,S.PVENTAPDT");
    }
    sql.append(" FROM ARTICULOS,IVATIPOS IVA");
    if (!list) {
      sql.append(",ARTSERIES S");
    }
    sql.append(" WHERE ");
    if (!list) {
      // The *= operators keep the article row when it has no matching series row.
      sql.append("CODIGO=? AND CODIGO*=S.ARTICULO AND ?*=S.SERIE AND ");
    }
    sql.append("TIPOIVA=IVA.CODIGO");
    if (list) {
      sql.append(" ORDER BY CODIGO");
    }
    return sql.toString();
  }

  /**
   * Computes margin for the specified cost and price.
   * @param margenv   whether to calculate margins on sale value or cost
   * @param pcoste   cost
   * @param pventa   price
   */
  public static BigDecimal computeMargin(boolean margenv, BigDecimal pcoste, BigDecimal pventa) {
    // Returns null when the divisor is zero. For example, on cost with cost 80 and price 100 gives
    // 25.00, and on sale value it gives 20.00.
    BigDecimal margen = null;
    if (margenv) {
      if (pventa.signum() == 0) {
        margen = null;
      } else {
        margen = HUNDRED.multiply(pventa.subtract(pcoste))
            .divide(pventa, 2, HALF_UP);
      }
    } else if (pcoste.signum() == 0) {
      margen = null;
    } else {
      margen = HUNDRED.multiply(pventa.subtract(pcoste))
          .divide(pcoste, 2, HALF_UP);
    }
    return margen;
  }

  /**
   * Adds VAT amount to the specified value.
   * @param importe   value to apply VAT
   * @param iva   VAT percentage
   * @param scale   precision
   * @return added value to specified scale
   */
  public static BigDecimal addVat(BigDecimal importe, BigDecimal iva, int scale) {
    if (iva == null) {
      iva = ZERO;
    }
    // For example, 100 at 21% with scale 2 gives 121.00. A null rate adds nothing.
    return importe.add(
        importe.multiply(iva).divide(HUNDRED, scale, HALF_UP))
        .setScale(scale, HALF_UP);
  }

  /**
   * Removes VAT amount from the specified value.
   * @param importe   value to remove VAT
   * @param iva   VAT percentage
   * @param scale   precision
   * @return removed value to specified scale
   */
  public static BigDecimal removeVat(BigDecimal importe, BigDecimal iva, int scale) {
    if (iva == null) {
      iva = ZERO;
    }
    // For example, 121 at 21% gives 100.00.
    return importe.multiply(HUNDRED)
        .divide(iva.add(HUNDRED), scale, HALF_UP);
  }

  /**
   * Computes the sale price from cost and margin, or takes the given price when either is missing.
   * @param margenv   whether to calculate margins on sale value or cost
   * @param escalav   scale
   * @param pcoste   cost
   * @param margen   margin percentage
   * @param pventPdt   price used when cost or margin is missing
   */
  public static BigDecimal computePrice(boolean margenv, int escalav, BigDecimal pcoste,
      BigDecimal margen, BigDecimal pventPdt) {
    try {
      BigDecimal pventa = null;
      if (pcoste == null || margen == null) {
        // A missing cost or margin falls back to the given price, or to zero when that is null
        // too.
        pventa = pventPdt == null ? ZERO : pventPdt;
      } else if (margen.signum() < 0) {
        throw new SQLException("El margen es negativo");
      } else if (margen.signum() == 0) {
        pventa = pcoste;
      } else if (margenv) {
        if (margen.compareTo(HUNDRED) >= 0) {
          throw new SQLException("El margen sobre venta debe ser menor que 100%");
        }
        // On sale value, a margin of 100 or more would divide by zero or give a negative price.
        // For example, cost 80 with margin 20 gives 100.
        pventa = HUNDRED.multiply(pcoste)
            .divide(HUNDRED.subtract(margen), 4, HALF_UP);
      } else {
        // On cost, for example, cost 80 with margin 25 gives 100.
        pventa = pcoste.add(
            pcoste.multiply(margen)
                .divide(HUNDRED, 4, HALF_UP));
      }
      return pventa.setScale(escalav, HALF_UP);
    } catch (Throwable e) {
      // rethrow the SQLException unchanged without declaring it
      throw sneakyThrow(e);
    }
  }

  public static BigDecimal computePrice(boolean margenv, int escalav, BigDecimal pcoste, BigDecimal margen) { return computePrice(margenv, escalav, pcoste, margen, null); }

  /**
   * Applies single discount to an amount.
   * @param importe   amount
   * @param dto1   discount percentage
   * @return calculated amount
   */
  public static BigDecimal applyDiscount(BigDecimal importe, BigDecimal dto1) {
    return applyDiscounts(importe, 2, dto1);
  }

  /**
   * Multiplies an amount by a quantity and applies a discount to the result.
   * @param importe   base amount
   * @param cantidad   quantity
   * @param dto2   discount applied to the multiplied amount
   * @return calculated amount
   */
  public static BigDecimal applyDiscountTotal(BigDecimal importe, BigDecimal cantidad,
      BigDecimal dto2) {
    return applyDiscount(importe.multiply(cantidad), dto2);
  }

  /**
   * Applies chained discounts to an amount, each applied to previous result.
   * @param importe   base amount
   * @param dto1   first discount applied
   * @param dto2   second discount applied
   * @param dto3   third discount applied
   * @return calculated amount
   */
  public static BigDecimal applyDiscountChain(BigDecimal importe, BigDecimal dto1, BigDecimal dto2,
      BigDecimal dto3) {
    return applyDiscount(
        applyDiscount(
            applyDiscount(importe, dto1),
            dto2),
        dto3);
  }

  /**
   * Applies successive discounts to an amount.
   * @param importe   base amount
   * @param scale   result scale
   * @param dtos   discount percentages
   * @return calculated amount
   * @see #combineDiscounts(BigDecimal...)
   * @see #applyDiscountChain(BigDecimal, BigDecimal, BigDecimal, BigDecimal)
   */
  public static BigDecimal applyDiscounts(BigDecimal importe, int scale, BigDecimal... dtos) {
    BigDecimal dto = combineDiscounts(dtos);
    if (dto.signum() == 0) {
      return importe.setScale(scale, HALF_UP);
    }
    return importe.multiply(HUNDRED.subtract(dto))
        .divide(HUNDRED, scale, HALF_UP);
  }

  /**
   * Returns the equivalent single discount percent from an array of successive discounts.
   * @see #applyDiscounts(BigDecimal, int, BigDecimal...)
   */
  public static BigDecimal combineDiscounts(BigDecimal... dtos) {
    // A single discount is returned as it is, without rounding.
    if (dtos.length == 1) {
      return dtos[0];
    }
    BigDecimal closed = ONE;
    for (BigDecimal dto : dtos) {
      // Each factor is rounded to 4 decimals. For example, 10% and 5% give 0.90 × 0.95 = 0.855,
      // which is 14.50%.
      closed = closed.multiply(
          HUNDRED.subtract(dto)
              .divide(HUNDRED, 4, HALF_UP));
    }
    return HUNDRED.multiply(ONE.subtract(closed))
        .setScale(2, HALF_UP);
  }

  /**
   * Multiplies a price by a quantity, leaving it unchanged when the quantity is one.
   * @param pvp   unscaled price
   * @param cantidad   quantity
   * @param escala   precision
   * @return calculated price
   */
  public static BigDecimal scalePrice(BigDecimal pvp, BigDecimal cantidad, int escala) {
    // A quantity of exactly one returns pvp with its scale unchanged.
    return cantidad.compareTo(ONE) == 0 ? pvp : pvp.multiply(cantidad).setScale(escala, HALF_UP);
  }

  public static SQLRowType getRowType() {
    return rowType;
  }

  public static void fillRow(SQLRow fila, ResultSet rs, BigDecimal pcoste, BigDecimal pventa,
      boolean neto) throws SQLException {

    BigDecimal pcosteBase = rs.getBigDecimal("COSTEBRUTO");
    BigDecimal costefijo = rs.getBigDecimal("COSTEFIJO");
    BigDecimal margen = null;
    if (!neto) {
      boolean margenv = rs.getBoolean("MARGENV");
      margen = computeMargin(margenv, pcoste, pventa);
    }

    fila.set("CODIGO", rs);
    fila.set("NOMBRE", rs);
    fila.set("COSTEBRUTO", pcosteBase);
    fila.set("COSTEFIJO", costefijo);
    fila.set("PCOSTE", pcosteBase.add(costefijo));
    fila.set("IVAPOR", rs, "IVA.PORCENT");
    fila.set("ESCALAC", rs);
    fila.set("ESCALAV", rs);
    fila.set("MARGENV", rs);
    fila.set("MARGEN1", rs);
    fila.set("MARGEN2", rs);
    fila.set("MARGEN3", rs);
    fila.set("MARGEN4", rs);
    fila.set("MARGEN5", rs);
    fila.set("PVENTA1", rs);
    fila.set("PVENTA2", rs);
    fila.set("PVENTA3", rs);
    fila.set("PVENTA4", rs);
    fila.set("PVENTA5", rs);
    fila.set("PVENTAIVA", rs);
    fila.set("C.PCOSTE", pcoste);
    fila.set("C.MARGEN", margen);
    fila.set("C.PRECIO", pventa);
    fila.set("C.NETO", neto);
  }

  public BigDecimal getVatRate(int tipoiva) throws SQLException {
    if (vatRates == null) {
      try (Statement st = createStatement2()) {
        ResultSet rs = st.executeQuery("SELECT CODIGO,PORCENT FROM IVATIPOS");
        BigDecimal[] tipos = new BigDecimal[4];
        while (rs.next()) {
          // Codes are assumed to be 1 to 4. Any other code fails with
          // ArrayIndexOutOfBoundsException.
          tipos[rs.getInt("CODIGO") - 1] = rs.getBigDecimal("PORCENT");
        }
        for (BigDecimal tipo : tipos) {
          assert tipo != null;
        }
        // The rates are loaded once and cached for the life of this object.
        vatRates = tipos;
      }
    }
    return vatRates[tipoiva - 1];
  }

  public BigDecimal getExchangeRate(Integer moneda, XDate fecha) throws SQLException {
    // Only the first row is read, so a fetch size of 1 avoids fetching more.
    if (moneda == 1) {
      return ONE; // currency 1 needs no lookup
    }
    if (exchangeQuery == null) {
      exchangeQuery = prepareStatement2(
          "SELECT CAMBIO FROM CAMBIOS ORDER BY MONEDA DESC,FECHA DESC INDEX MONEDA=?,FECHA>?");
      exchangeQuery.setFetchSize(1);
    }
    exchangeQuery.setObject(1, moneda);
    exchangeQuery.setObject(2, fecha);
    ResultSet rs = exchangeQuery.executeQuery();
    if (!rs.next()) {
      throw new SQLException("No se ha encontrado el cambio de la moneda " + moneda + ".");
    }
    return rs.getBigDecimal(1);
  }

  @Override
  public void close() throws SQLException {
    closeResource(priceQuery);
    priceQuery = null;
    closeResource(articleUpdate);
    articleUpdate = null;
    closeResource(seriesUpdate);
    seriesUpdate = null;
    closeResource(exchangeQuery);
    exchangeQuery = null;
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
