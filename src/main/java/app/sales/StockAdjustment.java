/*
 * Handles stock adjustment lines in AJUSLIN, keyed by warehouse, date and line, and mirrors each
 * change as a stock movement through a StockMovementWriter. An insert posts the new row forward
 * and a delete posts the stored row reversed. An update does both, so an edit nets to the
 * difference.
 */
package app.sales;

import data.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * Lógica de las líneas de Ajuste de Stock.
 * 
 *
 */
public class StockAdjustment extends RecordForm {
	
	private StockMovementWriter movements;
	
	@Override
	public void defineKeys() throws SQLException {
		setTable("AJUSLIN", "ALMACEN,FECHA,LINEA", true);
	}
	
	@Override
	public void handleAction(XArray arguments) throws SQLException {
		// The writer is created and its tables locked before any action runs.
		initMovements();
		super.handleAction(arguments);
	}
	
	/**
	 * Crea líneas de Ajuste de Stock.
	 */
	@Override
	public void insertRecord() throws SQLException {
		super.insertRecord();
		applyAdjustment(currentRow(), true, true);
	}
	
	@Override
	public void updateRecord() throws SQLException {
		super.updateRecord();
		// Example: changing a line from 10 to 12 units posts -10 and then +12, a net of +2.
		applyAdjustment(previousRow(), false, false);
		applyAdjustment(currentRow(), true, true);
	}
	
	@Override
	public void deleteRecord() throws SQLException {
		super.deleteRecord();
		applyAdjustment(previousRow(), false, false);
	}
	
	public void initMovements() throws SQLException
	{
		if (movements==null) {
			movements = new StockMovementWriter();
			movements.copyFrom(this);
		}
		movements.lockTables();
	}
	
	/**
	 * Ajusta el stock actualizando los movimientos de stock.
	 */
	private void applyAdjustment(SQLRow row, boolean added, boolean forward)
		throws SQLException
	{
		BigDecimal units = row.getBigDecimal("UNIDADES");
		Integer boxes = (Integer)row.get("CAJAS");
		// Reversing a line negates both units and boxes before posting.
		if (!forward) {
			units = units.negate();
			boxes = -boxes;
		}
		
		// Also created here, for callers that never went through initMovements.
		if (movements==null) {
			movements = new StockMovementWriter();
			movements.copyFrom(this);
		}
		
		movements.registerMovement("AJUSTES",
			row.getString("ARTICULO"), row.getString("ARTSERIE"),
			added, (Integer)row.get("ALMACEN"), row.getDate("FECHA"),
			units, boxes, false);
	}

	@Override
	public void close() throws SQLException {
		super.close();
		closeResource(movements);
	}

}
