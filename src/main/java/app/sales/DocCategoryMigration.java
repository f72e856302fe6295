/*
 * Creates DOCWCATEGORIAS, which links FILES entries to web categories with a name, date and
 * remarks.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class DocCategoryMigration extends MigrationStep {
   // constructor
   public DocCategoryMigration() {
   }
   
   // migración
   @Override public void migrate() throws SQLException {
      Statement c= createStatement();
      try {
      // FILE is the primary key, so each UNIQUE key ending in FILE is unique anyway. Within a
      // category, these keys give orderings by date, by file and by name.
      c.executeUpdate(
         "CREATE TABLE DOCWCATEGORIAS (FILE   INTEGER NOT NULL,"+
                                      "CODIGO CHAR(15) NOT NULL,"+
                                      "NOMBRE CHAR(40) NOT NULL,"+
                                      "FECHA  DATE NOT NULL,"+
                                      "OBSERV LONG CHAR,"+
                                      "PRIMARY KEY (FILE),"+
                                      "FOREIGN KEY (CODIGO) REFERENCES WCATEGORIAS,"+
                                      "FOREIGN KEY (FILE) REFERENCES FILES,"+
                                      "UNIQUE (CODIGO,FECHA,FILE),"+
                                      "UNIQUE (CODIGO,FILE),"+
                                      "UNIQUE (CODIGO,NOMBRE,FILE))"
      );
      } finally {
      c.close();
      }
   }
}
