/*
 * Writes operator time records as plain cells: operator, name, date, start and end times, hours
 * worked, and optionally the two observation fields. The owner report supplies both the query and
 * the hours calculation.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

import lib.util.XTime;

class OperatorTimeRows extends ReportRows {

	private SQLQuery query;
	private boolean withObservations;
	final OperatorTimeReportFactory factory;
	
	
	OperatorTimeRows(OperatorTimeReportFactory factory, ReportOutput output,                    
			Connection conn, FieldMap params) throws IOException {

		super(output);
		this.factory = factory;
		// OBSERV adds two columns. The header row and every data row test the same flag, so their
		// cell counts always match.
		this.withObservations = params.getBoolean("OBSERV");

		// The query comes from owner.queryRecords, and no run() call is made here, unlike the
		// commission readers.
		this.query = factory.owner.queryRecords(conn, params);
		
		// Cabeceras
		addCell("Operario");
		addCell("Nombre operario");
		addCell("Fecha");
		addCell("Entrada");
		addCell("Salida");
		addCell("Horas");

		if (withObservations) {
			addCell("Observ. entrada");
			addCell("Observ. salida");
		}
		
		endRow();
	}


	@Override
	public boolean writeRow() throws IOException {

		if (! query.hasNext())
			return false;
		
		// Both times are read once so the same values feed the time cells and hoursBetween.
		XTime begin = query.getTime("HORAINI");
		XTime end = query.getTime("HORAFIN");
		
		addCell(query.get("OPERARIO"));
		addCell(query.get("C.NOMBREF"));
		addCell(query.get("FECHA"));

		addCell(begin);
		
		addCell(end);

		addCell(factory.owner.hoursBetween(begin, end));

		if (withObservations) {
			addCell(query.get("OBSINI"));
			addCell(query.get("OBSFIN"));
		}
		
		endRow();
		// Advancing after endRow keeps the next writeRow on the following record.
		query.next();
		return true;
	}
}
