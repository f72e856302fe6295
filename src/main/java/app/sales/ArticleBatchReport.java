/*
 * Lays out a stock listing of batches grouped by article: filter text lines, column headings, then
 * one row per batch. The first batch of an article shows the article columns, later ones only
 * series, expiry and units, and an article with more than one batch gets a units total. Each
 * pageAt call copies the template table and continues from the shared query cursor and the
 * currentArticle, total and count fields, so pages must be requested in order.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

class ArticleBatchReport extends PageSource {

	private SQLQuery query;
	private ReportTable table;
	private ArrayList headerLayout;
	private FilterSet lines = new FilterSet();
	private String currentArticle;
	/**
	 * Units and batch count of the open article; endArticle prints a total only when count is
	 * above one.
	 */
	private BigDecimal total = Numbers.ZERO;
	private int count = 0;

	final ExpiryReport owner;

	/**
	 * owner is assigned before buildColumns because the units column format reads owner.options.
	 */
	ArticleBatchReport(ExpiryReport report, Rectangle rectangle, Connection connection, FieldMap source) {
		super(rectangle);
		owner = report;
		buildColumns(source);
		buildSummaryFields(source);
		query = report.buildDefaultQuery(connection);
	}

	private void buildColumns(FieldMap source) {
		TextFormat text = new TextFormat(15);
		ReportTable columns = table = new ReportTable(getSize(), FontStyle.STANDARD);

		columns.addColumn("ARTICULO", FontStyle.TEXT, "Artículo", text);
		columns.nextColumn();
		columns.addColumn("NOMBRE", "Descripción");
		columns.nextColumn();
		columns.addColumn("SERIE", FontStyle.TEXT, "Serie", text);
		columns.nextColumn();
		columns.addColumn("CADUCIDAD", "Caducidad", new DateFormatter());
		columns.nextColumn();
		columns.addColumn("UNIDADES", "Stock", ScaledNumberField.newScaledField(7, owner.options));

		// Taken before newRow so headerLayout holds only the five heading columns, used for the
		// printed headings and by fillRow in startArticle.
		headerLayout = columns.currentRowKeys();
		columns.newRow();
		columns.addCell("TOTAL", -1, Alignment.RIGHT);
		columns.nextColumn();
		columns.skipTo(0, columns.getBounds("UNIDADES").x);
		columns.addCell("TEXTO", FontStyle.TEXT);
		columns.newRow();
	}

	private void buildSummaryFields(FieldMap source) {
		lines.add("Fecha", source.getValue("FECHA"));
		lines.add("Artículo", source.getValue("ARTICULO"), source.getValue("ART_NOM"));
		lines.add("Familia", source.getValue("FAMILIA"), source.getValue("FAM_NOM"));
		lines.add("Almacén", source.getValue("ALMACEN"), source.getValue("ALM_NOM"));
		lines.finish();
	}

	private void printGroupHeader(ReportTable table) {
		while (!lines.isEmpty()) {
			table.setValue("TEXTO", (Object) lines.nextLine());
			table.printLine();
		}

		table.printHeaders(headerLayout);
	}

	private void addBatchRow(ReportTable table) {
		BigDecimal units = query.getBigDecimal("UNIDADES");
		// Example: batches of 5 and then 3 units leave total 8 and count 2.
		total = total.add(units);
		count++;

		table.setValue("SERIE", query.get("SERIE"));
		table.setValue("CADUCIDAD", query.get("CADUCIDAD"));
		table.setValue("UNIDADES", units);
		table.printUnderlined("SERIE", "UNIDADES");
		query.next();
	}

	/**
	 * Starts a new article from the current row: the total and count restart from this row's
	 * units, and fillRow prints the article columns with this first batch before advancing.
	 */
	private void startArticle(ReportTable table) {
		currentArticle = query.getString("ARTICULO");
		total = query.getBigDecimal("UNIDADES");
		count = 1;
		ReportBase.fillRow(query, headerLayout, table);
		query.next();
	}

	private void endArticle(ReportTable table) throws SQLException {
		if (currentArticle == null) {
			return;
		}

		if (count > 1) {
			table.setValue("TOTAL", (Object) "Total:");
			table.setValue("UNIDADES", total);
			table.printUnderlined("UNIDADES", "UNIDADES");
		}

		// a blank line separates articles that have (or will have) more than one batch
		if (table.remainingLines() > 0) {
			// A single-batch article still gets the blank line when the next two rows share the
			// same following article.
			if (count > 1
					|| (query.hasNext() && query.hasNext2() && query.getString("ARTICULO")
							.equals(query.getString2("ARTICULO")))) {
				table.printLine();
			}
		}

		// Resetting currentArticle makes a repeated call return early.
		currentArticle = null;
		total = Numbers.ZERO;
		count = 0;
	}

	@Override
	public PageBox pageAt(int index) throws SQLException {
		PageBox page = toPageBox();
		ReportTable pageTable = new ReportTable(table);

		printGroupHeader(pageTable);

		int rows = pageTable.remainingLines();
		page.add(pageTable);

		while (query.hasNext() && pageTable.remainingLines() > 0) {
			if (query.getString("ARTICULO").equals(currentArticle)) {
				addBatchRow(pageTable);

				continue;
			}

			endArticle(pageTable);

			// endArticle may use the last free lines, so the next article starts only if one is
			// left.
			if (pageTable.remainingLines() > 0) {
				startArticle(pageTable);
			}
		}

		// An article open when the page fills stays open and gets its batches on the next page; it
		// is closed here only when the data ends.
		if (!query.hasNext()) {
			endArticle(pageTable);
		}

		// rows was counted after the headings, so a page is returned only if a data line was
		// printed; otherwise null is returned.
		if (pageTable.remainingLines() < rows) {
			return page;
		}

		return null;
	}
}
