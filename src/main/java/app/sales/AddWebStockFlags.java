/*
 * Adds web shop settings to PARWEB and a per-article stock flag to ARTICULOS, then sets the new
 * flags of existing rows to TRUE.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class AddWebStockFlags extends MigrationStep {

	@Override public void apply() throws SQLException {
		Statement st=createStatement();
		try {
			addWebParamColumns(st);
			addWebStockColumn(st);
		} finally {
			st.close();
		}
	}
	
	/**
	 * ALMACEN is nullable and refers to ALMACENES, so PARWEB may name no warehouse; the three
	 * flags are NOT NULL.
	 */
	private void addWebParamColumns(Statement st) throws SQLException {
		st.executeUpdate("ALTER TABLE PARWEB ("
				+"ADD 18 SIGNUP  BIT NOT NULL,"
				+"ADD 19 VERPVP  BIT NOT NULL,"
				+"ADD 20 STOCK   BIT NOT NULL,"
				+"ADD 21 ALMACEN INTEGER,"
				+"ADD FOREIGN KEY (ALMACEN) REFERENCES ALMACENES)");
		st.executeUpdate("COMMENT ON PARWEB.SIGNUP IS 'Permitir el alta de clientes'");
		st.executeUpdate("COMMENT ON PARWEB.VERPVP IS 'Ver precios de venta al público (no clientes)'");
		st.executeUpdate("COMMENT ON PARWEB.STOCK IS 'Indicar si no hay stock (por defecto)'");
		st.executeUpdate("COMMENT ON PARWEB.ALMACEN IS 'Almacén donde consultar stock'");
		st.executeUpdate("UPDATE PARWEB SET SIGNUP=TRUE,VERPVP=TRUE,STOCK=TRUE");
	}
	
	private void addWebStockColumn(Statement st) throws SQLException {
		st.executeUpdate("ALTER TABLE ARTICULOS (ADD 55 WSTOCK BIT NOT NULL)");
		st.executeUpdate("COMMENT ON ARTICULOS.WSTOCK IS 'Indicar en la web si no hay stock'");
		// Every existing article starts with TRUE, like the STOCK setting given to PARWEB above.
		st.executeUpdate("UPDATE ARTICULOS SET WSTOCK=TRUE");
	}

}
