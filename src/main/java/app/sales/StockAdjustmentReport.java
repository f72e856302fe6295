/*
 * Builds the stock adjustment listing. The Options dialog, created by the constructor, binds its
 * fields into a parameter map. buildQuery reads the filled filters from such a map to select the
 * adjustment lines, and createPage lays the rows out through ArticleStockReport. The SQL
 * conditions and their parameter values must come from the same four filter names, in the same
 * order.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;

/**
 * Listing of the stock adjustments ("Almacén > Ajustes > Listado"): the adjustment lines by type
 * and article, optionally for a range of dates, a family and a warehouse, and valued at cost.
 */
public class StockAdjustmentReport extends ReportBase {

	final ManagementParams context;

	public StockAdjustmentReport(AppContext app, ManagementParams params) {
		super(app, "Listado de ajustes");
		this.context = params;
		// Built only for what its constructor does: it binds the option fields and lays out the
		// dialog.
		new Options();
	}

	@Override
	PageSource createPage(Rectangle area, Connection connection, FieldMap params) {
		return new ArticleStockReport(this, area, connection, params);
	}

	/** The adjustment lines of the options, by type, article and date. */
	@Override
	SQLQuery buildQuery(Connection connection, FieldMap params) {
		// PCOSTE, the cost price, is the article's gross cost plus its fixed cost; for example,
		// 10.50 plus 1.25 gives 11.75.
		StringBuilder sql = new StringBuilder("SELECT TIPO,T.NOMBRE,ARTICULO,A.NOMBRE,A.UNICAJA,FECHA,ALMACEN,M.NOMBRE,"
			+ "CAJAS,UNIDADES,A.COSTEBRUTO+A.COSTEFIJO AS PCOSTE,OBSERV"
			+ " FROM AJUSLIN,ARTICULOS A,ALMACENES M,AJUSTIPOS T"
			+ " WHERE ARTICULO=A.CODIGO AND ALMACEN=M.CODIGO AND TIPO=T.CODIGO");
		// A filter adds its condition only when its option is filled, so an empty option leaves
		// that column unrestricted.
		if (!params.isNull("FECHAINI")) sql.append(" AND FECHA>=?");
		if (!params.isNull("FECHAFIN")) sql.append(" AND FECHA<=?");
		if (!params.isNull("FAMILIA")) sql.append(" AND A.FAMILIA=?");
		if (!params.isNull("ALMACEN")) sql.append(" AND ALMACEN=?");
		sql.append(" ORDER BY TIPO,ARTICULO,FECHA,ALMACEN");
		SQLQuery query = new SQLQuery(connection, sql.toString());
		// Placeholders are numbered in the order the conditions were appended. With only FECHAFIN
		// and ALMACEN filled, FECHAFIN gets 1 and ALMACEN gets 2.
		int i = 1;
		for (String name : new String[] { "FECHAINI", "FECHAFIN", "FAMILIA", "ALMACEN" })
			if (!params.isNull(name)) query.set(i++, params.getValue(name));
		query.run();
		return query;
	}

	/** The options: dates, family, warehouse, valuation and observations. */
	@SuppressWarnings("serial")
	private class Options extends FilterDialog {
		private final DateField from = new DateField();
		private final DateField to = new DateField();
		private final TextField family = new TextField(10);
		private final TextField familyName = new TextField(30);
		private final TextField warehouse = new NumberField(3);
		private final TextField warehouseName = new TextField(40);
		private final CheckBox valued = new CheckBox("Valorar a precio de coste");
		private final CheckBox notes = new CheckBox("Imprimir observaciones");

		Options() {
			super(StockAdjustmentReport.this);
			FieldMap p = getParams();
			p.bind("FECHAINI", from);
			p.bind("FECHAFIN", to);
			p.bind("FAMILIA", family);
			// The lookup name fields are bound under the qualified names F.NOMBRE and M.NOMBRE,
			// apart from the filter keys that buildQuery reads.
			p.bind("F.NOMBRE", familyName);
			p.bind("ALMACEN", warehouse);
			p.bind("M.NOMBRE", warehouseName);
			p.bind("VALORAR", valued);
			p.bind("OBSERV", notes);
			bindLookup(family, familyName, "FAMILIAS", "Familia");
			bindLookup(warehouse, warehouseName, "ALMACENES", "Almacén");
			// Before the options are accepted, checkRange is run on the two dates under the label
			// Fecha.
			addValidator(() -> checkRange(from.getObject(), to.getObject(), "Fecha"));
			FormPanel2 panel = new FormPanel2();
			panel.setBorder(new FormBorder());
			panel.addRow("Fechas:", from, to);
			panel.addRow("Familia:", family, familyName);
			panel.addRow("Almacén:", warehouse, warehouseName);
			panel.addSpace(2);
			panel.addField("", valued);
			panel.addField("", notes);
			panel.addSpace(2);
			panel.addField("Destino:", getDestinationChoice());
			getContentPane().add(panel);
		}
	}
}
