/*
 * Maintains FABRICSAL consumption lines of a production order and keeps stock movements in step
 * with each write. Every save, update or delete first reads the order header through queryHeader,
 * which also checks that the line date is not before the order start. After the base write it
 * posts a FABSAL movement through a lazily created StockMovementWriter. An update reverses the old
 * row and then posts the new one. ProductionEntry also calls queryHeader and recordMovement on an
 * instance it owns, so the header statement and the writer are shared between the two forms.
 */
package app.sales;

import data.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;
import lib.util.XDate;

public class ProductionConsumption extends RecordForm {
	private PreparedStatement queryStatement;
	private StockMovementWriter movementForm;

	@Override
	public void openQuery() throws SQLException {
		openTable("FABRICSAL", "ANYO,SERIE,NUMERO,LINEA", true);
	}

	@Override
	public void loadArray(XArray array) throws SQLException {
		initMovements();
		super.loadArray(array);
	}

	@Override
	public void save() throws SQLException {
		// Validation runs before super.save(), so a date earlier than the order start aborts
		// before anything is written.
		queryHeader(getEditRow(), true);
		super.save();
		postMovement(getEditRow(), true);
	}

	@Override
	public void update() throws SQLException {
		SQLRow row = getEditRow();
		SQLRow oldRow = getOldRow();
		queryHeader(row, true);
		super.update();
		// The old quantities are posted with the sign flipped and the new ones posted as they are.
		// For example, changing 5 units to 8 posts -5 and then +8, for a net change of +3.
		postMovement(oldRow, false);
		postMovement(row, true);
	}

	@Override
	public void delete() throws SQLException {
		SQLRow row = getOldRow();
		// Dates are not checked on delete, so lines can be removed even when their date falls
		// before the order start.
		queryHeader(row, false);
		super.delete();
		postMovement(row, false);
	}

	/**
	 * The result is left open on its first row and returned, so the caller reads SITUACION, ALMSAL
	 * and S.AUTOMATICA directly from it. Because the statement is shared, the next call to this
	 * method re-executes it and replaces the result.
	 */
	public ResultSet queryHeader(SQLRow headerRow, boolean checkDates) throws SQLException {
		if (queryStatement == null)
			queryStatement = prepareStatement2("SELECT EXCLUSIVE SITUACION,ALMSAL,FECHA,S.AUTOMATICA FROM FABRICACION,FABSERIES S WHERE ANYO=? AND SERIE=? AND NUMERO=? AND SERIE=S.CODIGO");
		int index = 1;
		queryStatement.setObject(index++, headerRow.getInteger("ANYO"));
		queryStatement.setObject(index++, headerRow.getString("SERIE"));
		queryStatement.setObject(index++, headerRow.getInteger("NUMERO"));
		ResultSet result = queryStatement.executeQuery();
		result.next();
		if (checkDates) {
			XDate startDate = (XDate) result.getObject("FECHA");
			XDate recordDate = headerRow.getDate("FECHA");
			// For example, a header FECHA of 10/03 and a line FECHA of 09/03 fail this check,
			// while 10/03 itself passes.
			if (recordDate.compareTo(startDate) < 0)
				throw new SQLException("La fecha indicada " + recordDate.getDMY()
						+ " debe ser mayor o igual a la fecha de inicio de la fabricación: " + startDate.getDMY());
		}
		return result;
	}

	/**
	 * Creates the writer once, copying this form's setup into it, and locks its tables each time
	 * it is called. loadArray calls it before loading, and ProductionEntry calls it through
	 * ensureConsumeForm.
	 */
	public void initMovements() throws SQLException {
		if (movementForm == null) {
			movementForm = new StockMovementWriter();
			movementForm.copyFrom(this);
		}
		movementForm.lockTables();
	}

	/**
	 * When reversing, units and boxes are negated and null boxes stay null. For example, 5 units
	 * and 2 boxes become -5 and -2.
	 */
	private void postMovement(SQLRow headerRow, boolean positiveSign) throws SQLException {
		BigDecimal units = headerRow.getBigDecimal("UNIDADES");
		Integer boxes = headerRow.getInteger("CAJAS");
		if (!positiveSign) {
			units = units.negate();
			boxes = boxes == null ? null : Integer.valueOf(-boxes.intValue());
		}
		recordMovement("FABSAL", headerRow.getString("ARTICULO"), headerRow.getString("ARTSERIE"), true, headerRow
				.getInteger("ALMACEN"), headerRow.getDate("FECHA"), units, boxes, positiveSign);
	}

	/**
	 * This is the shared entry point for posting movements. It lazily builds the same writer as
	 * initMovements but does not lock its tables.
	 */
	public void recordMovement(String concept, String articuloId, String serie, boolean skipNegative, Integer almacen,
			XDate fecha, BigDecimal unidades, Integer cajas, boolean positiveSign) throws SQLException {
		if (movementForm == null) {
			movementForm = new StockMovementWriter();
			movementForm.copyFrom(this);
		}
		movementForm.registerMovement(concept, articuloId, serie, skipNegative, almacen, fecha, unidades, cajas,
				positiveSign);
	}

	@Override
	public void close() throws SQLException {
		super.close();
		closeResource(queryStatement);
		queryStatement = null;
		// The writer is closed but not cleared, unlike queryStatement.
		closeResource(movementForm);
	}
}
