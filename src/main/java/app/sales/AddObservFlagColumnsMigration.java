/*
 * Adds a payment-observation flag to delivery-note forms and redefines the number columns of
 * purchase invoices and purchase delivery notes as CHAR(20); apply runs both steps on one
 * statement.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class AddObservFlagColumnsMigration extends MigrationStep {

  @Override
  public void apply() throws SQLException {
    try (var s = createStatement()) {
      addFpObservFlagToVenAlb(s);
      alterNumeroColumns(s);
    }
  }

  private final void addFpObservFlagToVenAlb(Statement s) throws SQLException {
    s.executeUpdate("ALTER TABLE FORVENALB (ADD 83 XFPOBSERV BIT NOT NULL)");
    // The new flag starts as a copy of XFORMAPAGO in each existing row, so each row's new flag
    // matches its payment-method flag.
    s.executeUpdate("UPDATE FORVENALB SET XFPOBSERV=XFORMAPAGO");
  }

  private final void alterNumeroColumns(Statement s) throws SQLException {
    s.executeUpdate("ALTER TABLE COMFACTURAS (ALTER NUMERO CHAR(20) NOT NULL)");
    s.executeUpdate("ALTER TABLE COMALBARANES (ALTER FACNUMERO CHAR(20))");
  }
}
