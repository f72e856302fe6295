/*
 * Exports the amortization list as plain rows. The constructor runs the owner's query and writes a
 * fourteen-column heading. Each nextRow call writes the current query row, advances the query, and
 * returns false once it is exhausted.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

class AmortizationListRows extends ReportRows {
	final AmortizationReport owner;
	private SQLQuery query;

	AmortizationListRows(AmortizationReport owner, ReportOutput out, Connection con, FieldMap parm) throws IOException {
		super(out);
		this.owner = owner;
		query = owner.buildQuery(con, parm);
		addColumn("Tipo");
		addColumn("Código");
		addColumn("Nombre");
		addColumn("Coste inicial");
		addColumn("Base");
		addColumn("Acumulada");
		addColumn("Pendiente");
		addColumn("Coeficiente");
		addColumn("Vida útil");
		addColumn("Fecha adquisición");
		addColumn("Fecha finalización");
		addColumn("Fecha de baja");
		addColumn("Motivo Baja");
		addColumn("Método");
		endRow();
	}
	@Override
	public boolean nextRow() throws IOException {
		if (!query.hasNext()) return false;
		addValue(query.get("TIPO"));
		addValue(query.get("CODIGO"));
		addValue(query.get("NOMBRE"));
		addValue(query.get("COSTEINI"));
		addValue(query.get("BASE"));
		addValue(query.get("ACUMULADA"));
		addValue(query.get("PENDIENTE"));
		addValue(query.get("COEF"));
		addValue(query.get("VIDAUTIL"));
		addValue(query.get("FECHAADQ"));
		addValue(query.get("FECHAFIN"));
		// Unlike the printed page, the withdrawal date, the reason and the method are all written
		// whatever situation was selected.
		addValue(query.get("FECHABAJ"));
		addValue(query.get("MOTIVOBAJ"));
		addValue(query.get("METODO"));
		endRow();
		// Advancing after endRow leaves the cursor on the record for the next call.
		query.next();
		return true;
	}
}
