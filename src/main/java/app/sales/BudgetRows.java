/*
 * Turns the budget query into tabular report rows: the constructor runs the query and writes the
 * header row, and each nextRow call emits one record until the query is exhausted.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

class BudgetRows extends ReportRows {

	private SQLQuery query;

	final BudgetReport owner;
	
	BudgetRows(BudgetReport n, ReportOutput o, Connection c, FieldMap params)
			throws IOException {
		super(o);
		owner = n;
		query = owner.buildQuery(c, params);
		addCell("Año");
		addCell("Serie");
		addCell("Número");
		addCell("Cliente");
		addCell("Nombre cliente");
		addCell("Teléfono");
		addCell("Fecha");
		addCell("Situación");
		addCell("Fecha fin");
		addCell("Mano de obra");
		addCell("Importe");
		endRow();
	}

	@Override
	public boolean nextRow() throws IOException {
		// The current record is read before next() advances, so a false return ends the listing
		// without emitting a row.
		if (!query.hasNext()) return false;
		addCell(query.get("ANYO"));
		addCell(query.get("SERIE"));
		addCell(query.get("NUMERO"));
		addCell(query.get("CLIENTE"));
		addCell(query.get("NOMBRE"));
		addCell(query.get("TELEFONO"));
		addCell(query.get("FECHA"));
		addCell(query.get("SITUACION"));
		addCell(query.get("FECHAFIN"));
		addCell(query.get("TOTALMOB"));
		addCell(query.get("IMPORTE"));
		endRow();
		query.next();
		return true;
	}

}
