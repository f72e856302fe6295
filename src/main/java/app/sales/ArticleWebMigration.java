/*
 * Adds a customer remarks column to ARTICULOS and a hidden flag to WCATEGORIAS, then redeclares
 * the foreign key from WARTICULOS to WCATEGORIAS.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class ArticleWebMigration extends MigrationStep {
   // constructor
   public ArticleWebMigration() {
   }
   
   // migración
   @Override public void migrate() throws SQLException {
      try (Statement c= createStatement()) {
         articles(c);
         categories(c);
      }
   }
   
   private void articles(Statement c) throws SQLException {
      c.executeUpdate(
         "ALTER TABLE ARTICULOS (ADD 55 WOBSCLI LONG CHAR)"
      );
      c.executeUpdate(
         "COMMENT ON ARTICULOS.WOBSCLI IS 'Observaciones para los clientes'"
      );
   }
   
   private void categories(Statement c) throws SQLException {
      // Every existing category is set to not hidden by the UPDATE that follows.
      c.executeUpdate(
         "ALTER TABLE WCATEGORIAS (ADD OCULTA BIT NOT NULL)"
      );
      c.executeUpdate(
         "UPDATE WCATEGORIAS SET OCULTA=FALSE"
      );
      
      // The key being replaced was declared with ON DELETE CASCADE in ArticleCategoryMigration;
      // the new declaration gives no delete action.
      c.executeUpdate("ALTER TABLE WARTICULOS"+
                      " (DROP FOREIGN KEY (CATEGORIA) REFERENCES WCATEGORIAS"+
                      ",ADD  FOREIGN KEY (CATEGORIA) REFERENCES WCATEGORIAS)");
   }
}
