/*
 * Adds shipping and virtual-POS settings to PARWEB and a web purchase mode to CLIENTES, both
 * through one Statement that is closed in finally.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class WebParamsMigration extends MigrationStep {
   // constructor
   public WebParamsMigration() {
   }
   
   @Override public void migrate() throws SQLException {
      Statement c= createStatement();
      try {
         alterWebParams(c);
         alterClients(c);
      } finally {
         c.close();
      }
   }
   
   private void alterWebParams(Statement c) throws SQLException {
      // Only TPVORDER is NOT NULL, so it alone is filled afterwards; the other new columns stay
      // null until set.
      c.executeUpdate(
         "ALTER TABLE PARWEB (ADD 22 PORTESIMP DECIMAL(2),"+
                            "ADD 23 PORTESMIN DECIMAL(2),"+
                            "ADD 24 TRANSBANC LONG CHAR,"+
                            "ADD 25 TPVURL    CHAR(80),"+
                            "ADD 26 TPVFUC    CHAR(9),"+     // identificación del comercio
                            "ADD 27 TPVCLAVE  LONG BINARY,"+ // clave de encriptación
                            "ADD 28 TPVNUM    CHAR(3),"+     // número de terminal del TPV virtual
                            "ADD 29 TPVORDER INTEGER NOT NULL)");
      c.executeUpdate(
         "COMMENT ON PARWEB.PORTESIMP IS 'Importe de los portes'"
      );
      c.executeUpdate(
         "COMMENT ON PARWEB.PORTESMIN IS 'Importe mínimo compra para portes gratuitos'"
      );
      c.executeUpdate(
         "COMMENT ON PARWEB.TRANSBANC IS 'Instrucciones para la transferencia bancaria'"
      );
      c.executeUpdate(
         "COMMENT ON PARWEB.TPVURL IS 'TPV virtual: URL para la notificación on-line'"
      );
      c.executeUpdate(
         "COMMENT ON PARWEB.TPVFUC IS 'TPV virtual: identificación del comercio'"
      );
      c.executeUpdate(
         "COMMENT ON PARWEB.TPVCLAVE IS 'TPV virtual: clave de encriptación'"
      );
      c.executeUpdate(
         "COMMENT ON PARWEB.TPVNUM IS 'TPV virtual: número de terminal'"
      );
      c.executeUpdate(
         "COMMENT ON PARWEB.TPVORDER IS 'TPV virtual: nº pedido secuencial para evitar duplicados'"
      );
      // Starts the sequential POS order counter at zero.
      c.executeUpdate(
         "UPDATE PARWEB SET TPVORDER=0"
      );
   }

   private void alterClients(Statement c) throws SQLException {
      // WEBCOMPRA is NOT NULL, so the UPDATE below must fill every existing client.
      c.executeUpdate(
         "ALTER TABLE CLIENTES (ADD 82 WEBCOMPRA CHAR NOT NULL)"
      );
      c.executeUpdate(
         "COMMENT ON CLIENTES.WEBCOMPRA IS 'C:cobro inmediato, P:sólo realizar pedido'"
      );
      // Every existing client gets 'P', which the column comment defines as placing an order only.
      c.executeUpdate(
         "UPDATE CLIENTES SET WEBCOMPRA='P'" 
      );
   }
}
