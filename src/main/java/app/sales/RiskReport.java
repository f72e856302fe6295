/*
 * Produces the client risk listing for printed pages and for row export. The constructor sets up a
 * client-type filter and a dialog that edits it. createSection and createRows both hand their
 * parameters to buildQuery, so both outputs share the same filter, join and ordering logic.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

import lib.util.XArray;

public class RiskReport extends ReportBase {
	Session settings;
	TypeFilter typeFilter;

	public RiskReport(AppContext context, Session settings) {
		super(context, "Listado de riesgos");
		this.settings = settings;
		typeFilter = new TypeFilter(context);
		typeFilter.setTypeCount(7);
		typeFilter.setTypeTable("TIPOSCLI");
		// The dialog reads report.typeFilter while building its tabs, so the filter has to be
		// configured before this line.
		new RiskReportDialog(this);
	}

	@Override
	public PageSource createSection(Rectangle w_printArea, Connection conn, FieldMap params) {
		return new RiskReportSection(this, w_printArea, conn, params);
	}

	@Override
	public ReportRows createRows(ReportOutput output, Connection conn, FieldMap params) throws IOException {
		return new RiskReportRows(this, output, conn, params);
	}

	/**
	 * Builds and runs the query with a base SQL statement and optional clauses driven by params
	 * and the type filter. Placeholders 1 and 2 exist only when a type selection is present, so
	 * the binding further down checks the same condition.
	 */
	SQLQuery buildQuery(Connection conn, FieldMap params) {
		StringBuilder statement = new StringBuilder();
		statement.append("SELECT CODIGO,NOMBREF,");
		statement.append("C.PAGOSPDT,C.PDTSERV,C.PDTFACT,C.RLIMITE ");
		statement.append("FROM CONTACTOS,CLIENTES C");
		XArray commonTypes = typeFilter.getSelection();
		if (commonTypes != null) statement.append(",TIPOS_COMPROBAR ('CLITIPOS','CLIENTE',CODIGO,?,?)");
		statement.append(" WHERE TIPO=C.TIPO AND CODIGO=C.CODIGO");
		if (!params.isEmpty("SEGUROCOD")) statement.append(" AND C.SEGUROCOD=" + params.getText("SEGUROCOD"));
		if (commonTypes != null) statement.append(" AND TIPOS_COMPROBAR");
		// Both options keep only clients that have a limit.
		if (params.getBoolean("RLIMITE") || params.getBoolean("RIESGODISP")) statement.append(" AND C.RLIMITE<>NULL");
		// 'No available risk' keeps a client whose limit is 1000 and whose amounts are 600 + 300 +
		// 200 = 1100, because 1000 <= 1100.
		if (params.getBoolean("RIESGODISP")) statement.append(" AND C.RLIMITE <= C.PAGOSPDT + "
				+ "C.PDTSERV + C.PDTFACT");
		statement.append(" AND C.CFACTURAR=NULL");
		statement.append(" ORDER BY TIPO");
		// Rows are always grouped by TIPO, with CODIGO as the final tiebreaker.
		if (params.getBoolean("ALFABETICO")) statement.append(",NOMBREF");
		statement.append(",CODIGO");
		statement.append(" INDEX TIPO='C'");
		SQLQuery query = new SQLQuery(conn, statement.toString());
		if (commonTypes != null) {
			query.set(1, typeFilter.getMode());
			query.set(2, commonTypes);
		}
		query.run();
		return query;
	}

}
