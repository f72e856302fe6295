/*
 * Creates the MEMORIAS table, keyed by an integer CODIGO, with one required DATOS column of type
 * STRUCT; no rows are inserted.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class CreateMemoriasTable extends BaseUpgrade {
    @Override
    public void apply() throws SQLException {
        try (Statement statement = createStatement()) {
            statement.executeUpdate(
                "CREATE TABLE MEMORIAS (" +
                    "CODIGO INTEGER NOT NULL," +
                    "DATOS  STRUCT  NOT NULL," +
                    "PRIMARY KEY (CODIGO)" +
                ")"
            );
        }
    }
}
