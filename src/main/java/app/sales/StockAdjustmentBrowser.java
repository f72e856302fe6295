/*
 * Deletes a stock adjustment header only after deleting each of its AJUSLIN lines through
 * StockAdjustment, so each line's stock movement is reversed first.
 */
package app.sales;

import data.jdbc.SQLRow;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Lógica para el componente Ajuste de Stock.
 *
 */
public class StockAdjustmentBrowser extends RecordForm {
	
	private PreparedStatement lineQuery;
	private StockAdjustment adjustments;
	
	/**
	 * Elimina las líneas del ajuste antes de eliminar el ajuste.
	 */
	@Override
	public void deleteRecord() throws SQLException {
		if (adjustments==null) {
			adjustments = new StockAdjustment();
			adjustments.attach(this);
		}
		// Sets the helper's keys and prepares its movement writer before the loop.
		adjustments.defineKeys();
		adjustments.initMovements();
		
		SQLRow line = adjustments.previousRow();
		ResultSet head = queryLines(previousRow());
		while (head.next()) {
			line.set(head);
			adjustments.deleteRecord();
		}
		
		super.deleteRecord();
	}
	
	private ResultSet queryLines(SQLRow head)
		throws SQLException
	{
		if (lineQuery==null) {
			// Selects the lines with the header's ALMACEN and FECHA, highest LINEA first.
			String sql = "SELECT EXCLUSIVE * FROM AJUSLIN ORDER BY ALMACEN DESC,FECHA DESC,LINEA DESC INDEX ALMACEN=?,FECHA=?";
			lineQuery = prepareStatement2(sql);
		}
		
		lineQuery.setObject(1, head.get("ALMACEN"));
		lineQuery.setObject(2, head.get("FECHA"));
		return lineQuery.executeQuery();
	}

	@Override
	public void close() throws SQLException {
		super.close();
		closeResource(lineQuery); lineQuery = null;
		closeResource(adjustments);
	}

}
