/*
 * Adds a signed amount to the PDTSERV or PDTFACT column of a customer (C) or supplier (P) row and
 * reuses its prepared statements between calls. applyAmount rebuilds a statement only when the
 * account type or column differs from the previous call. For a customer it first reads CFACTURAR;
 * when that is set, the linked account gets the same amount before the customer itself. close
 * releases both statements.
 */
package app.sales;

import data.jdbc.ConnectionBase;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

// Servicio para actualizar los campos PDTSERV y PDTFACT de un cliente o proveedor.
// Funciona con numeros positivos, a sumar, o negativos, a restar.
// Si la cuenta tiene una dependencia administrativa, esta tambien se actualiza.

public class BalanceUpdater  extends ConnectionBase  {
  private String accountType;
  private String column;
  private PreparedStatement updateStmt;
  private PreparedStatement selectStmt;
  
  public void applyAmount(String accountType, Integer code, String column, BigDecimal amount) throws SQLException {
    boolean accountTypeChanged = !valuesEqual(this.accountType, accountType);
    if (accountTypeChanged || !valuesEqual(this.column, column)) {
      // Only a type change drops the CFACTURAR query, because that query depends on the table and
      // not on the column. The update statement depends on both.
      if (accountTypeChanged) {
        closeResource(selectStmt);
        selectStmt = null;
        this.accountType = accountType;
      }
      closeResource(updateStmt);
      updateStmt = null;
      this.column = column;
    }

    if (updateStmt == null) {
      String table;
    
      if (accountType.equals("C")) {
        table = "CLIENTES";
        if (selectStmt == null) {
          selectStmt = prepareStatement2("SELECT EXCLUSIVE CFACTURAR FROM CLIENTES WHERE CODIGO=?");
        }
      } else if (accountType.equals("P")) {
        table = "PROVEEDORES";
      } else {
        throw new SQLException();
      }  
      // The column name is concatenated into the SQL text, so only these two names are accepted
      // and any other value throws.
      if ("PDTSERV".equals(column) || "PDTFACT".equals(column)) {
        updateStmt = prepareStatement2("UPDATE " + table + 
                                       " SET " + column + '=' + column + "+? WHERE CODIGO=?");
      } else {
        throw new SQLException();
      }
    }

    // This is non-null only for customers, because switching to P closed it and set it to null
    // above.
    if (selectStmt != null) {
      selectStmt.setObject(1, code);
      ResultSet result = selectStmt.executeQuery();
      if (result.next()) {
        Object codeBilling = result.getObject(1);
        if (codeBilling != null) {
          updateBalance(codeBilling, amount);
        }
      }
    }

    updateBalance(code, amount);
  }  
  
  private void updateBalance(Object code, BigDecimal amount) throws SQLException {
    updateStmt.setObject(1, amount);
    updateStmt.setObject(2, code);
    
    // Zero rows updated means no row has this code, and that is reported as an exception. A
    // failure on the customer row comes after the billing row was already updated.
    if (updateStmt.executeUpdate() == 0) {
      throw new SQLException();
    }
  }

  @Override
  public void close() throws SQLException {
    closeResource(updateStmt);
    updateStmt = null;
    closeResource(selectStmt);
    selectStmt = null;
  }
}
