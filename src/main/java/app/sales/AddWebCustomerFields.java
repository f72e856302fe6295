/*
 * Adds a web password column and an IVA-included flag to CLIENTES, and comments both.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class AddWebCustomerFields extends MigrationStep {

	@Override public void apply() throws SQLException {
		Statement st=createStatement();
		try {
		st.executeUpdate("ALTER TABLE CLIENTES ("
				+"ADD 80 WEBPASS    LONG BINARY,"
				+"ADD 81 WEBIVAINCL BIT NOT NULL)");
		st.executeUpdate("COMMENT ON CLIENTES.WEBPASS IS 'Contraseña para la tienda web'");
		st.executeUpdate("COMMENT ON CLIENTES.WEBIVAINCL IS 'IVA incluido en tienda web'");
		// The flag is NOT NULL, so existing customers are set to FALSE right after it is added.
		st.executeUpdate("UPDATE CLIENTES SET WEBIVAINCL=FALSE");
		} finally {
			st.close();
		}
	}

}
