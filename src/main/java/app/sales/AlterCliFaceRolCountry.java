/*
 * Makes CLIFACEROL.CODPAIS a NOT NULL two-character column and adds a foreign key from it to
 * PAISES, all in one ALTER statement.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class AlterCliFaceRolCountry extends BaseUpgrade {
    @Override
    public void apply() throws SQLException {
        try (Statement statement = createStatement()) {
            statement.executeUpdate("""
                ALTER TABLE CLIFACEROL (\
                ALTER CODPAIS CHAR(2) NOT NULL,\
                ADD FOREIGN KEY (CODPAIS) REFERENCES PAISES)""");
        }
    }
}
