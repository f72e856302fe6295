/*
 * Reports, for one article or a list of articles, the units in stock minus the units still pending
 * on order lines. run checks the three parameters, turns the article argument into an iterator and
 * prepares two statements built from the warehouse and series filters. Each nextRow call then
 * consumes one article, runs both sums for it and fills the shared row, returning null once the
 * articles run out. The row object is reused, so callers must read it before the next call.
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

import lombok.SneakyThrows;

public class GetStockQuery extends TypedConnection
{
   private PreparedStatement stockStatement;
   private PreparedStatement pendingStatement;
   private Iterator articles;
   private final SQLRow row = newRowOf(ROW_TYPE);

// <editor-fold desc="ROW_TYPE">
   private static final SQLRowType ROW_TYPE = new SQLRowType();
   static
   {
      ROW_TYPE.add("ARTICULO", Types.CHAR);
      ROW_TYPE.add("UNIDADES", Types.DECIMAL);
   }
// </editor-fold>

   @Override
   public void run(XArray params) throws SQLException
   {
      if (params.size() != 3)
         throw new SQLException(
            "XGET_STOCK admite 3 par\u00e1metros: art\u00edculo (tipo 'String' o "
            + "'List' de 'String'), almac\u00e9n (tipo 'Integer', puede ser null) "
            + "y serie de pedidos (tipo 'String', puede ser null).");

      Iterator it = params.iterator();
      Object ARTICULO = it.next();
      Integer ALMACEN = (Integer) it.next();
      String SERIE = (String) it.next();
      assert !it.hasNext();

      // A single string is wrapped in a one-element list so that nextRow handles both forms
      // through the same iterator.
      if (ARTICULO instanceof String) {
         XArray unica = new XArray(1);
         unica.add(ARTICULO);
         articles = unica.iterator();
      }
      else
         articles = ((XArray) ARTICULO).iterator();

      // Statements from a previous run are released first, because the filters are built into the
      // SQL text and both prepare methods assert that their field is null.
      close();
      prepareStockQuery(ALMACEN);
      preparePendingQuery(SERIE);
   }

   @SneakyThrows
   private void prepareStockQuery(Integer ALMACEN)
   {
      assert stockStatement == null;
      StringBuilder sb = new StringBuilder();
      sb.append("SELECT STOCKUNI FROM ARTICALM ");
      // With no warehouse, the index scan on ARTICULO returns the row of every warehouse for the
      // article, and sumStock adds them all up.
      if (ALMACEN == null)
         sb.append("ORDER BY ARTICULO,ALMACEN INDEX ARTICULO=?");
      else
         sb.append("WHERE ARTICULO=? AND ALMACEN=" + ALMACEN);

      stockStatement = prepareStatement2(sb.toString());
   }

   private BigDecimal sumStock(String ARTICULO) throws SQLException
   {
      stockStatement.setObject(1, ARTICULO);
      ResultSet rs = stockStatement.executeQuery();
      // No matching rows yields zero; for example, rows of 5 and 3 give 8.
      BigDecimal stock = Numbers.ZERO;
      while (rs.next())
         stock = stock.add(rs.getBigDecimal(1));

      return stock;
   }

   @SneakyThrows
   private void preparePendingQuery(String SERIE)
   {
      assert pendingStatement == null;
      StringBuilder sb = new StringBuilder();
      // Each open line contributes its ordered units less the served and cancelled units, and only
      // lines with SERVIDO false are read.
      sb.append("SELECT UNIDADES-UNISERVIDO-UNIANULADO FROM VENPEDLIN ");
      if (SERIE != null)
         sb.append("WHERE SERIE='" + SERIE.replace("'", "''") + "'");
      sb.append("ORDER BY SERVIDO,ARTICULO,ANYO,SERIE,NUMERO,LINEA ");
      sb.append("INDEX SERVIDO=FALSE,ARTICULO=?");

      pendingStatement = prepareStatement2(sb.toString());
   }

   private BigDecimal sumPending(String ARTICULO) throws SQLException
   {
      pendingStatement.setObject(1, ARTICULO);
      ResultSet rs = pendingStatement.executeQuery();
      BigDecimal pending = Numbers.ZERO;
      while (rs.next())
         pending = pending.add(rs.getBigDecimal(1));

      return pending;
   }

   @Override
   public SQLRow nextRow() throws SQLException
   {
      if (!articles.hasNext())
         return null;

      String ARTICULO = (String) articles.next();
      BigDecimal stock = sumStock(ARTICULO);
      BigDecimal pending = sumPending(ARTICULO);
      row.set("ARTICULO", ARTICULO);
      // For example, 20 in stock and 7 pending gives 13; the result is negative when pending
      // exceeds stock.
      row.set("UNIDADES", stock.subtract(pending));
      return row;
   }

   @Override
   public void close() throws SQLException
   {
      closeResource(stockStatement);
      stockStatement = null;
      closeResource(pendingStatement);
      pendingStatement = null;
   }

}
