/*
 * Returns the latest fiscal year recorded for a company as a one-row result. run queries a cached
 * statement ordered by year descending and keeps the first row. nextRow yields that row once, then
 * null until run is called again.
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

public class GetYearQuery extends TypedConnection
{
   private PreparedStatement statement;
   private boolean hasRow;
   private final SQLRow row = newRowOf(ROW_TYPE);

// <editor-fold desc="ROW_TYPE">
   private static final SQLRowType ROW_TYPE = new SQLRowType();
   static
   {
      ROW_TYPE.add("ANYO", Types.INTEGER);
   }
// </editor-fold>

   @Override
   public void run(XArray params) throws SQLException
   {
      if (params.size() != 1)
         throw new SQLException("XGET_ANYO s\u00f3lo admite un par\u00e1metro: el n\u00ba de empresa.");

      Integer empresa = (Integer) params.get(0);

      if (statement == null) {
         statement = prepareStatement2(
            "SELECT ANYO FROM BDDATOS ORDER BY EMPRESA,ANYO DESC INDEX EMPRESA=?");
         // Only the first row is needed because the descending order puts the highest ANYO first.
         statement.setFetchSize(1);
      }
      statement.setObject(1, empresa);
      ResultSet rs = statement.executeQuery();
      // A company with no rows is an error rather than an empty result.
      if (!rs.next())
         throw new SQLException("La empresa " + empresa + " no tiene ejercicios.");

      row.set("ANYO", rs);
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
