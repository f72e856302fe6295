/*
 * Looks up the customer code for a tax identifier and exposes it as a one-column, one-row result.
 * run executes a cached prepared statement and stores the code in a reusable row. nextRow then
 * hands that row out once and returns null afterwards, so run must come before nextRow.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;

public class GetCustomerQuery extends TypedConnection
{
   private PreparedStatement statement;
   private boolean hasRow;
   private final SQLRow row = newRowOf(GetCustomerQuery.ROW_TYPE);

// <editor-fold desc="ROW_TYPE">
   private static final SQLRowType ROW_TYPE = new SQLRowType();
   static
   {
      ROW_TYPE.add("CODIGO", Types.INTEGER);
   }
// </editor-fold>

   @Override
   public void run(XArray params) throws SQLException
   {
      if (params.size() != 1)
         throw new SQLException("XGET_CLIENTE s\u00f3lo admite un par\u00e1metro de tipo 'String' con el NIF del cliente a buscar.");

      String DNI = (String) params.get(0);

      if (statement == null) {
         statement = prepareStatement2(
            "SELECT CODIGO FROM CONTACTOS ORDER BY TIPO,DNICIF,CODIGO INDEX TIPO='C',DNICIF=?");
         // Fetching two rows is enough to tell a unique match from a duplicate.
         statement.setFetchSize(2);
      }
      statement.setObject(1, DNI);
      ResultSet rs = statement.executeQuery();
      // No match leaves CODIGO null, and the row is still produced holding null rather than
      // failing.
      Integer CODIGO = rs.next() ? (Integer) rs.getObject("CODIGO") : null;
      if (CODIGO != null && rs.next())
         throw new SQLException("Hay m\u00e1s de un cliente con el mismo NIF.");

      row.set("CODIGO", CODIGO);
      hasRow = true;
   }

   @Override
   public SQLRow nextRow()
   {
      boolean hasRow = this.hasRow;
      this.hasRow = false;
      return hasRow ? row : null;
   }

   @Override
   public void close() throws SQLException
   {
      closeResource(statement);
      statement = null;
   }

}
