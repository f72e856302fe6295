/*
 * Paginates a client record report from a single stored procedure result. The result mixes record
 * rows (TABLA null) with follow-up table rows (TABLA set) that belong to the record before them.
 * pageAt turns each record row into a queue of section rows through the owner's listPage helpers,
 * then prints that queue, split remark lines and table notes as far as each page allows. Whatever
 * does not fit stays in the pending lists and is printed first on the next page. getHeader and
 * setHeader read the same pending state to open one PDF per record and to close it once the record
 * is fully printed.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;

class ClientSheetPage extends PageSource {
	final DetailPageFactory owner;
	private FieldMap row;
	private SQLQuery query;
	private ReportTable writer;
	/**
	 * pendingSections queues section rows built from the current record. pendingRemarks holds the
	 * lines of a split remarks text. pendingTableNotes holds notes of the last table row that did
	 * not fit on the page.
	 */
	private LinkedList pendingSections = new LinkedList();
	private LinkedList pendingRemarks;
	private LinkedList pendingTableNotes;

	ClientSheetPage(DetailPageFactory owner, Rectangle size, Connection con,
			FieldMap params) {
		super(size);
		this.owner = owner;

		row = new FieldMap(params);

		// This writer is only a template: pageAt copies it for every page, so the column design
		// set here by disenarFicha applies to all pages.
		writer = new ReportTable(getSize(), FontStyle.DETAIL);
		owner.listPage.disenarFicha(writer);
		query = new SQLQuery(con, "CALL INF_FICHAS_OPERCLIENTES (?)");
		query.set(1, owner.listPage.construirMapa(params));
		// The query runs once, and its cursor is shared by pageAt, getHeader and setHeader, so
		// every method sees the same current row.
		query.run();
	}

	private void writePendingTableNotes(ReportTable writer) {
		// Prints one note per line while the page has room, and is a no-op when the list is null
		// or empty. Notes that do not fit stay queued for the next page.
		while (writer.remainingLines() > 0 && pendingTableNotes != null
				&& !pendingTableNotes.isEmpty()) {
			writer.setValue("TABLA_OBSERV", pendingTableNotes.removeFirst());
			writer.newLine();
		}
	}

	private void writeTableRows(ReportTable writer, int pageLimit) {
		// prevTable is local, so the first table row printed in each call gets its heading again,
		// which repeats the heading when a table continues on a new page.
		String prevTable = null;

		while (writer.remainingLines() > 0 && query.hasNext()) {
			String table = query.getString("TABLA");

			// A null TABLA marks the next record, so table printing stops there and leaves that
			// row to pageAt and getHeader.
			if (table == null)
				return;

			if (!table.equals(prevTable)) {
				// A new table needs at least 5 free lines, so its heading is never left alone at
				// the page bottom; the row is not consumed and is retried on the next page.
				if (writer.remainingLines() < 5)
					return;

				// Fewer lines than pageLimit means something is already on the page, so a blank
				// separator line goes before the heading.
				if (writer.remainingLines() < pageLimit)
					writer.newLine();

				prevTable = table;

				owner.listPage.rellenarTablaSeguimiento(writer, query);
			}

			owner.listPage.rellenarFilaSeguimiento(writer, query);
			// Each row replaces the note list, and whatever the following call cannot print is
			// carried over through pendingTableNotes.
			pendingTableNotes = owner.listPage.crearObservacionesSeguimiento(
					writer, query);

			writePendingTableNotes(writer);

			// The cursor advances even if notes are still pending; those notes are printed at the
			// start of the next page.
			query.next();
		}
	}

	@Override
	public PageBox pageAt(int pageNum) throws SQLException {
		PageBox page = toPageBox();

		ReportTable writer = new ReportTable(this.writer);
		// pageLimit is the line count of an empty page, and later checks compare against it to
		// tell whether anything has been printed yet.
		int pageLimit = writer.remainingLines();
		page.add(writer);

		// Leftover table notes from the previous page are printed before anything else.
		writePendingTableNotes(writer);

		if (pendingSections.isEmpty()
				&& (pendingRemarks == null || pendingRemarks.isEmpty())) {
			// A null page tells the caller that paging has finished.
			if (!query.hasNext())
				return null;

			if (query.get("TABLA") == null) {
				// Ficha
				String obs = query.getString("OBSERV");

				owner.listPage.anadirCabecera(query, pendingSections);
				owner.listPage.anadirDatosGenerales(row, query, pendingSections);
				owner.listPage.anadirClasificaciones(query, pendingSections);
				owner.listPage.anadirObservaciones(row, obs, pendingSections);

				// The record row is consumed at once; its content is printed from pendingSections.
				query.next();

				writer.underline("SECCION", "SECCION");
				writer.newLine();
			} else {
				// Tabla
				writeTableRows(writer, pageLimit);
			}
		}

		while (writer.remainingLines() > 0
				&& (!pendingSections.isEmpty() || (pendingRemarks != null && !pendingRemarks
						.isEmpty()))) {
			// Remark lines are printed before any further section, so a split remarks text comes
			// out whole and in order.
			if (pendingRemarks != null && !pendingRemarks.isEmpty()) {
				writer.setValue("OBSERV", pendingRemarks.removeFirst());
				writer.newLine();
				continue;
			} else {
				FieldMap sec = (FieldMap) pendingSections.getFirst();

				if (!sec.isNull("SECCION")) {
					// A section title needs 3 free lines. The break leaves the section queued, so
					// it starts the next page instead.
					if (writer.remainingLines() < 3)
						break;

					if (writer.remainingLines() < pageLimit)
						writer.newLine();

					writer.setValue("SECCION", sec.get("SECCION"));
					writer.underline("SECCION", "SECCION");
				} else if (!sec.isNull("OBSERV")) {
					// Only the split lines are kept here: the section itself is removed below, and
					// the lines are printed by the following loop passes.
					pendingRemarks = writer.splitLines("OBSERV", sec
							.getString("OBSERV"));
				} else {
					for (int i = 1; i <= sec.size(); i++) {
						String col = sec.getNameAt(i);

						writer.setValue(col, sec.getAt(i));

						// etiquetas maps a column to another field name, and the cell is
						// highlighted when that field has a value in the same section row.
						String name = (String) owner.listPage.etiquetas.get(col);
						if (name != null && !sec.isNull(name))
							writer.highlight(col, col);
					}

					writer.newLine();
				}
			}

			// Each handled section leaves the queue. The remark and break paths never reach this
			// line.
			pendingSections.removeFirst();
		}

		// Once the record's sections are printed, its tables start on the same page if there is
		// room.
		if (writer.remainingLines() > 0 && pendingSections.isEmpty() && query.hasNext()) {
			if (query.get("TABLA") != null)
				writeTableRows(writer, pageLimit);
		}

		return page;
	}

	@Override
	public DocumentFile getHeader() {
		// A new file is opened only when the cursor sits on a record row and nothing from the
		// previous record is still pending.
		if (query.hasNext() && pendingSections.isEmpty()
				&& query.get("TABLA") == null
				&& (pendingRemarks == null || pendingRemarks.isEmpty())
				&& (pendingTableNotes == null || pendingTableNotes.isEmpty())) {
			Integer code = query.getInteger("CODIGO");
			String name = query.getString("NOMBREF");

			StringBuilder fileName = new StringBuilder();
			int len = name.length();

			// Keeps only spaces, letters and digits of NOMBREF. For example, "A.B. Norte" with
			// code 7 gives "AB Norte - 7.pdf".
			for (int i = 0; i < len; i++) {
				char ichar = name.charAt(i);

				if (ichar == ' ' || Character.isLetterOrDigit(ichar))
					fileName.append(ichar);
			}

			fileName.append(" - " + code + ".pdf");

			return owner.openDocument(fileName.toString());
		} else
			return null;
	}

	@Override
	public DocumentFile setHeader(DocumentFile file) {
		// The current file is kept while the record still has pending output or the next row is
		// one of its tables. Otherwise the file is closed and the next record's file is opened, or
		// null is returned at the end of the data.
		if (!pendingSections.isEmpty()
				|| (pendingRemarks != null && !pendingRemarks.isEmpty())
				|| (pendingTableNotes != null && !pendingTableNotes.isEmpty())
				|| (query.hasNext() && query.get("TABLA") != null))
			return file;
		else {
			file.close();

			return (query.hasNext() ? getHeader() : null);
		}
	}

}
