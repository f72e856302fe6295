/*
 * Makes CONTACTOS.CODPAIS a NOT NULL two-character column. It then adds three NOT NULL columns to
 * FORIVAREP and fills them for existing rows.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class AlterContactCountryAndForiva extends BaseUpgrade {
    @Override
    public void apply() throws SQLException {
        try (Statement statement = createStatement()) {
            alterContactos(statement);
            alterForivarep(statement);
        }
    }

    private void alterContactos(Statement statement) throws SQLException {
        statement.executeUpdate("ALTER TABLE CONTACTOS (ALTER CODPAIS CHAR(2) NOT NULL)");
    }

    private void alterForivarep(Statement statement) throws SQLException {
        statement.executeUpdate("""
            ALTER TABLE FORIVAREP (\
            ADD 28 XIVAPOR     BIT NOT NULL,\
            ADD 29 XREFERENCIA BIT NOT NULL,\
            ADD 8  REFERENCIA  CHAR(30) NOT NULL)""");
        // Existing rows get both new flags off and REFERENCIA set to a literal label, so the NOT
        // NULL columns just added have values.
        statement.executeUpdate("UPDATE FORIVAREP SET XIVAPOR=FALSE,XREFERENCIA=FALSE,REFERENCIA='Referencia'");
    }
}
