/*
 * Writes the work-by-operator listing as flat rows: a header row of sixteen headings, then one row
 * per grouped job from fillRow.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;

import java.io.IOException;
import java.sql.Connection;

class WorkByOperatorRows extends ReportRows {

	private SQLQuery query;
	private SQLRow row;

	final WorkByOperatorReport owner;
	
	WorkByOperatorRows(WorkByOperatorReport r, ReportOutput o, Connection c, FieldMap param) throws IOException {
		super(o);
		this.owner = r;
		row = new SQLRow(WorkByOperatorReport.columns);
		query = owner.buildQuery(c, param);
		addCell("Operario");
		addCell("Nombre operario");
		addCell("Fecha");
		addCell("Horas");
		addCell("Festivo");
		addCell("Trabajo");
		addCell("Cliente");
		addCell("Nombre cliente");
		addCell("Responsable");
		addCell("Nombre responsable");
		addCell("Motivo");
		addCell("Nombre motivo");
		addCell("Tarea");
		addCell("Nombre tarea");
		addCell("Proyecto");
		addCell("Nombre Proyecto");
		endRow();
	}
	
	@Override
	public boolean nextRow() throws IOException {
		if (!query.hasNext()) return false;
		// fillRow both fills row and advances past the whole group, so no next() is needed here;
		// cells are copied by column index 1 to 16.
		owner.fillRow(query, row);
		for (int i = 1; i <= WorkByOperatorReport.columns.getColumnCount(); i++) 
			addCell(row.get(i));
		endRow();
		return true;
	}

}
