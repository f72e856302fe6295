/*
 * Inserts an account code with its name only when a lookup by code finds no row, so a code already
 * in the chart keeps its stored name.
 */
package app.sales;

import data.jdbc.ConnectionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Adds an account to the chart of accounts (CUENTAS) when it is not there yet.
 */
public class AccountRegistry extends ConnectionBase {

  private PreparedStatement find;
  private PreparedStatement insert;

  public void register(String account, String name) throws SQLException {
    // Both statements are prepared on first use and reused by later calls until close.
    if (find == null)
      find = prepareStatement2("SELECT CODIGO FROM CUENTAS WHERE CODIGO=?");
    find.setObject(1, account);
    try (ResultSet rs = find.executeQuery()) {
      if (rs.next())
        return;
    }
    if (insert == null)
      insert = prepareStatement2("INSERT INTO CUENTAS (CODIGO,NOMBRE) VALUES (?,?)");
    insert.setObject(1, account);
    insert.setObject(2, name);
    insert.executeUpdate();
  }

  @Override
  public void close() throws SQLException {
    closeResource(find);
    closeResource(insert);
    // Clearing them lets register prepare them again after close.
    find = insert = null;
  }
}
