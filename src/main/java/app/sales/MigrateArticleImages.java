/*
 * Adds a ticket copy count to CAJASPV and changes CANONES.FACTOR to DECIMAL(3) NOT NULL. It then
 * recompresses the stored article and logo images with ImageCompressor, one row at a time.
 */
package app.sales;

import java.io.ByteArrayInputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import lib.util.ImageCompressor;

public class MigrateArticleImages extends MigrationStep {

	@Override public void apply() throws SQLException {
		Statement st=createStatement();
		try {
			addCopiesColumn(st);
			addFactorColumn(st);
			migrateImages(st, "artículo", "ARTFOTOS", "ARTICULO", "FOTO");
			migrateImages(st, "logotipo", "LOGOTIPOS", "CODIGO", "IMAGEN");
		} finally {
			st.close();
		}
	}

	private void addCopiesColumn(Statement st) throws SQLException {
		st.executeUpdate("ALTER TABLE CAJASPV (ADD 17 NUMCOPIAS INTEGER NOT NULL)");
		st.executeUpdate("COMMENT ON CAJASPV.NUMCOPIAS IS 'Nº de copias al imprimir tickets'");
		// NUMCOPIAS is NOT NULL, so existing tills are set to 0.
		st.executeUpdate("UPDATE CAJASPV SET NUMCOPIAS=0");
	}
	
	private void addFactorColumn(Statement st) throws SQLException {
		st.executeUpdate("ALTER TABLE CANONES (ALTER FACTOR DECIMAL(3) NOT NULL)");
	}
	
	private void migrateImages(Statement st, String object, String table, String id, String picture) throws SQLException {
		ResultSet r=st.executeQuery("SELECT "+id+","+picture+" FROM "+table+" "
				+"WHERE "+picture+"<>NULL ORDER BY "+id);
		PreparedStatement t=prepare("UPDATE "+table+" SET "+picture+"=? WHERE "+id+"=?");
		// Each image is read, recompressed and written back under its own id. A row that fails,
		// including one whose update touches no row, is only reported, and the loop goes on.
		while (r.next()) {
			String code=r.getString(id);
			System.out.println("Ajustando imagen de "+object+": "+code);
			try {
				t.setObject(1, ImageCompressor.compressStream(new ByteArrayInputStream(r.getBytes(picture))));
				t.setObject(2, code);
				// Zero updated rows is turned into an exception so it takes the same reporting
				// path as an unreadable image.
				if (0==t.executeUpdate()) throw new SQLException();
			} catch (AssertionError | Exception e) {
				System.out.println("No se puede leer la imagen del "+object+" "+code+'.');
			}
		}
	}

}
