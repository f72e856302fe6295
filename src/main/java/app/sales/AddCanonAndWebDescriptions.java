/*
 * Adds a CANON code column to COMPEDLIN and VENPEDLIN and two long text web columns to ARTICULOS,
 * commenting each, all through one statement closed in finally.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class AddCanonAndWebDescriptions extends MigrationStep {

	@Override public void apply() throws SQLException {
		Statement st=createStatement();
		try {
			addCanonColumn(st, "COMPEDLIN", 21);
			addCanonColumn(st, "VENPEDLIN", 19);
			addWebDescriptionColumns(st);
		} finally {
			st.close();
		}
	}
	
	/**
	 * Shared by both line tables, which differ only in the table name and the number placed into
	 * the ADD clause.
	 */
	private void addCanonColumn(Statement st, String table, int gap) throws SQLException {
		st.executeUpdate("ALTER TABLE "+table+" (ADD "+gap+" CANON CHAR)");
		st.executeUpdate("COMMENT ON "+table+".CANON IS '%:porcentaje precio, U:unitario, A:acumulado'");
	}

	private void addWebDescriptionColumns(Statement st) throws SQLException {
		st.executeUpdate("ALTER TABLE ARTICULOS ("
				+"ADD 53 WDESCRIP  LONG CHAR,"
				+"ADD 54 WDETALLES LONG CHAR)");
		st.executeUpdate("COMMENT ON ARTICULOS.WDESCRIP IS 'Descripción web en texto plano'");
		st.executeUpdate("COMMENT ON ARTICULOS.WDETALLES IS 'Detalles web en Markdown/HTML'");
	}

}
