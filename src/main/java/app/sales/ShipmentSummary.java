/*
 * Summarises delivery notes with packages per date over two passes. The first pass, given an
 * optional agency code and date bounds, creates the temporary table #ENVIOS. For each matching
 * note it adds one to that date's note count and adds the note's BULTOS to the package total,
 * inserting the date's row when none exists yet. The second pass, run with no parameters, reads
 * #ENVIOS back in date order, and nextRow returns one reused output row per date.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.RowSource;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class ShipmentSummary extends RowSource
{
  @Override
  public SQLRowType getRowType(XArray params)
  {
    // A null inner parameter marks the output pass, which has the summary columns; the
    // accumulating pass gets an empty row type.
    return params.get(0) == null ? outputType : EMPTY_ROW_TYPE;
  }

  @Override
  public void run(XArray params) throws SQLException
  {
    assert params.size() == 1;
    params = (XArray) params.get(0);
    // close drops the queries and statements of any earlier pass before this one starts.
    close();
    if (isFirstPass())
      generateShipments(params);
    else
      openSummary(params);
  }

  // Summarise shipments for the given agency between the given dates
  private void generateShipments(XArray params) throws SQLException
  {
    Iterator i = params.iterator();
    Integer agency = (Integer) i.next();
    XDate from = XDate.get(i.next());
    XDate to = XDate.get(i.next());
    assert !i.hasNext();

    createTempTable();
    openDeliveries(agency, from, to);
    for (deliveryQuery.run(); deliveryQuery.hasNext(); deliveryQuery.next())
      accumulateRow();
  }

  private void createTempTable() throws SQLException
  {
    try (Statement statement = createStatement2())
    {
      statement.executeUpdate("CREATE TABLE #ENVIOS ("
          + "FECHA     DATE NOT NULL," + "ALBARANES INTEGER NOT NULL,"
          + "BULTOS    INTEGER NOT NULL," + "PRIMARY KEY (FECHA))");
    }
  }

  private void openDeliveries(Integer agency, XDate from, XDate to)
  {
    // Without an agency, notes with no ATRANSPORTE are excluded instead.
    StringBuilder sql = new StringBuilder();
    sql.append("SELECT ATRANSPORTE,FECHA,BULTOS ");
    sql.append("FROM VENALBARANES WHERE BULTOS>0 ");
    if (agency == null)
      sql.append("AND ATRANSPORTE<>NULL ");
    sql.append("ORDER BY ATRANSPORTE,FECHA,ANYO,SERIE,NUMERO");
    // The agency and date bounds go into an INDEX clause, and substring(1) drops the leading
    // comma. For example, agency 7 with only a start date gives INDEX ATRANSPORTE=7,FECHA>'...'.
    // Both dates are exclusive bounds.
    StringBuilder s = new StringBuilder();
    if (agency != null)
      s.append(",ATRANSPORTE=" + agency);
    if (from != null)
      s.append(",FECHA>'" + from + "'");
    if (to != null)
      s.append(",FECHA<'" + to + "'");
    if (s.length() > 0)
      sql.append(" INDEX " + s.substring(1));
    deliveryQuery = newQuery(sql.toString());
  }

  private void accumulateRow() throws SQLException
  {
    showProgress("Agencia: " + deliveryQuery.get("ATRANSPORTE"));
    XDate date = deliveryQuery.getDate("FECHA");
    Integer bultos = deliveryQuery.getInteger("BULTOS");
    // Updating first and inserting only when no row matched keeps one row per date: notes of 3 and
    // 5 packages on one date leave ALBARANES 2 and BULTOS 8.
    if (!updateSummary(date, bultos))
      insertSummary(date, bultos);
  }

  private boolean updateSummary(XDate date, Integer bultos) throws SQLException
  {
    if (updateStatement == null)
      updateStatement = prepareStatement2("UPDATE #ENVIOS SET "
          + "ALBARANES=ALBARANES+1,BULTOS=BULTOS+? WHERE FECHA=?");
    updateStatement.setObject(1, bultos);
    updateStatement.setObject(2, date);
    return updateStatement.executeUpdate() != 0;
  }

  private void insertSummary(XDate date, Integer bultos)
      throws SQLException
  {
    if (insertStatement == null)
      insertStatement = prepareInsert("#ENVIOS", "ALBARANES", "BULTOS", "FECHA");
    int n = 1;
    insertStatement.setObject(n++, Integer.valueOf(1));
    insertStatement.setObject(n++, bultos);
    insertStatement.setObject(n++, date);
    insertStatement.executeUpdate();
  }

  // Output all shipments in the summary table
  private void openSummary(XArray params)
  {
    assert params == null;
    summaryQuery = newQuery("SELECT FECHA,ALBARANES,BULTOS FROM #ENVIOS "
        + "ORDER BY FECHA");
    summaryQuery.run();
  }

  @Override
  public SQLRow nextRow()
  {
    // hasNext reports whether summaryQuery has a current row, so the row is copied before
    // advancing; outputRow is reused for every call.
    if (!summaryQuery.hasNext())
      return null;
    outputRow.set("FECHA", summaryQuery);
    outputRow.set("ALBARANES", summaryQuery);
    outputRow.set("BULTOS", summaryQuery);
    summaryQuery.next();
    return outputRow;
  }

  @Override
  public void close() throws SQLException
  {
    closeResource(deliveryQuery);
    deliveryQuery = null;
    closeResource(summaryQuery);
    summaryQuery = null;
    closeResource(updateStatement);
    updateStatement = null;
    closeResource(insertStatement);
    insertStatement = null;
  }

  private SQLQuery deliveryQuery, summaryQuery;
  private PreparedStatement updateStatement, insertStatement;
  private final SQLRow outputRow = newRowOf(outputType);

  private static final SQLRowType outputType = new SQLRowType();
  static
  {
    outputType.add("FECHA", Types.DATE);
    outputType.add("ALBARANES", Types.INTEGER);
    outputType.add("BULTOS", Types.INTEGER);
  }
}
