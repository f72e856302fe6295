/*
 * Makes sure a MENUS row exists for the price-viewing option, then adds a MENLINEAS row linking
 * that option to every code in MENPERMISOS.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class AddPriceMenuPermission extends MigrationStep {

	@Override public void apply() throws SQLException {
		Statement st=createStatement();
		try {
		String id="OPC_FRM_ARTICULOS_VER_PRECIOS";
		// An update count of zero means no menu row matched, so only then is the row inserted.
		if (0==st.executeUpdate("UPDATE MENUS WHERE CODIGO='"+id+"'"))
			st.executeUpdate("INSERT INTO MENUS (CODIGO) VALUES ('"+id+"')"); 
		PreparedStatement t=prepare("INSERT INTO MENLINEAS (MENPERMISO,MENU) VALUES (?,?)");
		try {
		ResultSet r=st.executeQuery("SELECT CODIGO FROM MENPERMISOS");
		while (r.next()) {
			t.setObject(1, r.getObject("CODIGO"));
			t.setObject(2, id);
			t.executeUpdate();
		}
		} finally {
			t.close();
		}
		} finally {
			st.close();
		}
	}

}
