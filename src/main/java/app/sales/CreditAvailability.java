/*
 * Computes available credit as RLIMITE minus PDTSERV, PDTFACT and PAGOSPDT, and returns null when
 * the limit is null. For a customer with CFACTURAR set, the limit and balances come from that
 * billing customer, and the customer's own PAGOSPDT is subtracted as well. The single cached
 * statement is rebuilt whenever the account type changes.
 */
package app.sales;

import data.jdbc.ConnectionBase;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

// Servicio para calcular el credito disponible de un cliente o proveedor.

public class CreditAvailability extends ConnectionBase {
  private String accountType;
  private PreparedStatement stmt;
  
  public BigDecimal availableCredit(String accountType, Integer code) throws SQLException {
    if (!valuesEqual(this.accountType, accountType)) {
      close();
      this.accountType = accountType;
    }

    if (stmt == null) {
      if (accountType.equals("C")) {
        stmt = prepareStatement2("SELECT CFACTURAR,RLIMITE,PDTSERV,PDTFACT,PAGOSPDT FROM CLIENTES WHERE CODIGO=?");
      } else if (accountType.equals("P")) {
        stmt = prepareStatement2("SELECT RLIMITE,PDTSERV,PDTFACT,PAGOSPDT FROM PROVEEDORES WHERE CODIGO=?");
      } else {
        throw new SQLException();
      }
    }
    
    stmt.setObject(1, code);
    ResultSet result = stmt.executeQuery();
    result.next();

    Integer codeBilling = null;
    if (accountType.equals("C")) {
      // Only the customer query selects CFACTURAR, so suppliers always take the direct branch
      // below.
      codeBilling = (Integer) result.getObject("CFACTURAR");
    }
    
    if (codeBilling == null) {
      BigDecimal limit = result.getBigDecimal("RLIMITE");
      if (limit == null) {
        return null;
      }  // Si el limite es nulo, el credito disponible es ilimitado.
      
      // For example, limit 1000, PDTSERV 200, PDTFACT 300 and PAGOSPDT 100 gives 1000 - 600 = 400.
      return (limit.subtract(result.getBigDecimal("PDTSERV")
                            .add(result.getBigDecimal("PDTFACT"))
                            .add(result.getBigDecimal("PAGOSPDT"))));
    }
    else {
      // This is read before the shared statement is executed again, because re-executing it
      // replaces this result set.
      BigDecimal payments = result.getBigDecimal("PAGOSPDT");
      
      // The same CLIENTES query is run again with the billing code, so the limit and balances come
      // from the billing customer's row.
      stmt.setObject(1, codeBilling);
      result = stmt.executeQuery();
      result.next();
      
      BigDecimal limit = result.getBigDecimal("RLIMITE");
      if (limit == null) {
        return null;
      }  // Si el limite es nulo, el credito disponible es ilimitado.
      
      // For example, a billing customer with limit 1000 and balances 200, 300 and 100, plus 50
      // pending on this customer, gives 350.
      return (limit.subtract(result.getBigDecimal("PDTSERV")
                            .add(result.getBigDecimal("PDTFACT"))
                            .add(result.getBigDecimal("PAGOSPDT"))
                            .add(payments)));
    }
  }

  @Override
  public void close() throws SQLException {
    closeResource(stmt);
    stmt = null;
  }
}
