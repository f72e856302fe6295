/*
 * Writes the job profit report as a table. The constructor runs the report's query and emits the
 * header row, and each readRow call emits one result row. In profitMode there are 16 columns,
 * including cost, expense and profit; otherwise there are 12, and header order must match cell
 * order in both modes.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

class JobBenefitRows extends ReportRows {

	private SQLQuery query;
	final JobBenefitReport report;
	
	JobBenefitRows(JobBenefitReport r, ReportOutput o, Connection c, FieldMap fields) throws IOException {
		super(o);
		this.report = r;
		query = r.runQuery(c, fields);
		addColumn("Año");
		addColumn("D.");
		addColumn("Nº");
		addColumn("Cliente");
		addColumn("Nombre cliente");
		addColumn("Fecha trabajo");
		addColumn("Fecha finalización");
		addColumn("Fecha factura");
		if (r.profitMode) {
			addColumn("Coste material");
			addColumn("Venta material");
			addColumn("Coste mano obra");
			addColumn("Venta mano obra");
			addColumn("Gastos");
		} else {
			addColumn("Material");
			addColumn("Mano obra");
			addColumn("Total");
		}
		addColumn("Importe factura");
		if (r.profitMode) {
			addColumn("Beneficio");
			addColumn("% beneficio");
		}
		endRow();
	}

	@Override
	public boolean readRow() throws IOException {
		
		// The current row is written before next() is called, and a false return ends the sheet.
		if (!query.hasNext())
			return false;	
		
		addCell(query.get("ANYO"));
		addCell(query.get("DEPARTAMENTO"));
		addCell(query.get("NUMERO"));
		addCell(query.get("CLIENTE"));
		addCell(query.get("C.NOMBREF"));
		addCell(query.get("FECHA"));
		addCell(query.get("FECHAFIN"));
		addCell(query.get("FACFECHA"));
		if (report.profitMode) {
			addCell(query.get("MATCOSTE"));
			addCell(query.get("MATVENTA"));
			addCell(query.get("MOBCOSTE"));
			addCell(query.get("MOBVENTA"));
			addCell(query.get("GASTOS"));
		} else {
			// Without profitMode, the material and labour columns show sale values rather than
			// costs.
			addCell(query.get("MATVENTA"));
			addCell(query.get("MOBVENTA"));
			addCell(query.get("IMPORTE"));
		}
		addCell(query.get("IMPORTEFAC"));
		if (report.profitMode) {
			addCell(query.get("BENEFICIO"));
			addCell(query.get("PORCENT"));	
		}
		endRow();
		
		query.next();
		return true;
	}

}
