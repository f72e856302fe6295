/*
 * Writes the summary query as plain rows. The constructor runs the query and writes a title row.
 * Each writeNextRow call writes one record's columns and advances, returning false once records
 * run out. The date column appears in both title and data rows only when daily detail is
 * requested.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

class WorkHoursTableOutput extends ReportRows {
	private SQLQuery query;
	private boolean showDate;
	final OperarioHoursReport report;

	WorkHoursTableOutput(OperarioHoursReport report, ReportOutput output,
			Connection conn, FieldMap params) throws IOException {
		super(output);
		this.report = report;
		showDate = params.getBoolean("DETALLAR");
		query = report.runQuery(conn, params);
		writeCell("Operario");
		writeCell("Nombre operario");
		if(showDate) {
			writeCell("Fecha");
		}
		writeCell("Normal");
		writeCell("Festivo");
		writeCell("Total");
		writeCell("Mínimo");
		writeCell("Extra");
		writeCell("Falta");
		finishRow();
	}

	@Override
	public boolean writeNextRow() throws IOException {
		if(!query.hasNext()) {
			return false;
		}
		writeCell(query.get("OPERARIO"));
		writeCell(query.get("NOMBRE"));
		if(showDate) {
			writeCell(query.get("FECHA"));
		}
		writeCell(query.get("NORMAL"));
		writeCell(query.get("FESTIVO"));
		writeCell(query.get("HORAS"));
		writeCell(query.get("MINIMO"));
		writeCell(query.get("EXTRA"));
		writeCell(query.get("FALTA"));
		finishRow();
		query.next();
		return true;
	}
}
