/*
 * Migration step that adds a non-null bit column AGRUPAR to BANTARJETAS, gives it a column comment
 * and sets it to false on all existing rows.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class AddCardGroupingColumn extends MigrationStep {
	
	@Override
	public void run() throws SQLException {
		try (Statement stm = createStatement()) {
			stm.executeUpdate("ALTER TABLE BANTARJETAS (" +
				"ADD 3 AGRUPAR BIT NOT NULL)");        				
			stm.executeUpdate("COMMENT ON BANTARJETAS.AGRUPAR IS 'Agrupar apuntes en el cierre de caja'");
			stm.executeUpdate("UPDATE BANTARJETAS SET AGRUPAR=FALSE");
		}
	}
}
