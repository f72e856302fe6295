/*
 * Fills report pages for the transfer note listing from the procedure's result rows. A template
 * ReportTable holds the summary column, a header row per note and, when detail is on, an indented
 * article row; each pageAt call copies the template, prints pending summary lines and headers,
 * then continues the notes. pageIndex is unused: the rows, pending observations and summary are
 * consumed across calls, so each call continues where the previous one stopped.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedList;

public class TransferNotePage extends PageSource {
	private boolean detailed;
	private SQLQuery rows;
	private ReportTable table;
	private ArrayList headerRows;
	private ArrayList detailRows;
	private FilterSet summaryBuilder;
	private LinkedList pendingObservations;

	final TransferNoteListing owner;

	protected TransferNotePage(TransferNoteListing listing, Rectangle pageSize, Connection dbConnection,
			FieldMap params) {
		super(pageSize);
		summaryBuilder = new FilterSet();
		pendingObservations = new LinkedList();
		owner = listing;
		// detailed must be set before buildTable, which adds the article row only when it is true.
		detailed = params.getBoolean("DETALLAR");
		addSummary(params);
		buildTable(params);
		rows = listing.runQuery(dbConnection, params);
	}

	protected void addSummary(FieldMap filterParams) {
		summaryBuilder.addRange("Fecha", filterParams.get("FECHAINI"), filterParams.get("FECHAFIN"));
		addSummaryLine("Almacén de salida", filterParams, "ALMSAL");
		addSummaryLine("Almacén de entrada", filterParams, "ALMENT");
		addSummaryLine("Artículo", filterParams, "ARTICULO");
		// The family line appears only when no article was chosen.
		if (filterParams.isBlank("ARTICULO"))
			addSummaryLine("Familia", filterParams, "FAMILIA");
		summaryBuilder.addClassification(owner.classifier, "artículos");
		summaryBuilder.finish();
	}

	protected void addSummaryLine(String description, FieldMap filterParams, String baseName) {
		summaryBuilder.addLine(description, filterParams.get(baseName), filterParams.get(baseName + "_NOM"));
	}

	private void buildTable(FieldMap filterParams) {
		IntegerFormat yearFormat = new IntegerFormat(4);
		TextFormat codeFormat = new TextFormat(15);
		table = new ReportTable(getSize(), FontStyle.TABLE_BODY);
		table.addColumn("TEXTO", FontStyle.ITALIC_TEXT);
		table.startRow();
		table.addColumn("ANYO", "Año", yearFormat);
		table.addSeparator();
		table.addColumn("NUMERO", "Nº", new IntegerFormat(6));

		table.addSeparator();
		table.addColumn("FECHA", "Fecha", new DateFormatter());
		table.addSeparator();
		table.addColumn("ALMSAL", "Alm.sal.", yearFormat);
		table.addSeparator();
		table.addColumn("ALMENT", "Alm.ent.", yearFormat);
		table.addSeparator();
		table.addColumn("OBSERV", FontStyle.CODE_COLUMN, "Observaciones");
		headerRows = table.finishRow();
		table.startRow();
		if (detailed) {
			// Detail lines start below the date column of the header.
			table.setIndent(table.getColumnBounds("FECHA").x);
			table.addColumn("ARTICULO", FontStyle.CODE_COLUMN, "Artículo", codeFormat);
			table.addSeparator();
			table.addColumn("NOMBRE", "Descripción");
			table.addSeparator();
			table.addColumn("ARTSERIE", FontStyle.CODE_COLUMN, "Serie", codeFormat);
			table.addSeparator();
			table.addColumn("CAJAS", "Cajas", new IntegerFormat(6));
			table.addSeparator();
			table.addColumn("UNIDADES", "Unidades", ScaledNumberField.newScaledField(7, owner.context));
			detailRows = table.finishRow();
			table.startRow();
		}
	}

	private void fillRows(ReportTable reportTable) {
		// Draining the summary queue means only the first page prints the filter lines.
		while (!summaryBuilder.isEmpty()) {
			reportTable.setValue("TEXTO", (Object) summaryBuilder.poll());
			reportTable.writeLine();
		}
		reportTable.addHeader(headerRows);
		if (detailed) {
			reportTable.addHeader(detailRows);
		}
	}

	private void fillObservations(ReportTable reportTable) {
		boolean observationsAvailable = !pendingObservations.isEmpty();
		while (reportTable.getFreeLines() > 0 && !pendingObservations.isEmpty()) {
			reportTable.setValue("OBSERV", pendingObservations.removeFirst());
			// No line is written after the last piece, which stays in the current row for nextRow
			// to finish; if the page fills first, the rest stays in pendingObservations for the
			// next page.
			if (!pendingObservations.isEmpty()) reportTable.writeLine();
		}
		if (observationsAvailable && reportTable.getFreeLines() > 0) {
			reportTable.nextRow();
		}
	}

	private void fillRow(ReportTable table) {
		// Rows without ANYO are article lines of the current note.
		if (rows.get("ANYO") == null) {
			ReportBase.printDetail(rows, detailRows, table);
		} else {

			if (detailed) {
				// Returning before rows.next() makes the same note start the next page rather than
				// the bottom line of this one.
				if (table.getFreeLines() < 2) {
					table.fillPage();
					return;
				}
				table.nextRow();
			}
			table.setValue("ANYO", rows.get("ANYO"));
			table.setValue("NUMERO", rows.get("NUMERO"));

			table.setValue("FECHA", rows.get("FECHA"));
			table.setValue("ALMSAL", rows.get("ALMSAL"));
			table.setValue("ALMENT", rows.get("ALMENT"));
			// An empty split finishes the row at once with nextRow.
			pendingObservations = table.splitText("OBSERV", rows.getString("OBSERV"));
			if (pendingObservations.isEmpty()) {
				table.nextRow();
			} else {
				fillObservations(table);
			}
		}
		rows.next();
	}

	@Override
	public PageBox pageAt(int pageIndex) {
		PageBox page = toPageBox();
		ReportTable table = new ReportTable(this.table);
		fillRows(table);
		// If no line is written, getFreeLines still equals this count and pageAt returns null,
		// which ends the report.
		int initialRowCount = table.getFreeLines();
		page.add(table);
		// Observation pieces left over from the previous page come before any new row.
		fillObservations(table);
		while (table.getFreeLines() > 0 && rows.hasNext()) {
			fillRow(table);
		}
		return table.getFreeLines() < initialRowCount ? page : null;
	}
}
