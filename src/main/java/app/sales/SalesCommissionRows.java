/*
 * Writes sales commission rows as plain cells, one per invoice record, after a header row. The
 * header row has eleven cells, in the same order as each data row.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

class SalesCommissionRows extends ReportRows {
	
	private SQLQuery query;
	final SalesCommissionReport report;
	
	
	SalesCommissionRows(SalesCommissionReport report, ReportOutput output,                    
			Connection conn, FieldMap params) throws IOException {

		super(output);
		this.report = report;
		
		// The query is created first but run only after the header row, so writeRow starts at the
		// first record.
		this.query = new SQLQuery(conn, "CALL INF_COMISIONES_VENTAS");
		
		// Headers
		addCell("Representante");
		addCell("Nombre representante");
		addCell("Año factura");
		addCell("Serie factura");
		addCell("Número factura");
		addCell("Fecha factura");
		addCell("Cliente");
		addCell("Nombre cliente");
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
		// For example, "7 : South" gives code 7 and name "South". Text without " : " after index 0
		// keeps a null code and the full string.
		int sep = rep.indexOf(" : ");
		if (sep > 0) {
			code = Integer.valueOf(rep.substring(0, sep));
			rep = rep.substring(sep+3);
		}
		
		addCell(code);
		addCell(rep);
		addCell(query.getInteger("ANYO"));
		addCell(query.getString("SERIE"));
		addCell(query.getInteger("NUMERO"));
		addCell(query.getDate("FECHA"));
		addCell(query.getInteger("CLIENTE"));
		addCell(query.getString("NOMBRE"));
		addCell(query.getBigDecimal("BASE"));
		addCell(query.getBigDecimal("PORCENT"));
		addCell(query.getBigDecimal("COMISION"));
		endRow();
		// The cursor moves on only after the row ends, so each call handles exactly one record.
		query.next();
		return true;
	}
}
