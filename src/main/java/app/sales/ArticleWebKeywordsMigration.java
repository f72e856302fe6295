/*
 * Adds web-shop keyword text to ARTICULOS, and a description plus keyword text to WCATEGORIAS,
 * with a column comment on each new field. Everything runs through one statement that migrate
 * opens and closes around the helper.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class ArticleWebKeywordsMigration extends MigrationStep {
    @Override
    public void migrate() throws SQLException {
        try (Statement s = createStatement()) {
            addWebKeywordFields(s);
        }
    }

    /**
     * Every new column is a nullable LONG CHAR, so existing rows need no backfill here.
     */
    private void addWebKeywordFields(Statement s) throws SQLException {
        s.executeUpdate("ALTER TABLE ARTICULOS (ADD 54 WKEYWORDS LONG CHAR)");
        s.executeUpdate("COMMENT ON ARTICULOS.WKEYWORDS IS 'Palabras clave para la tienda web'");
        s.executeUpdate("ALTER TABLE WCATEGORIAS ("
                + "ADD 4 DESCRIP LONG CHAR,"
                + "ADD 5 KEYWORDS LONG CHAR)");
        s.executeUpdate("COMMENT ON WCATEGORIAS.DESCRIP IS 'Descripción para la tienda web'");
        s.executeUpdate("COMMENT ON WCATEGORIAS.KEYWORDS IS 'Palabras clave para la tienda web'");
    }
}
