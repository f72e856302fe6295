/*
 * Lays out the tariff listing for paged output, grouped by family. The constructor copies the
 * parameters and chooses the compact or two-line layout. It then builds the template table and
 * runs the report's query. Each pageAt copies the template, writes a family heading whenever
 * FAMILIA changes, and fills article rows until lines run out. The cursor and last family are kept
 * between calls.
 */
package app.sales;

import data.jdbc.SQLQuery;
import lib.util.ObjectEquality;

import java.awt.Rectangle;
import java.sql.Connection;
import java.util.ArrayList;

class TariffListPreview extends PageSource {
	private SQLQuery query;
	private ReportTable table;
	// With few columns the name fits on the article line; otherwise it goes on a line of its own
	private boolean compact;
	private FieldMap params;
	private String lastFamily;
	final TariffListReport owner;

	TariffListPreview(TariffListReport report, Rectangle size, Connection query, FieldMap params) {
		super(size);
		this.owner = report;
		// The layout is compact below 9 checked value columns. For example, the default rate 1 and
		// VAT-included make 2.
		this.compact = report.countSelectedColumns(params) < 9;
		this.params = new FieldMap(params);
		buildColumns();
		this.query = report.buildQuery(query, this.params);
	}

	private void buildColumns() {
		ReportTable table = this.table = new ReportTable(getSize(), FontStyle.MEDIUM);
		table.addColumn("ARTICULO", FontStyle.MEDIUM_BOLD, "Artículo", new TextFormatter(15));
		if (compact) {
			if (params.getBoolean("CBARRAS")) {
				table.addSpace();
				table.addColumn("CBARRAS", FontStyle.MEDIUM_BOLD, "Cód. barras", new TextFormatter(15));
			}
			table.addSpace();
			table.addColumn("NOMBRE", "Nombre", -1);
		}
		else table.addGap(-1);
		table.addSpace();
		table.addColumn("MEDIDA", FontStyle.MEDIUM_BOLD, "U.", new TextFormatter(owner.context.getMeasureWeight()));
		addCostColumn(table, "COSTEBRUTO", "Coste bruto");
		addCostColumn(table, "COSTEFIJO", "Coste fijo");
		addCostColumn(table, "PCOSTE", "Precio coste");
		addCostColumn(table, "PVENTA1", "Tarifa 1");
		addCostColumn(table, "PVENTAIVA", "IVA incluido");
		for (int i = 2; i <= 5; i++) addCostColumn(table, "PVENTA" + i, "Tarifa " + i);
		ArrayList columns = table.getColumnNames();
		table.nextLayoutRow();
		if (!compact) {
			// This gap is as wide as the article column, so barcode and name start after the code.
			table.addGap(table.getColumn("ARTICULO").width);
			if (params.getBoolean("CBARRAS")) {
				table.addSpace();
				table.addColumn("CBARRAS", FontStyle.MEDIUM_BOLD, "Cód. barras", new TextFormatter(15));
			}
			table.addSpace();
			table.addColumn("NOMBRE", -1);
			table.nextLayoutRow();
		}
		// The family heading row is indented past the article column in both layouts.
		table.addGap(table.getColumn("ARTICULO").width);
		table.addSpace();
		table.addColumn("FAMILIA", FontStyle.TITLE, -1);
		table.nextLayoutRow();
		// Titles are printed only for the columns captured before the second row, so the name on
		// its own line gets no title.
		table.printTitles(columns);
	}

	/**
	 * Copies the query value into the row only for a checked column.
	 */
	private void addValueColumn(ReportTable table, String columnName) {
		if (params.getBoolean(columnName)) table.set(columnName, query.get(columnName));
	}

	private void addCostColumn(ReportTable table, String columnName, String title) {
		if (params.getBoolean(columnName)) {
			table.addSpace();
			// Fixed cost gets width 5 and every other amount gets width 6.
			int n = columnName.equals("COSTEFIJO") ? 5 : 6;
			table.addColumn(columnName, title, new AmountFormatter(n));
		}
	}

	@Override
	public PageBox pageAt(int pageNo) {
		int n = 0;
		// An article takes one line in the compact layout and two otherwise.
		int min = compact ? 1 : 2;
		PageBox output = toPageBox();
		ReportTable table = new ReportTable(this.table);
		output.add(table);
		while (query.hasNext() && table.remainingLines() >= min) {

			if (!ObjectEquality.isEqual(lastFamily, query.get("FAMILIA"))) {
				// A new family needs three heading lines plus one article. With PAGINA, any family
				// after one that already printed on this page waits for the next page. Because
				// lastFamily is left unchanged, the heading is written there.
				if (table.remainingLines() < 3 + min || (n != 0 && params.getBoolean("PAGINA"))) break;
				lastFamily = query.getString("FAMILIA");
				table.newLine();
				table.set("FAMILIA", "Familia:  " + lastFamily + "  :  " + query.get("F.NOMBRE"));
				table.newLine();
				if (compact) table.newLine();
				else table.printRow();
			}

			table.set("ARTICULO", query.get("CODIGO"));
			if (params.getBoolean("CBARRAS")) table.set("CBARRAS", query.get("CBARRAS"));
			table.set("NOMBRE", query.get("NOMBRE"));
			// In the two-line layout the code, barcode and name line ends here, and the values go
			// on the next line.
			if (!compact) table.newLine();
			table.set("MEDIDA", query.get("MEDIDA"));
			if (params.getBoolean("COSTEBRUTO")) table.set("COSTEBRUTO", query.get("COSTEBRUTO"));
			if (params.getBoolean("COSTEFIJO")) table.set("COSTEFIJO", query.get("COSTEFIJO"));
			if (params.getBoolean("PCOSTE")) table.set("PCOSTE", query.getBigDecimal("COSTEBRUTO").add(query.getBigDecimal("COSTEFIJO")));
			addValueColumn(table, "PVENTAIVA");
			// Values are set by column name, so the order here does not change where they print.
			for (int i = 1; i <= 5; i++) addValueColumn(table, "PVENTA" + i);
			table.printRow();
			// Marks that this page holds a row. The PAGINA break and the null return both depend
			// on it.
			n = 1;
			query.next();
		}
		return (n != 0) ? output : null;
	}
}
