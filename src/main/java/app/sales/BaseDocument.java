package app.sales;

import data.jdbc.SQLRow;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The record handler of a contact's form (clients, operators, sales representatives) on the
 * server: a RecordForm whose rows its subclasses also reach by table name, and whose input values
 * (passwords to be digested) they read by field name.
 */
public class BaseDocument extends RecordForm {

   public SQLRow currentRow(String table) throws SQLException { return currentRow(); }

   public SQLRow previousRow(String table) throws SQLException { return previousRow(); }

   public SQLRow getTableRow(String table) throws SQLException { return currentRow(); }

   /** Whether the form sent a value for the field. */
   public boolean hasInput(String name) throws SQLException {
      SQLRow row = currentRow();
      return row.getType().contains(name) && row.get(name) != null;
   }

   public Object getInput(String name) throws SQLException { return currentRow().get(name); }

   public boolean hasValue(String name) throws SQLException { return hasInput(name); }

   public boolean hasField(String name) throws SQLException { return hasInput(name); }

   public Object getField(String name) throws SQLException { return getInput(name); }

   /**
    * The contacts of a type ("C" clients) with a tax id, as "code name" separated by commas, or
    * null when there is none.
    */
   public static String findByTaxId(Connection conn, String type, String taxId) throws SQLException {
      StringBuilder found = new StringBuilder();
      try (PreparedStatement st = conn.prepareStatement(
            "SELECT CODIGO,NOMBREF FROM CONTACTOS WHERE TIPO=? AND DNICIF=? ORDER BY CODIGO")) {
         st.setObject(1, type);
         st.setObject(2, taxId);
         try (ResultSet rs = st.executeQuery()) {
            while (rs.next()) {
               if (found.length() > 0)
                  found.append(", ");
               found.append(rs.getObject(1)).append(' ').append(rs.getString(2));
            }
         }
      }
      return found.length() == 0 ? null : found.toString();
   }
}
