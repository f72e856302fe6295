/*
 * Builds the paged preview of contract parts generation from CONTRATOS_PARTES. The constructor
 * prepares a template with a part row, a text line and an indented description line. It then
 * queues the filter lines and runs the query. Each pageAt prints the filter text and titles, then
 * any description lines left over from the previous page. After that it adds part rows, wrapping
 * each row's DESCRIP into lines that may continue onto later pages.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedList;

class PartsPreview extends PageSource {

	private SQLQuery query;
	private ReportTable table;
	private ArrayList lineLayout;
	private FilterSet textLines = new FilterSet();
	/**
	 * Wrapped description lines not yet printed. They are kept between pageAt calls so that a long
	 * description continues at the top of the next page.
	 */
	private LinkedList descriptionLines = new LinkedList();

	final PartsPreviewFactory report;

	PartsPreview(PartsPreviewFactory factory, Rectangle rectangle, Connection connection, FieldMap input) {
		super(rectangle);
		// Assigned before buildTable, which reads report.settings for the code format.
		report = factory;
		buildTable();
		addHeaders(input);
		runQuery(connection, input);
	}

	/**
	 * Runs the parts query.
	 * 
	 * @param connection
	 *            The connection to the SQL database.
	 * @param input
	 *            The static input parameters.
	 */
	private void runQuery(Connection connection, FieldMap input) {
		// The five placeholders are bound in order below, and the sixth argument is fixed as
		// FALSE.
		query = new SQLQuery(connection, "CALL CONTRATOS_PARTES (?,?,?,?,?,FALSE)");
		int index = 1;
		query.set(index++, input.getValue("CONTRATO"));
		query.set(index++, input.getValue("CLIENTE"));
		query.set(index++, input.getValue("DEPARTAMENTO"));
		query.set(index++, input.getValue("FECHA"));
		query.set(index++, input.getValue("FECHAFIN"));
		query.run();
	}

	private void addHeaders(FieldMap input) {
		textLines.addLine("Cliente", input.getValue("CLIENTE"), input.getValue("C.NOMBRE"));
		textLines.addLine("Departamento", input.getValue("DEPARTAMENTO"), input.getValue("D.NOMBRE"));
		textLines.addLine("Fecha de generación", input.getValue("FECHA"));
		textLines.addLine("Hasta fecha", input.getValue("FECHAFIN"));
		// The blank line separates the filter text from the column titles that addTextLines adds.
		textLines.addBlankLine();
	}

	private void buildTable() {
		IntegerFormat codeFormat = new IntegerFormat(report.settings.getCompanyCode());
		table = new ReportTable(getArea(), FontStyle.BODY);
		/* Main information table */
		table.addColumn("CONTRATO", "Contrato", new IntegerFormat(8));
		table.addSpace();
		table.addColumn("CLIENTE", "", codeFormat);
		table.addSpace();
		table.addColumn("C.NOMBRE", "Cliente", -4);
		table.addSpace();
		table.addColumn("TIPO", FontStyle.HIGHLIGHT, "Tipo", "Trabajo");
		table.addSpace();
		table.addColumn("FECHA", "Fecha", new DateFormatter());
		table.addSpace();
		table.addColumn("DEPARTAMENTO", "D", "WW");
		table.addSpace();
		table.addColumn("OPERARIO", "", codeFormat);
		table.addSpace();
		table.addColumn("O.NOMBRE", FontStyle.HIGHLIGHT, "Operario", -3);
		lineLayout = table.currentLine();
		table.newLine();
		/* Details */
		table.addColumn("TEXTO", FontStyle.TEXT);
		table.newLine();
		/* Description details */
		table.moveTo(table.column("CLIENTE").x);
		table.addColumn("DESCRIP", FontStyle.TEXT);
		table.newLine();
	}

	/**
	 * Adds text lines to <code>target</code> using the current data from
	 * <code>textLines</code> filter.
	 * 
	 * @param target
	 *            The table to add text lines to.
	 */
	private void addTextLines(ReportTable target) {
		// Drains the queued filter lines, so only the first page that runs this shows them.
		while (!textLines.isEmpty()) {
			target.setValue("TEXTO", textLines.next());
			target.nextLine();
		}
		/* Finish header with column labels. */
		target.addTitles(lineLayout);
	}

	private void addDescriptionLines(ReportTable target) {
		// Add pending description lines, if any...
		boolean hadLines = !descriptionLines.isEmpty();
		while (!descriptionLines.isEmpty() && target.remainingLines() > 0) {
			target.setValue("DESCRIP", descriptionLines.removeFirst());
			target.nextLine();
		}
		// Example: three wrapped lines with two lines of room left. Two lines are written and one
		// is kept with no room for a separator. The next page writes the remaining line and then
		// the separator.
		if (hadLines && target.remainingLines() > 0)
			target.nextLine();
	}

	@Override
	public PageBox pageAt(int index) {
		PageBox page = toPageBox();
		ReportTable pageTable = new ReportTable(table);
		addTextLines(pageTable); // add page's text lines
		final int before = pageTable.remainingLines();
		page.add(pageTable);
		// Leftover lines from the previous row are written before new rows, so they stay with
		// their part.
		addDescriptionLines(pageTable);
		// A row starts whenever at least one line is free, so its whole description may move to
		// the next page.
		while (query.hasNext() && pageTable.remainingLines() > 0) {
			// Add part rows.
			ReportBase.fillRow(query, lineLayout, pageTable);
			// Wrapping happens before query.next(), so descriptionLines always belongs to the row
			// just written.
			descriptionLines = pageTable.wrap("DESCRIP", query.getString("DESCRIP"));
			query.next();
			addDescriptionLines(pageTable);
		}
		// Return page if it has at least one row that fit.
		return pageTable.remainingLines() < before ? page : null;
	}
}
