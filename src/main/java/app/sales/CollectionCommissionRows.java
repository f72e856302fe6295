/*
 * Writes the collection-commission rows as plain cells, one per procedure record, after a single
 * header row. The caller pulls rows through writeRow until it returns false.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

class CollectionCommissionRows extends ReportRows {

	private SQLQuery query;
	final CollectionCommissionReport report;
	
	
	CollectionCommissionRows(CollectionCommissionReport report,
			ReportOutput output, Connection conn, FieldMap params) throws IOException {
		
		super(output);
		this.report = report;
		
		// The query is built here but run only after the header row is written. Each writeRow then
		// reads the current record and advances the cursor.
		this.query = new SQLQuery(conn, "CALL INF_COMISIONES_COBROS");
		
		// Headers
		addCell("Representante");
		addCell("Nombre representante");
		addCell("Documento");
		addCell("Fecha documento");
		addCell("Cliente");
		addCell("Nombre cliente");
		addCell("Fecha cobro");
		addCell("Importe cobro");
		addCell("Base comisión");
		addCell("% comisión");
		addCell("Importe comisión");
		endRow();
		
		this.query.run();
	}


	@Override
	public boolean writeRow() throws IOException {

		if (! query.hasNext())
			return false;
		
		// Extraer id
		Integer code = null;
		String rep = query.getString("REPRESENTANTE");
		// A value such as "12 : North" splits into code 12 and name "North". Without " : " past
		// index 0, the code cell is null and the whole text is kept. A non-numeric prefix makes
		// Integer.valueOf throw NumberFormatException.
		int sep = rep.indexOf(" : ");
		if (sep > 0) {
			code = Integer.valueOf(rep.substring(0, sep));
			rep = rep.substring(sep+3);
		}
		
		addCell(code);
		addCell(rep);
		addCell(query.getString("DOCUMENTO"));
		addCell(query.getDate("FECHA"));
		addCell(query.getInteger("CLIENTE"));
		addCell(query.getString("NOMBRE"));
		addCell(query.getDate("FECHAPAG"));
		addCell(query.getBigDecimal("IMPORTE"));
		
		addCell(query.getBigDecimal("BASE"));
		addCell(query.getBigDecimal("PORCENT"));
		addCell(query.getBigDecimal("COMISION"));
		
		endRow();
		// The cursor advances only after the row is complete, so hasNext on the next call sees the
		// following record.
		query.next();
		return true;
	}
}
