/*
 * Flattens the letter query into one output row per client. The query returns a client row
 * followed by its due items, which are marked by a null CLIENTE. nextRow writes the client's
 * fields, then up to twenty items of six values each, and stops at the next client.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

class CollectionLetterRows extends ReportRows {
	final CollectionLetterModule owner;
	private SQLQuery query;
	
	CollectionLetterRows(CollectionLetterModule owner, ReportOutput out, Connection con, FieldMap parm) throws IOException {
		super(out);
		this.owner = owner;
		query = owner.buildLetterQuery(con, parm);
		addColumn("Cliente");
		addColumn("Nombre fiscal");
		addColumn("Nombre comercial");
		addColumn("Domicilio");
		addColumn("Domicilio 2");
		addColumn("C. postal");
		addColumn("Población");
		addColumn("Provincia");
		addColumn("País");
		addColumn("Total");
		addColumn("Moneda total");
		// Eleven client columns plus twenty groups of six columns give 131 heading columns.
		for (int i = 1; i <= 20; ++i) {
			addColumn(i+"-Vencimiento");
			addColumn(i+"-Factura");
			addColumn(i+"-Fecha Factura");
			addColumn(i+"-Importe");
			addColumn(i+"-Moneda");
			addColumn(i+"-Situación");
		}
		endRow();
	}
	@Override
	public boolean nextRow() throws IOException {
		if (!query.hasNext()) return false;
		Integer k = (Integer)query.get("CLIENTE");
		// Finding a row without a client where a client row is expected ends the export.
		if (k == null) return false;
		addValue(k);
		addValue(query.get("NOMBREF"));
		addValue(query.get("NOMBREC"));
		addValue(query.get("DOMICILIO"));
		addValue(query.get("DOMICILIO2"));
		addValue(query.get("CPOSTAL"));
		addValue(query.get("POBLACION"));
		addValue(query.get("PROVINCIA"));
		addValue(query.get("PAIS"));
		addValue(query.get("IMPORTE"));
		addValue(query.get("MONEDA"));
		query.next();
		// Rows without a client are the due items of the current client; only the first 20 are exported
		int n = 0;
		while (query.hasNext() && query.get("CLIENTE") == null) {
			++n;
			if (n <= 20) {
				addValue(query.get("FECHAVEN"));
				addValue(query.get("DOCUMENTO"));
				addValue(query.get("FECHADOC"));
				addValue(query.get("IMPORTE"));
				addValue(query.get("MONEDA"));
				addValue(query.get("SITUACION"));
			}
			// Items beyond the twentieth are still consumed. With 23 items, the last 3 are dropped
			// and the cursor lands on the next client row.
			query.next();
		}
		endRow();
		return true;
	}
}
