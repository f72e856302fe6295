package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

/**
 * <p>Writes segment report rows.</p>
 */
class SegmentRowWriter extends ReportRows {
	
	/**
	 * 	<p>Whether to include segments in report.</p>
	 */
	private boolean segmented;

	/**
	 * 	<p>Whether to include observations for concepts in report.</p>
	 */
	private boolean withObservations;

	/**
	 *	<p>Query cursor.</p>
	 */
	private final SQLQuery cursor;
	
	/**
	 *	<p>Values in current report row.</p>
	 */
	private final Object[] values;
	
	/**
	 *	<p>Processor.</p>
	 */
	final ProcedureReport report;
	
	/**
	 * 	<p>Creates segment row writer.</p>
	 * 	@param report instance
	 * 	@param output report output
	 * 	@param conn connection
	 * 	@param param parameters (SEGUIM, OBSERV)
	 * 	@throws IOException if any I/O error occurs
	 */
	SegmentRowWriter(ProcedureReport report, ReportOutput output, Connection conn, FieldMap param) throws IOException {
		super(output);
		this.report = report;
		// Any value other than "N", including a missing one, turns segment columns on.
		segmented = !"N".equals(param.getString("SEGUIM"));
		withObservations = param.getFlag("OBSERV");
		// The cursor must exist before writeOutput, which may call back into this writer.
		cursor = report.runQuery(conn, param);
		report.writeOutput(this);
		// Row width is the column count fixed by writeOutput; the header row below is appended
		// after those columns.
		values = new Object[getColumnCount()];
		if (segmented) {
			addCell("Fecha");
			addCell("Operario");
			addCell("Nombre operario");
			addCell("Concepto");
			addCell("Nombre concepto");
			if (withObservations) {
				addCell("Observaciones");
			}
		}
		endRow();
	}
	
	/**
	 * 	<p>Loads values for next report row.</p>
	 */
	private void loadRow() {
		for (int i = 0; i < values.length; i++) {
			// JDBC columns are 1-based, so array slot 0 holds column 1.
			values[i] = cursor.get(i + 1);
		}
		// Advances past the main record, so the following segment read sees the next cursor row.
		cursor.next();
	}
	
	/**
	 * 	<p>Writes values for main record.</p>
	 * 	@throws IOException if any I/O error occurs
	 */
	private void writeValues() throws IOException {
		for (Object value : values) {
			addCell(value);
		}
	}
	
	/**
	 * 	<p>Writes values for segment row, if available.</p>
	 * 	@throws IOException if any I/O error occurs
	 */
	private void writeSegmentRow() throws IOException {
		// Consumes one extra cursor row as the segment, so a main row and its segment share one
		// report row.
		if (segmented && cursor.hasNext()) {
			addCell(cursor.get("FECHA"));
			addCell(cursor.get("OPERARIO"));
			addCell(cursor.get("OPERARIO_NOM"));
			addCell(cursor.get("SEGTIPO"));
			addCell(cursor.get("SEGTIPO_NOM"));
			if (withObservations) {
				addCell(cursor.get("OBSERV"));
			}
			cursor.next();
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean writeNext() throws IOException {
		if (!cursor.hasNext()) {
			return false;
		}
		// When the current row is not a main record, the values of the previous main record are
		// repeated.
		if (report.validateQuery(cursor)) {
			loadRow();
		}
		writeValues();
		writeSegmentRow();
		endRow();
		return true;
	}

}
