package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

/**
 * Writes one header row and then one row per job; the column order must match the cell order in
 * readRow for both modes.
 */
class JobBenefitRows extends ReportRows {

	private SQLQuery s;
	final JobBenefitReport r;
	
	JobBenefitRows(JobBenefitReport r, ReportOutput o, Connection c, FieldMap fields) throws IOException {
		super(o);
		this.r = r;
		// The query runs once, in the constructor, before the header row is written.
		s = r.runQuery(c, fields);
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
		
		// The cursor is advanced only after a row is written, so the first hasNext check refers to
		// the first result row.
		if (!s.hasNext())
			return false;	
		
		addCell(s.get("ANYO"));
		addCell(s.get("DEPARTAMENTO"));
		addCell(s.get("NUMERO"));
		addCell(s.get("CLIENTE"));
		addCell(s.get("C.NOMBREF"));
		addCell(s.get("FECHA"));
		addCell(s.get("FECHAFIN"));
		addCell(s.get("FACFECHA"));
		if (r.profitMode) {
			addCell(s.get("MATCOSTE"));
			addCell(s.get("MATVENTA"));
			addCell(s.get("MOBCOSTE"));
			addCell(s.get("MOBVENTA"));
			addCell(s.get("GASTOS"));
		} else {
			// Non-profit mode shows the sale amounts only, and IMPORTE as the total.
			addCell(s.get("MATVENTA"));
			addCell(s.get("MOBVENTA"));
			addCell(s.get("IMPORTE"));
		}
		addCell(s.get("IMPORTEFAC"));
		if (r.profitMode) {
			addCell(s.get("BENEFICIO"));
			addCell(s.get("PORCENT"));	
		}
		endRow();
		
		// The cursor must advance after endRow; without this call, readRow would write the same
		// job again on every call.
		s.next();
		return true;
	}

}
