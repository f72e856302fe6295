/*
 * Pages the rows of a stored procedure call into a report of code, name and two prices. The
 * constructor builds a template table with the titles once and then runs the query. Each pageAt
 * call copies that template and fills it from the shared cursor until the page or the rows run
 * out, so later calls continue where the last one stopped.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.util.ArrayList;

class ArticleCostBreakdownReport extends PageSource {
	private SQLQuery query;
	private ReportTable table;
	private ArrayList columnNames;
	final PriceCheckReport owner;

	ArticleCostBreakdownReport(PriceCheckReport report, Rectangle size, Connection query) {
		super(size);
		owner = report;
		buildColumns();
		// The query runs once, here, and its cursor is then advanced only by pageAt.
		this.query = new SQLQuery(query, "CALL ARTICDESGL_CALCULAR ('SELECT')");
		this.query.run();
	}

	private void buildColumns() {
		AmountFormatter amountFormatter = new AmountFormatter(10);
		ReportTable table = this.table = new ReportTable(getSize(), FontStyle.LARGE);
		table.addColumn("CODIGO", FontStyle.LARGE_BOLD, "Código", new TextFormatter(15));
		table.addSpace();
		table.addColumn("NOMBRE", "Nombre");
		table.addSpace();
		table.addColumn("PCOSTE", "Precio Coste", amountFormatter);
		table.addSpace();
		table.addColumn("C.PCOSTE", "Precio Desglose", amountFormatter);
		columnNames = table.getColumnNames();
		table.nextLayoutRow();
		table.printTitles(columnNames);
	}

	@Override
	public PageBox pageAt(int pageNumber) {
		PageBox output = toPageBox();
		ReportTable table = new ReportTable(this.table);
		output.add(table);
		int initialRowCount = table.remainingLines();
		while (table.remainingLines() > 0 && query.hasNext()) {
			ReportBase.printRow(query, columnNames, table);
			query.next();
		}
		// The lines left before and after the loop are compared, so a page that took no row
		// returns null.
		return initialRowCount == table.remainingLines() ? null : output;
	}
}
