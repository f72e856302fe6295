/*
 * Defines the tariff listing report. It sets up the article type filter, opens its dialog, and
 * supplies the preview and the exporter, both of which get their rows from buildQuery. buildQuery
 * assembles the SELECT from the parameters, binds the type filter's two values as parameters,
 * embeds quoted codes as literals, and runs the query.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;

public class TariffListReport extends ReportBase {
	ManagementParams context;
	TypeFilter typeFilter;

	public TariffListReport(AppContext context, ManagementParams session) {
		super(context, "Listado de tarifas de artículos");
		this.context = session;
		typeFilter = new TypeFilter(context);
		typeFilter.setMode(9);
		typeFilter.setTable("TIPOSART");
		new TariffListDialog(this);
	}

	@Override
	public PageSource createPreview(Rectangle size, Connection query, FieldMap params) {
		return new TariffListPreview(this, size, query, params);
	}

	@Override
	public ReportRows createExporter(ReportOutput output, Connection query, FieldMap params) throws IOException {
		return new TariffListExporter(this, output, query, params);
	}

	SQLQuery buildQuery(Connection connection, FieldMap params) {
		String start = params.getString("ARTINI");
		String end = params.getString("ARTFIN");
		String familyCode = params.getString("FAMILIA");
		boolean alpha = params.getBoolean("ALFABETICO");

		StringBuilder sql = new StringBuilder();
		sql.append("SELECT FAMILIA,F.NOMBRE,CODIGO,CBARRAS,NOMBRE,");
		// Both costs are always selected, since purchase price is computed from them. Rates 1 to 5
		// are selected only when checked.
		sql.append("MEDIDA,COSTEFIJO,COSTEBRUTO,PVENTAIVA");
		for (int i = 1; i <= 5; i++) {
			if (params.getBoolean("PVENTA" + i)) sql.append(",PVENTA" + i);
		}
		sql.append(" FROM ARTICULOS,FAMILIAS F");
		// The type check adds two placeholders, which are bound only when a type is selected.
		if (typeFilter.getSelected() != null) sql.append(",TIPOS_COMPROBAR ('ARTTIPOS','ARTICULO',CODIGO,?,?)");
		sql.append(" WHERE FAMILIA=F.CODIGO");
		// The inclusive code range goes in WHERE only for an alphabetical listing within one
		// family. In every other case it becomes an inclusive INDEX filter below.
		if (alpha && familyCode != null) {
			if (start != null) sql.append(" AND CODIGO>='" + quote(start) + "'");
			if (end != null) sql.append(" AND CODIGO<='" + quote(end) + "'");
		}
		sql.append(" AND NOT OCULTO");
		if (typeFilter.getSelected() != null) sql.append(" AND TIPOS_COMPROBAR");
		sql.append(" ORDER BY FAMILIA,");
		if (alpha) sql.append("NOMBRE,");
		sql.append("CODIGO");

		ArrayList filters = new ArrayList();
		if (familyCode != null) filters.add("FAMILIA='" + quote(familyCode) + "'");
		// Otherwise the range becomes INDEX filters. For example, start A100 and end A200 give
		// CODIGO>'A100' and CODIGO<'A200'.
		if (!alpha || familyCode == null) {
			if (start != null) filters.add("CODIGO>'" + quote(start) + "'");
			if (end != null) filters.add("CODIGO<'" + quote(end) + "'");
		}
		// The first filter is preceded by " INDEX " and the rest by commas. For example, family F1
		// with start A1 gives " INDEX FAMILIA='F1',CODIGO>'A1'".
		for (int i = 0; i < filters.size(); i++) {
			sql.append(i == 0 ? " INDEX " : ",");
			sql.append((String)filters.get(i));
		}

		SQLQuery query = new SQLQuery(connection, sql.toString());
		// Positions 1 and 2 match the two ? in the type check call, in kind-then-selection order.
		if (typeFilter.getSelected() != null) {
			query.set(1, typeFilter.getKind());
			query.set(2, typeFilter.getSelected());
		}
		query.run();
		return query;
	}

	// Doubles single quotes so a value cannot end the SQL literal it is placed in
	private static String quote(String value) {
		return value.replace("'", "''");
	}

	/**
	 * Counts the checked value columns: the five fixed flags plus PVENTA1 to PVENTA5, so at most
	 * 10. The dialog uses the count for orientation and the preview uses it for its layout.
	 */
	int countSelectedColumns(FieldMap params) {
		int n = 0;
		String[] columns = { "COSTEBRUTO", "COSTEFIJO", "PCOSTE", "PVENTAIVA", "CBARRAS" };
		for (String column : columns) if (params.getBoolean(column)) n++;
		for (int i = 1; i <= 5; i++) if (params.getBoolean("PVENTA" + i)) n++;
		return n;
	}
}
