/*
 * Builds the paged preview of contract invoicing from the rows of the CONTRATOS_FACTURAR
 * procedure. The constructor sets up a template table with two row layouts, one for contract
 * header rows and one for invoice lines. It also queues the filter text lines and runs the query.
 * Each pageAt call builds a page table from that template, prints the queued text and the column
 * titles, then reads query rows until the page is full. A row with a CLIENTE value is a contract
 * header and adds its IMPORTE to the running total; any other row is an invoice line. Once the
 * rows run out, the grand total is printed a single time.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

class ContractInvoicePreview extends PageSource {

	private SQLQuery query;
	private ReportTable table;
	private ArrayList departmentRows;
	private ArrayList lineRows;
	private FilterSet textLines = new FilterSet();
	/**
	 * Running sum of IMPORTE over contract header rows. It is set to null once the grand total is
	 * printed, and addTotal uses that null as its done flag.
	 */
	private BigDecimal total = Numbers.ZERO;

	final ContractInvoicePreviewFactory report;

	ContractInvoicePreview(ContractInvoicePreviewFactory factory, Rectangle rectangle, Connection connection,
			FieldMap input) {
		super(rectangle);
		// Assigned before buildTable runs, because buildTable reads report.settings for the client
		// code format.
		report = factory;
		buildTable();
		addHeaders(input);
		runQuery(connection, input);
	}

	/**
	 * Runs the invoice query.
	 * 
	 * @param connection
	 *            The connection to the SQL database.
	 * @param input
	 *            The static input parameters.
	 */
	private void runQuery(Connection connection, FieldMap input) {
		// The five placeholders are bound in order 1 to 5 below, and the sixth argument is fixed
		// as FALSE in the call text.
		query = new SQLQuery(connection, "CALL CONTRATOS_FACTURAR (?,?,?,?,?,FALSE)");
		int index = 1;
		query.set(index++, input.getValue("CONTRATO"));
		query.set(index++, input.getValue("CLIENTE"));
		query.set(index++, input.getValue("VENSERIE"));
		query.set(index++, input.getValue("FECHA"));
		query.set(index++, input.getValue("FECHADOC"));
		query.run();
	}

	private void addHeaders(FieldMap input) {
		textLines.addLine("Cliente", input.getValue("CLIENTE"), input.getValue("C.NOMBRE"));
		textLines.addLine("Hasta fecha", input.getValue("FECHA"));
		textLines.addLine("Serie de albarán", input.getValue("VENSERIE"), input.getValue("S.NOMBRE"));
		textLines.addLine("Fecha de albarán", input.getValue("FECHADOC"));
	}

	private void buildTable() {
		final FontStyle style = FontStyle.HEADER;
		DateFormatter dateFormat = new DateFormatter();
		AmountFormatter discountFormat = new AmountFormatter(04, 2);
		table = new ReportTable(getArea(), FontStyle.BODY);
		table.addColumn("TEXTO", FontStyle.TEXT, -1);
		table.newLine();
		/* Define contract header columns. */
		table.addColumn("CONTRATO", style, "Contrato", new TextFormat(8));
		table.addSpace();
		table.addColumn("CLIENTE", style, new IntegerFormat(report.settings.getCompanyCode()));
		table.addSpace();
		table.addColumn("C.NOMBRE", style, "Cliente", -2);
		table.addSpace();
		table.addColumn("SERIE", style, "S", new TextFormat("WW"));
		table.addSpace();
		table.addColumn("FORMAPAGO", style, new IntegerFormat(2));
		table.addSpace();
		table.addColumn("F.NOMBRE", style, "Forma de pago", -1);
		table.addSpace();
		table.addColumn("DTOCOM", style, "Comercial", discountFormat);
		table.addSpace();
		table.addColumn("DTOESP", style, "Especial", discountFormat);
		table.addSpace();
		table.addColumn("DTOPPAG", style, "Pronto pago", discountFormat);
		table.addSpace();
		table.addColumn("TOTALBARAN", style, "Total albarán", new AmountFormatter(10, 2));
		table.addSpace();
		table.addColumn("MONEDA", FontStyle.CURRENCY, "", "WWW");
		// Keeps the contract header layout, which pageAt fills through fillRow and addTextLines
		// labels with addTitles.
		departmentRows = table.currentLine();
		/* Add discount and total labels. */
		table.newLine();
		// The label row starts at the DTOCOM column so that the centered discounts label sits over
		// the three discount columns, which addTextLines underlines from DTOCOM to DTOPPAG.
		table.moveTo(table.column("DTOCOM").x);
		table.addColumn("T.DTOS", -1, Alignment.CENTER);
		table.addSpace();
		table.setSpan(0, table.column("TOTALBARAN").x);
		table.addColumn("TOTAL", -1, Alignment.RIGHT);
		table.addSpace();
		table.setSpan(0, table.column("TOTALBARAN").x);
		table.addSpace();
		table.addSpace();
		table.addColumn("ARTICULO", FontStyle.DETAIL, "Artículo", new TextFormat(15));
		table.addSpace();
		table.addColumn("A.NOMBRE", "Descripción");
		table.addSpace();
		table.addColumn("FECHAINI", "F.inicio", dateFormat);
		table.addSpace();
		table.addColumn("FECHAFIN", "F.fin", dateFormat);
		table.addSpace();
		table.addColumn("UNIDADES", "Unidades", ColumnFactory.newScaledField(6, report.settings));
		table.addSpace();
		table.addColumn("PRECIO", "Precio", new AmountFormatter(9, 4));
		table.addSpace();
		table.addColumn("DESCUENTO", "Dto.", discountFormat);
		table.addSpace();
		table.addColumn("IMPORTE", "Importe", new AmountFormatter(8, 2));
		// Keeps the invoice line layout, which is used the same way as departmentRows but for rows
		// without a CLIENTE value.
		lineRows = table.currentLine();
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
		// Writes every queued filter line. Once the set is drained, later pages show only the
		// column titles.
		while (!textLines.isEmpty()) {
			target.setValue("TEXTO", textLines.next());
			target.nextLine();
		}
		/* Finish header with column labels. */
		target.setValue("T.DTOS", "% Descuentos");
		target.underline("DTOCOM", "DTOPPAG");
		target.addTitles(departmentRows);
		target.addTitles(lineRows);
		// If the page begins with an invoice line instead of a contract header, this adds a blank
		// line to match the one pageAt adds before each header.
		if (query.hasNext() && query.get("CLIENTE") == null)
			target.nextLine();
	}

	/** Adds invoice total details when invoicing is done. */
	private void addTotal(ReportTable target) {
		// Prints only after the last row is read, only once because total becomes null, and only
		// when at least two lines remain: one for the spacing line and one for the total. With a
		// single line left, the next page prints the total, since its loop finds no rows.
		if (!query.hasNext() && total != null && target.remainingLines() > 1) {
			target.nextLine();
			target.setValue("TOTAL", "Total facturación:");
			target.setValue("TOTALBARAN", total);
			target.setValue("MONEDA", report.settings.getGeneralParams().getCurrency());
			target.underline("TOTALBARAN", "MONEDA");
			total = null;
		}
	}

	@Override
	public PageBox pageAt(int index) {
		PageBox page = toPageBox();
		// Each page gets its own ReportTable built from the template, so the lines used on one
		// page do not carry over to the next.
		ReportTable pageTable = new ReportTable(table);
		addTextLines(pageTable); // add page's text lines
		// Measured after the header text, so only data rows and the total count as content when
		// the return value is chosen.
		final int before = pageTable.remainingLines();
		page.add(pageTable);
		while (query.hasNext() && pageTable.remainingLines() > 0) {
			if (query.get("CLIENTE") != null) {
				pageTable.nextLine();
				// A header that no longer fits breaks out before query.next(), so the same row
				// begins the next page.
				if (pageTable.remainingLines() < 1)
					break;
				// Add contract header row.
				ReportBase.fillRow(query, departmentRows, pageTable);
				total = total.add(query.getBigDecimal("IMPORTE"));
			} else {
				// Add invoice lines.
				ReportBase.fillRow(query, lineRows, pageTable);
			}
			query.next();
		}
		// A page that gained no rows and no total returns null.
		addTotal(pageTable);
		// Return page if it has at least one row that fit.
		return pageTable.remainingLines() < before ? page : null;
	}
}
