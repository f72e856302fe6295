package app.sales;

import data.jdbc.SQLRow;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Transfer headers (TRASPASOS). Header changes are carried down to every line so that stock
 * follows them.
 */
public class TransferHeader extends Table
{
  private PreparedStatement lineQuery;
  private TransferLines2 lineHandler;

  @Override
  public void openTable() throws SQLException
  {
    setKeyedTable("TRASPASOS", "ANYO,NUMERO", true);
  }

  @Override
  public void update() throws SQLException
  {
    SQLRow c = getCurrentRow();
    SQLRow o = getOtherRow();
    // Equality is checked on the old values, so a null FECHA, ALMENT or ALMSAL in the old row
    // throws NullPointerException.
    boolean changeWarehouse = !o.get("FECHA").equals(c.get("FECHA")) || !o.get("ALMENT").equals(c.get("ALMENT"))
        || !o.get("ALMSAL").equals(c.get("ALMSAL"));
    super.update();
    if (changeWarehouse)
    {
      ensureLineHandler();
      // Current and previous versions of each line to post.
      SQLRow cl = lineHandler.getCurrentRow();
      SQLRow ol = lineHandler.getOtherRow();
      ResultSet line = queryTransferLines(c);
      while (line.next())
      {
        // Each line's stored values become the old version. The new version is that copy with the
        // header's date and warehouses, so the line handler reverses the old movements and posts
        // the new ones.
        ol.set(line);
        cl.set(ol);
        cl.set("FECHA", c);
        cl.set("ALMENT", c);
        cl.set("ALMSAL", c);
        lineHandler.update();
      }
    }
  }

  @Override
  public void delete() throws SQLException
  {
    ensureLineHandler();
    // Delete all lines.
    SQLRow ol = lineHandler.getOtherRow();
    // Lines are deleted one by one through the handler so each one's stock is reversed before the
    // header goes.
    ResultSet line = queryTransferLines(getOtherRow());
    while (line.next())
    {
      ol.set(line);
      lineHandler.delete();
    }
    // Delete the header.
    super.delete();
  }

  /**
   * Ensure that the line handler exists, is connected, and is ready to post the lines.
   *
   * @throws SQLException
   *           for any failure during the process.
   */
  private void ensureLineHandler() throws SQLException
  {
    if (lineHandler == null)
      (lineHandler = new TransferLines2()).copyFrom(this);
    // Opening the table and locking the tables happen on every call, not just when the handler is
    // first created.
    lineHandler.openTable();
    lineHandler.ensurePosting();
  }

  /**
   * Read all transfer lines from the store based on the header specified.
   *
   * @param header
   *          point to the header row.
   * @return a result set to iterate all transfer lines.
   * @throws SQLException
   *           for any failure during the process.
   */
  private ResultSet queryTransferLines(SQLRow header) throws SQLException
  {
    if (lineQuery == null)
    {
      // Lines are read in descending order under the exclusive lock that this driver's EXCLUSIVE
      // keyword requests.
      lineQuery = prepareStatement2("SELECT EXCLUSIVE * FROM TRASPLIN" + " ORDER BY ANYO DESC,NUMERO DESC,LINEA DESC"
          + " INDEX ANYO=?,NUMERO=?");
    }
    lineQuery.setObject(1, header.get("ANYO"));
    lineQuery.setObject(2, header.get("NUMERO"));
    return lineQuery.executeQuery();
  }

  @Override
  public void close() throws SQLException
  {
    super.close();
    closeResource(lineQuery);
    lineQuery = null;
    closeResource(lineHandler);
  }
}
