/*
 * Gives REPRESENTANTES a web password and an order series, then creates two link tables that tie
 * TIPOSCLI entries to ARTICULOS and to WCATEGORIAS. The steps share one statement, and VENPEDSER,
 * ARTICULOS, WCATEGORIAS and TIPOSCLI must already exist for the foreign keys to be created.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class WebCatalogClassMigration extends MigrationStep {
    @Override
    public void migrate() throws SQLException {
        try (Statement s = createStatement()) {
            addWebPasswordFields(s);
            createArticleClassTable(s);
            createCategoryClassTable(s);
        }
    }

    private void addWebPasswordFields(Statement s) throws SQLException {
        // Both new columns are nullable, so no fill is needed. A non-null PEDSERIE must match a
        // VENPEDSER row.
        s.executeUpdate("ALTER TABLE REPRESENTANTES ("
                + "ADD 12 WEBPASS LONG BINARY,"
                + "ADD 13 PEDSERIE CHAR(2),"
                + "ADD FOREIGN KEY (PEDSERIE) REFERENCES VENPEDSER)");
        s.executeUpdate("COMMENT ON REPRESENTANTES.WEBPASS IS 'Contraseña para la tienda web'");
        s.executeUpdate("COMMENT ON REPRESENTANTES.PEDSERIE IS 'Serie de pedidos para la tienda web'");
    }

    private void createArticleClassTable(Statement s) throws SQLException {
        // Each article and type pair appears once. The reversed UNIQUE on TIPO, ARTICULO adds no
        // restriction beyond the key, and deleting either side removes the link.
        s.executeUpdate("CREATE TABLE WARTCLITIPOS ("
                + "ARTICULO CHAR(15) NOT NULL,"
                + "TIPO     CHAR(10) NOT NULL,"
                + "PRIMARY KEY (ARTICULO,TIPO),"
                + "FOREIGN KEY (ARTICULO) REFERENCES ARTICULOS ON DELETE CASCADE,"
                + "FOREIGN KEY (TIPO) REFERENCES TIPOSCLI ON DELETE CASCADE,"
                + "UNIQUE (TIPO,ARTICULO))");
        s.executeUpdate("COMMENT ON WARTCLITIPOS IS 'Clasificación de clientes en artículos'");
    }

    private void createCategoryClassTable(Statement s) throws SQLException {
        // Same layout and rules as WARTCLITIPOS, keyed by CATEGORIA from WCATEGORIAS instead of
        // ARTICULO.
        s.executeUpdate("CREATE TABLE WCATCLITIPOS ("
                + "CATEGORIA CHAR(15) NOT NULL,"
                + "TIPO      CHAR(10) NOT NULL,"
                + "PRIMARY KEY (CATEGORIA,TIPO),"
                + "FOREIGN KEY (CATEGORIA) REFERENCES WCATEGORIAS ON DELETE CASCADE,"
                + "FOREIGN KEY (TIPO) REFERENCES TIPOSCLI ON DELETE CASCADE,"
                + "UNIQUE (TIPO,CATEGORIA))");
        s.executeUpdate("COMMENT ON WCATCLITIPOS IS 'Clasificación de clientes en categorías'");
    }
}
