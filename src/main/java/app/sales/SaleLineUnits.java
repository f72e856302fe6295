/*
 * Computes a sale line's remaining units: the line's UNIDADES from VENALBLIN minus every UNIDADES
 * recorded for the same year, series, number and line in VENALBPACK. run exposes the result as one
 * UNIDADES row read through nextRow, and getUnits can also be called directly. Both queries are
 * prepared on first use and reused until close.
 */
package app.sales;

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

/**
 * Calculates the units of a sale line, deducting units in pack lines if present.
 */
public class SaleLineUnits extends TypedConnection {

  private PreparedStatement unitsQuery;
  private PreparedStatement packQuery;

  private boolean pending;
  private final SQLRow row = newRowOf(rowType);
  private static final SQLRowType rowType = new SQLRowType();

  static {
    rowType.add("UNIDADES", Types.DECIMAL);
  }

  @Override
  public void run(XArray in) throws SQLException {

    /* Parameter In:
    array:XArray
    anyo:Integer
    serie:String
    numero:Integer
    linea:Integer
     */

    Iterator<?> it = in.iterator();
    Integer anyo = (Integer) it.next();
    String serie = (String) it.next();
    Integer numero = (Integer) it.next();
    Integer linea = (Integer) it.next();
    assert !it.hasNext();

    // Cleared before the lookup so that, if getUnits throws, nextRow returns null instead of an
    // older result.
    pending = false;
    BigDecimal units = getUnits(anyo, serie, numero, linea);
    row.set("UNIDADES", units);
    pending = true;
  }

  public BigDecimal getUnits(Integer year, String series, Integer number, Integer line)
      throws SQLException {
    if (unitsQuery == null) {
      unitsQuery = prepareStatement2("SELECT UNIDADES FROM VENALBLIN"
          + " WHERE ANYO=? AND SERIE=? AND NUMERO=? AND LINEA=?");
    }
    int index = 1;
    unitsQuery.setObject(index++, year);
    unitsQuery.setObject(index++, series);
    unitsQuery.setObject(index++, number);
    unitsQuery.setObject(index++, line);
    ResultSet rs = unitsQuery.executeQuery();
    // The line is expected to exist; its units are the starting value for the deduction.
    rs.next();
    BigDecimal units = rs.getBigDecimal(1);
    if (packQuery == null) {
      packQuery = prepareStatement2("SELECT UNIDADES FROM VENALBPACK ORDER BY ANYO,SERIE,NUMERO,"
          + "LINEA INDEX ANYO=?,SERIE=?,NUMERO=?,LINEA=?");
    }
    int index2 = 1;
    packQuery.setObject(index2++, year);
    packQuery.setObject(index2++, series);
    packQuery.setObject(index2++, number);
    packQuery.setObject(index2++, line);
    ResultSet rsPack = packQuery.executeQuery();
    // Every pack row of the same line reduces the total. For example, line units 10 with pack rows
    // of 3 and 2 give 5, and with no pack rows the line's units come back unchanged.
    while (rsPack.next()) {
      units = units.subtract(rsPack.getBigDecimal(1));
    }
    return units;
  }

  @Override
  public SQLRow nextRow() {
    boolean ret = pending;
    pending = false;
    return ret ? row : null;
  }

  @Override
  public void close() throws SQLException {
    closeResource(unitsQuery);
    unitsQuery = null;
    closeResource(packQuery);
    packQuery = null;
  }
}
