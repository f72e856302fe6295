package app.sales;

import data.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.SQLException;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Transfer lines (TRASPLIN). Each line posts two movements: an entry to ALMENT and an exit from
 * ALMSAL.
 */
public class TransferLines2 extends Table
{
  private StockMovementWriter posting;

  @Override
  public void handleRequest(XArray request) throws SQLException
  {
    ensurePosting();
    if ("ARTSERIES".equals(request.get(0)))
    {
      importSerials(request);
    }
    else
    {
      super.handleRequest(request);
    }
  }

  @Override
  public void openTable() throws SQLException
  {
    String columns = "ANYO,NUMERO,LINEA";
    setTable("TRASPLIN", columns, columns);
  }

  @Override
  public void insert() throws SQLException
  {
    super.insert();
    SQLRow row = getCurrentRow();
    postTransferLine("TRASPENT", row, true, true, false);
    // Only the exit movement of the current version passes the perpetual flag as true.
    postTransferLine("TRASPSAL", row, true, true, true);
  }

  @Override
  public void update() throws SQLException
  {
    super.update();
    // An update reverses both movements of the old version and then posts both for the new one.
    SQLRow row = getOtherRow();
    postTransferLine("TRASPENT", row, false, false, false);
    postTransferLine("TRASPSAL", row, false, false, false);
    row = getCurrentRow();
    postTransferLine("TRASPENT", row, true, true, false);
    postTransferLine("TRASPSAL", row, true, true, true);
  }

  @Override
  public void delete() throws SQLException
  {
    super.delete();
    SQLRow row = getOtherRow();
    postTransferLine("TRASPENT", row, false, false, false);
    postTransferLine("TRASPSAL", row, false, false, false);
  }

  /**
   * Ensure that warehouse posting has been created and tables locked.
   *
   * @throws SQLException
   *           for any failure during the process.
   */
  public void ensurePosting() throws SQLException
  {
    if (posting == null)
      (posting = new StockMovementWriter()).copyFrom(this);
    posting.lockTables();
  }

  /**
   * Post the transfer movement to the warehouse.
   *
   * @param table
   *          can be TRASPENT or TRASPSAL.
   * @param transferLine
   *          is the transfer line table row.
   * @param forward
   *          is false to reverse the movement.
   * @param onAdd
   *          has to use the new version (the current row).
   * @param perpetual
   *          is passed on to the stock movement.
   * @throws SQLException
   *           for any failure during the process.
   */
  private void postTransferLine(String table, SQLRow transferLine, boolean forward, boolean onAdd, boolean perpetual)
      throws SQLException
  {
    if (posting == null)
      (posting = new StockMovementWriter()).copyFrom(this);
    // "TRASPENT" gives "ALMENT" and "TRASPSAL" gives "ALMSAL". The suffix of the table name picks
    // the warehouse column.
    String column = "ALM" + table.substring(5);
    assert column.equals("ALMENT") || column.equals("ALMSAL");
    BigDecimal units = transferLine.getBigDecimal("UNIDADES");
    Integer packages = (Integer) transferLine.get("CAJAS");
    if (!forward)
    {
      units = units.negate();
      // A null CAJAS stays null when the row is reversed.
      packages = packages == null ? null : -packages;
    }
    posting.registerMovement(table, transferLine.getString("ARTICULO"), transferLine.getString("ARTSERIE"), onAdd,
        (Integer) transferLine.get(column), transferLine.getDate("FECHA"), units, packages, perpetual);
  }

  /**
   * Import a list of article serial numbers, as an array holding the header and a list
   * of serial numbers.
   *
   * @param data
   *          is the list of subarrays.
   * @throws SQLException
   *           for any failure during the process.
   */
  private void importSerials(XArray data) throws SQLException
  {
    // The layout is the tag, year, number, date, entry warehouse, exit warehouse, article, and a
    // list of serial entries, each holding [serial, units, boxes].
    int col = 0;
    if (!"ARTSERIES".equals(data.get(col++)))
      throw new AssertionError();
    Integer year = (Integer) data.get(col++);
    Integer warehouseOrg = (Integer) data.get(col++);
    XDate date = XDate.get(data.get(col++));
    Integer warehouseIn = (Integer) data.get(col++);
    Integer warehouseOut = (Integer) data.get(col++);
    String article = (String) data.get(col++);
    XArray serials = (XArray) data.get(col++);
    openTable();
    SQLRow line = getCurrentRow();
    line.set("ANYO", year);
    line.set("NUMERO", warehouseOrg);
    line.set("FECHA", date);
    line.set("ALMENT", warehouseIn);
    line.set("ALMSAL", warehouseOut);
    line.set("ARTICULO", article);
    for (XArray serial : (Iterable<XArray>) serials)
    {
      int field = 0;
      line.set("ARTSERIE", serial.get(field++));
      line.set("UNIDADES", serial.get(field++));
      line.set("CAJAS", serial.get(field++));
      // LINEA is cleared before each insert so every serial gets its own line, presumably numbered
      // by the table.
      line.setNull("LINEA");
      assert serial.size() == field;
      insert();
    }
  }

  @Override
  public void close() throws SQLException
  {
    super.close();
    closeResource(posting);
  }
}
