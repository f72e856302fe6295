/*
 * Prints the weekly sales report grouped by representative. The constructor reads the date range,
 * runs the stored query and prepares optional selection notes. It also builds a table template
 * with one amount column per week column. Each pageAt call prints the heading for the
 * representative at the cursor, then that representative's clients until the page fills or the
 * code changes. After the last row, the notes fill the remaining space, and they carry over to
 * further pages if needed.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.util.ArrayList;

import lib.util.XArray;
import lib.util.XDate;

class WeeklySalesSection extends PageSource {
	final WeeklySalesData source;
	private XDate startDate, endDate;
	private ReportTable table;
	private ArrayList columns;
	private AddressLines notes;

	WeeklySalesSection(WeeklySalesData source, Rectangle w_printArea, FieldMap params) {
		super(w_printArea);
		this.source = source;
		startDate = params.getDate("FECHAINI");
		endDate = params.getDate("FECHAFIN");
		SQLQuery query = source.getQuery();
		query.set(1, new XArray());
		query.run();
		addFilters(params);
		buildTable(params);
	}

	private void addFilters(FieldMap params) {
		// When SELECCION is off, notes stays null and addNotes prints nothing.
		if (!params.getBoolean("SELECCION")) return;
		notes = new AddressLines();
		notes.addItem("Representante", params.getText("REPRESENTANTE"), params.getText("R.NOMBRE"));
		notes.addItem("Cliente", params.getText("CLIENTE"), params.getText("C.NOMBRE"));
		if (params.getBoolean("SINCONSUMO")) notes.addText("", "Incluir clientes sin consumo");
		if (params.getBoolean("IMPBRUTOS")) notes.addText("", "Calcular importes brutos");
		notes.addTypes(source.owner.clientTypeFilter, "clientes");
		notes.addCodes(source.owner.seriesFilter, "series de albar\u00e1n");
		notes.addCodes(source.owner.departmentFilter, "departamentos");
		notes.finish();
	}

	private void buildTable(FieldMap params) {
		// The header font shrinks with the week count: 16 weeks uses NORMAL, 17 to 18 use SMALL,
		// 19 to 20 use SMALLER, and 21 or more use SMALLEST.
		int weeksCount = source.owner.weeksBetween(startDate, endDate);
		final int MAX_9PT_WEEKS = 16;
		final int MAX_8PT_WEEKS = 18;
		final int MAX_7PT_WEEKS = 20;
		// The more weeks there are, the smaller the font
		FontStyle headerFont;
		if (weeksCount < MAX_9PT_WEEKS + 1) headerFont = FontStyle.NORMAL;
		else if (weeksCount < MAX_8PT_WEEKS + 1) headerFont = FontStyle.SMALL;
		else if (weeksCount < MAX_7PT_WEEKS + 1) headerFont = FontStyle.SMALLER;
		else headerFont = FontStyle.SMALLEST;
		AmountFormatter amountFormat = new AmountFormatter(6, 0);
		table = new ReportTable(getSize(), headerFont);
		table.addColumn("CLIENTE", "", new IntegerFormat(source.owner.session.getCodeLength()));
		table.addSeparator();
		table.addTextColumn("C.NOMBREF", "Cliente");
		SQLQuery query = source.getQuery();
		int cols = query.getColumnCount();
		for (int c = 1; c <= cols; ++c) {
			String colName = query.getColumnName(c);
			// Week columns are named S followed by the week number
			if (colName.startsWith("S") && Character.isDigit(colName.charAt(1))) {
				// Adds a 4-unit gap before each week column.
				table.skip(4);
				table.addColumn(colName, "s." + colName.substring(1), amountFormat);
			}
		}
		// The column list is captured before the heading lines are added to the template.
		columns = table.getColumns();
		table.newLine();
		// The representative heading starts at the x position of the client-name column.
		table.skip(table.getColumnBounds("C.NOMBREF").x);
		table.addField("REPRESENTANTE", FontStyle.NORMAL);
		table.newLine();
		table.addAlignedField("FECHAS", FontStyle.NORMAL, -1, Alignment.RIGHT);
		table.newLine();
		table.addField("TEXTO", FontStyle.NOTE);
		table.newLine();
	}

	private void addNotes(ReportTable reportTable) {
		// The notes keep their own position, so notes that do not fit continue on the next page's
		// call.
		if (notes != null) while (reportTable.remainingLines() > 0 && !notes.isExhausted()) {
			reportTable.setValue("TEXTO", notes.nextLine());
			reportTable.printLine();
		}
	}

	/**
	 * Returns null when the cursor is exhausted. In that case no heading text is set.
	 */
	private Integer addRepHeader(SQLQuery query, ReportTable reportTable) {
		Integer repCode = null;
		if (query.hasNext()) {
			repCode = query.getInteger("REPRESENTANTE");
			reportTable.setValue("REPRESENTANTE", repCode + " : " + query.get("R.NOMBREF"));
		}
		return repCode;
	}

	private void addPeriodLine(ReportTable reportTable) {
		reportTable.setValue("FECHAS", "desde  " + startDate.getDMY() + "  hasta  " + endDate.getDMY());
	}

	@Override
	public PageBox pageAt(int pageIndex) {
		PageBox page = toPageBox();
		SQLQuery query = source.getQuery();
		ReportTable reportTable = new ReportTable(table);
		page.addTable(reportTable);
		// A null code only happens when no rows remain, and then the loop stops on hasNext before
		// it reaches repCode.equals.
		Integer repCode = addRepHeader(query, reportTable);
		addPeriodLine(reportTable);
		reportTable.printLine();
		reportTable.printLine();
		reportTable.addHeader(columns);
		// The free lines are recorded after the headings, so a page that holds only headings
		// counts as empty and returns null.
		int prevTableRows = reportTable.remainingLines();
		// Each page holds the clients of a single representative
		while (query.hasNext() && reportTable.remainingLines() > 0 && repCode.equals(query.getInteger("REPRESENTANTE"))) {
			ReportBase.fillRow(query, columns, reportTable);
			query.next();
		}
		// Notes start only with at least two free lines. Otherwise the next call, with no rows
		// left, prints them on a new page.
		if (!query.hasNext() && reportTable.remainingLines() >= 2) {
			addNotes(reportTable);
		}
		return reportTable.remainingLines() < prevTableRows ? page : null;
	}
}
