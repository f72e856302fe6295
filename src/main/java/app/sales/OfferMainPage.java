/*
 * Builds a purchase document print from one stored-procedure call. The constructor runs the query,
 * copies the header columns into session.headerData, then walks the remaining rows into a flat
 * rows list and counts the pages. In that list a null is a blank line, a String is a wrapped text
 * line and a FieldMap is a record, with carry-over rows inserted at page ends. pageAt then
 * consumes rows and footerRows through two cursors, one page per call, and places the tax totals
 * once everything else is printed. It repeats the whole sequence for each extra copy.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import lib.util.NumericHolder;
import lib.util.XArray;
import lib.util.XMap;

class OfferMainPage extends PageSource {

	/**
	 * Each entry fills one line of the items table, so rows.size() % rowCount() is the position on
	 * the current page.
	 */
	private XArray rows = new XArray();
	private XArray footerRows = new XArray();
	/**
	 * True until the totals block of the current copy has been placed, so hasPendingRows stays
	 * true while only the totals remain; it is set back to true for each new copy.
	 */
	private boolean pending = true;
	/**
	 * copyCount extra copies follow the first print; copyIndex counts those started, with 0
	 * meaning the first print.
	 */
	private int copyCount;
	private int copyIndex;
	private int rowCursor;
	private int footerCursor;
	/**
	 * Page number within the current copy, printed as lineOnPage / totalPages.
	 */
	private int lineOnPage;
	private int totalPages;
	/**
	 * Due-date records held back from rows and placed at the head of the summary block.
	 */
	private ArrayList extraRecords = new ArrayList();
	final PurchaseInvoiceReport2 session;

	OfferMainPage(PurchaseInvoiceReport2 session, Rectangle rectangle, XMap map) throws SQLException {
		super(rectangle);
		this.session = session;
		copyCount = map.getInteger("NUMCOPIAS");
		// The parameters are fetched only when the session has none yet.
		if (session.service == null)
			session.service = session.context().getParams();
		loadHeader(map);
		fillRecordFields();
		// settings must exist before buildRows and readRecord, which take the table geometry, the
		// discount label and the flags from it.
		session.settings = new InvoiceLayout(session, rectangle);
		// The header columns were read from the current row; advancing leaves the query on the
		// line rows that buildRows reads.
		session.query().next();
		buildRows();
		computePages();
	}

	private void loadHeader(XMap map) {
		XArray array = new XArray();
		array.add(map.getInteger("PROVEEDOR"));
		array.add(map.getDate("FECHA"));
		array.add(map.getString("NUMERO"));
		array.add(map.getInteger("FORMATO"));
		SQLQuery query = session.prepareQuery("CALL INF_COMFACPRN (?)");
		query.set(1, array);
		query.run();
		session.setQuery(query);
	}

	private void fillRecordFields() {
		SQLQuery query = session.query();
		int headerCount = session.headerData.size();
		for (int i = 1; i <= headerCount; i++)
			session.headerData.setAt(i, query.get(session.headerData.nameAt(i)));
	}

	private void buildRows() throws SQLException {
		SQLQuery query = session.query();
		// columns is the number of lines per page of the items table; limit keeps the last two
		// lines free, and the carry-over row goes on the very last one.
		int columns = session.settings.itemsTable.rowCount();
		int limit = columns - 2;
		// totals and subtotal are never reset, so each carry-over row shows the cumulative figures
		// up to that point.
		Map totals = session.newTotals();
		NumericHolder subtotal = new NumericHolder(Numbers.ZERO);
		addBoldLabel(session.settings.rectifDay, session.headerData.getString("RECTIFD"));
		addBoldLabel(session.settings.rectifMonth, session.headerData.getString("RECTIFM"));
		if (ReportBase.needsSpacer(rows, session.settings.itemsTable))
			rows.add(null);
		while (query.hasNext()) {
			// Recomputed from rows.size() for each record, so the padding added by addSubtotalRow
			// is taken into account.
			int lineCount = rows.size() % columns;
			int added = 0;
			FieldMap record = readRecord();
			LinkedList list = null;
			// a date without a name is a due date, listed with the totals
			if (!record.isEmpty("FECHA") && record.isEmpty("NOMBRE")) {
				if (session.settings.dueDateEnabled)
					extraRecords.add(record);
				query.next();
				continue;
			}
			if (!record.isEmpty("TITULO")) {
				added++;
			} else {
				list = session.settings.itemsTable.wrap("NOMBRE", record.getString("NOMBRE"));
				// A description wrapped over several lines gets a trailing blank line when
				// query.hasNext2() reports a further row, unless saveFlag is set.
				if (!session.settings.saveFlag && list.size() > 1 && query.hasNext2())
					list.add(null);
				added++;
			}
			// Break before the record when its first line would overrun the page, or would pass
			// limit while more rows follow. For example, with 40 lines limit is 38: at lineCount
			// 38 with another row pending the carry-over is written first, but at 37 the record
			// still fits.
			if (lineCount + added > columns || lineCount + added > limit && query.hasNext2()) {
				addSubtotalRow(totals, subtotal);
				lineCount = 0;
			}
			// Totals are added after any carry-over, so a carry-over shows only the lines printed
			// before it.
			accumulateTotals(record, totals, subtotal);
			if (!record.isEmpty("TITULO")) {
				rows.add(record);
			} else {
				if (!record.isEmpty("UNIDADES")) {
					// The record carries the first wrapped line in NOMBRE. A line without units
					// adds no record, only its wrapped text, although its figures were already
					// accumulated.
					record.put("NOMBRE", list.isEmpty() ? "" : list.removeFirst());
					rows.add(record);
					lineCount++;
				}
				while (!list.isEmpty()) {
					if (lineCount < limit) {
						String text = (String)list.removeFirst();
						// A null or empty line that would open a page is dropped, so pages don't
						// start blank.
						if (lineCount > 0 || text != null && text.length() > 0) {
							rows.add(text);
							lineCount++;
						}
					}
					// Reaching limit in the middle of a description writes the carry-over, and the
					// text continues on the next page.
					if (lineCount >= limit) {
						addSubtotalRow(totals, subtotal);
						lineCount = 0;
					}
				}
			}
			query.next();
		}
		// Observations follow the lines, after a spacer if needed.
		addTextLines(session.headerData.getString("OBSERV"), true);
		collectFooter();
		addSummaryRows(totals);
	}

	private FieldMap readRecord() {
		SQLQuery query = session.query();
		FieldMap record = session.lineData.newRecord();
		for (String s : (ArrayList<String>) session.lineFields)
			record.put(s, query.get(s));
		String text = record.getString("NOMBRE");
		// When a discount label is configured and the formatted discount is too wide for its
		// column, it moves onto an extra line under the description and the column shows "...".
		String discount = DiscountGroup.formatDiscounts(record, session.settings.decimalComma);
		if (session.settings.discount != null && discount != null && !session.settings.itemsTable.fits("DESCUENTO", discount)) {
			String label = text + "\n" + session.settings.discount + ":  " + discount;
			discount = "...";
			record.put("NOMBRE", label);
		}
		record.put("DESCUENTO", discount);
		return record;
	}

	private void addBoldLabel(String label, String text) {
		// Labels print only on a rectified layout and only when there is text to show.
		if (session.settings.rectified && text != null && text.length() > 0) {
			FieldMap record = session.lineData.newRecord();
			record.put("NEGRITA", label + ":");
			rows.add(record);
			addTextLines(text, false);
		}
	}

	private void addTextLines(String text, boolean withSpacer) {
		if (text != null) {
			if (withSpacer && ReportBase.needsSpacer(rows, session.settings.itemsTable))
				rows.add(null);
			int columns = session.settings.itemsTable.rowCount();
			for (String line : (LinkedList<String>)session.settings.itemsTable.wrap("NOMBRE", text)) {
				// Empty wrapped lines are skipped where they would be the first line of a page.
				if (line.length() != 0 || rows.size() % columns > 0)
					rows.add(line);
			}
		}
	}

	private void collectFooter() {
		footerRows.addAll(ReportBase.splitLines(session.settings.itemsTable, session.settings.observations));
		if (session.settings.paymentMethodEnabled)
			footerRows.addAll(ReportBase.splitLines(session.settings.itemsTable, session.headerData.getString("FPOBSERV")));
	}

	private void accumulateTotals(FieldMap record, Map totals, NumericHolder subtotal) {
		// Each key adds the record's value of the same name, as Integer or BigDecimal depending on
		// the record value's type. Null values are skipped, and the running entry must already
		// hold the same type.
		for (Map.Entry entry : (Set<Map.Entry>)totals.entrySet()) {
			Object value = record.get((String)entry.getKey());
			if (value != null)
				if (value instanceof Integer)
					entry.setValue((Integer)entry.getValue() + (Integer)value);
				else
					entry.setValue(((BigDecimal)entry.getValue()).add((BigDecimal)value));
		}
		// IMPORTE accumulates separately into the running subtotal shown on carry-over rows.
		BigDecimal amount = record.getDecimal("IMPORTE");
		if (amount != null)
			subtotal.add(amount);
	}

	private void addSubtotalRow(Map totals, NumericHolder subtotal) {
		// Pads with blank lines so the carry-over lands on the last line: with 40 lines and 35
		// used, four nulls fill positions 35 to 38 and the record takes 39.
		int filled = rows.size() % session.settings.itemsTable.rowCount();
		int last = session.settings.itemsTable.rowCount() - 1;
		while (filled++ < last)
			rows.add(null);
		FieldMap record = session.lineData.newRecord();
		record.put("TITULO", session.settings.carryOver + ":");
		for (Map.Entry entry : (Set<Map.Entry>)totals.entrySet())
			record.put((String)entry.getKey(), entry.getValue());
		record.put("IMPORTE", subtotal.getValue());
		rows.add(record);
	}

	private void addPendingRecords(XArray array) {
		if (!extraRecords.isEmpty()) {
			for (FieldMap record : (ArrayList<FieldMap>)extraRecords)
				array.add(record);
			// A blank line separates the due dates from the totals that follow.
			array.add(null);
		}
	}

	private void addSummaryRows(Map totals) {
		XArray array = new XArray();
		addPendingRecords(array);
		addTotalSection(array, session.settings.total, totals, session.headerData.getDecimal("BRUTO"));
		addPercentTotal(array, session.settings.ivaFormat, session.settings.commercialDiscount, session.headerData.getDecimal("XDTOCOM"), session.headerData.getDecimal("DTOCOM"));
		addPercentTotal(array, session.settings.ivaFormat, session.settings.specialDiscount, session.headerData.getDecimal("XDTOESP"), session.headerData.getDecimal("DTOESP"));
		addPercentTotal(array, session.settings.ivaFormat, session.settings.paymentDiscount, session.headerData.getDecimal("XDTOPPAG"), session.headerData.getDecimal("DTOPPAG"));
		addSimpleTotal(array, session.settings.carriage, session.headerData.getDecimal("PORTES"));
		addSimpleTotal(array, session.settings.packaging, session.headerData.getDecimal("EMBALAJES"));
		addPercentTotal(array, session.settings.ivaFormat, session.settings.expenses, session.headerData.getDecimal("PGASFIN"), session.headerData.getDecimal("GASTOSF"));
		ReportBase.appendSummary(rows, array, footerRows, session.settings.itemsTable, 110);
	}

	private void addTotalSection(XArray array, String label, Map totals, BigDecimal amount) {
		// Shown when there are column totals or a non-zero amount; addSimpleTotal passes no
		// totals, so its lines appear only for non-zero amounts.
		if (totals != null && !totals.isEmpty() || amount.signum() != 0) {
			FieldMap record = session.lineData.newRecord();
			array.add(record);
			record.put("TITULO", label + ":");
			if (totals != null) {
				for (Map.Entry entry : (Set<Map.Entry>)totals.entrySet())
					record.put((String)entry.getKey(), entry.getValue());
			}
			record.put("IMPORTE", amount);
		}
	}

	private void addSimpleTotal(XArray array, String label, BigDecimal amount) {
		addTotalSection(array, label, null, amount);
	}

	private void addPercentTotal(XArray array, AmountFormatter formatter, String label, BigDecimal rate, BigDecimal amount) {
		// A percentage line appears when either its rate or its amount is non-zero, and the
		// formatted rate plus " %" is appended to the label.
		if (rate.signum() != 0 || amount.signum() != 0)
			addSimpleTotal(array, label + "  " + formatter.format(rate) + " %", amount);
	}

	private void computePages() {
		// Counted once over all rows and footer lines; every copy reuses the same total.
		totalPages = ReportBase.countPages(rows, footerRows, session.settings.itemsTable, 110);
		lineOnPage = 0;
	}

	private boolean hasNoMore() {
		// Printing ends when the query has no further row and no rows, footer lines, totals or
		// copies remain.
		return !session.query().hasNext() && !hasMore();
	}

	private boolean hasMore() {
		return hasPendingRows() || hasMoreCopies();
	}

	private boolean hasPendingRows() {
		return rowCursor < rows.size() || footerCursor < footerRows.size() || pending;
	}

	private boolean hasMoreCopies() {
		return copyIndex < copyCount;
	}

	private PageBox reuseCachedPage(int i) {
		// The page index is recorded in session.pager before the shared duplex page is returned.
		session.pager.add(i);
		return session.settings.duplexPage;
	}

	private void advancePage(int i) {
		// Within a copy the page number advances. Once a copy is exhausted the cursors rewind,
		// pending is restored and the next copy starts at page 1.
		if (hasPendingRows())
			lineOnPage++;
		else if (hasMoreCopies()) {
			pending = true;
			footerCursor = 0;
			rowCursor = 0;
			lineOnPage = 1;
			copyIndex++;
		} else
			throw new AssertionError();
		// Integer.MAX_VALUE marks pageLimit as unset, so only the index of the first page of the
		// first extra copy is stored.
		if (copyIndex > 0 && session.pageLimit == Integer.MAX_VALUE)
			session.pageLimit = i;
	}

	private void addHeaderBlock(PageBox page) {
		ReportTable table = session.settings.sellerTable.newRow();
		String nameF;
		// Each non-null address part is set into TEXTO; postal code and town share one value,
		// separated by two spaces.
		if ((nameF = session.headerData.getString("NOMBREF")) != null)
			table.set("TEXTO", (Object)nameF);
		String nameC;
		if ((nameC = session.headerData.getString("NOMBREC")) != null)
			table.set("TEXTO", (Object)nameC);
		String address;
		if ((address = session.headerData.getString("DOMICILIO")) != null)
			table.set("TEXTO", (Object)address);
		String address2;
		if ((address2 = session.headerData.getString("DOMICILIO2")) != null)
			table.set("TEXTO", (Object)address2);
		String postalCode = session.headerData.getString("CPOSTAL");
		String city = session.headerData.getString("POBLACION");
		if (postalCode != null || city != null) {
			StringBuilder builder = new StringBuilder();
			if (postalCode != null)
				builder.append(postalCode + "  ");
			if (city != null)
				builder.append(city);
			table.set("TEXTO", (Object)builder.toString());
		}
		String province;
		if ((province = session.headerData.getString("PROVINCIA")) != null)
			table.set("TEXTO", (Object)province);
		String country;
		if ((country = session.headerData.getString("PAIS")) != null)
			table.set("TEXTO", (Object)country);
		// The supplier code is drawn right-aligned at the bottom of the address table's bounds.
		Cell cell = new Cell(table.bounds());
		cell.align(Alignment.RIGHT, VerticalAlignment.BOTTOM);
		cell.setValue((Object)("C\u00f3d: " + session.headerData.get("PROVEEDOR") + " "));
		page.add(table);
		page.add(cell);
	}

	private void addPageInfo(PageBox page) {
		ReportTable table = session.settings.headerTable.newRow();
		table.set("FACTURA", session.headerData.get("NUMERO"));
		table.set("FECHA", session.headerData.getDate("FECHA"));
		table.set("PAGINA", (Object)(lineOnPage + "  /  " + totalPages));
		table.setOptional("DNICIF", session.headerData.get("DNICIF"));
		page.add(table);
	}

	protected void clearEmptyFields(ReportTable table) {
		table.newRow();
		for (String field : new String[]{"ARTSERIE", "SUREFERENCIA", "CAJAS", "UNICAJA", "UNIDADES", "MEDIDA", "PRECIO", "DESCUENTO", "NETO", "IMPORTE"}) {
			if (table.isBlank(field))
				table.blankColumn(field, field);
		}
	}

	private void addDetailPage(PageBox page, ReportTable table) {
		addDetailRows(table);
		addFooterRows(table);
		addFooterIfLast(page, table);
	}

	private void addDetailRows(ReportTable table) {
		// TITULO and NEGRITA reuse the span of NOMBRE, so titles and bold labels print in the
		// description area.
		Rectangle rectangle = table.columnBounds("NOMBRE");
		table.placeColumn("TITULO", rectangle.x, rectangle.width, Alignment.RIGHT);
		table.placeStyledColumn("NEGRITA", FontStyle.LABEL, rectangle.x, rectangle.width);
		table.alignStyledColumn("VENCIMIENTO", FontStyle.LABEL, -1, Alignment.RIGHT);
		table.formatColumn("XVENCIMIENTO", FontStyle.LABEL, session.settings.baseFormat);
		table.setTextArea(rectangle);
		// Stops when rows run out or the table is full; rowCursor keeps its place for the next
		// page.
		while (rowCursor < rows.size() && table.freeRows() > 0) {
			Object value = rows.get(rowCursor++);
			FieldMap record = value instanceof FieldMap ? (FieldMap)value : null;
			// Strings and nulls, the blank lines, go into NOMBRE.
			if (record == null) {
				table.set("NOMBRE", (Object)(String)value);
				table.newRow();
			} else if (!record.isEmpty("FECHA") && record.isEmpty("NOMBRE")) {
				table.set("VENCIMIENTO", (Object)(session.settings.dueDateText + "  " + session.settings.dueDate.format(record.get("FECHA")) + ":  "));
				table.set("XVENCIMIENTO", record.get("IMPORTE"));
				table.markColumn("XVENCIMIENTO", "XVENCIMIENTO");
			} else if (!record.isEmpty("TITULO")) {
				table.set("TITULO", record.get("TITULO"));
				table.setOptional("CAJAS", record.get("CAJAS"));
				table.setOptional("UNICAJA", record.get("UNICAJA"));
				table.setOptional("UNIDADES", record.get("UNIDADES"));
				table.set("IMPORTE", record.get("IMPORTE"));
				clearEmptyFields(table);
			} else if (!record.isEmpty("NEGRITA")) {
				table.set("NEGRITA", record.get("NEGRITA"));
				table.newRow();
			} else {
				table.setOptional("ARTICULO", record.get("ARTICULO"));
				table.set("NOMBRE", record.get("NOMBRE"));
				table.setOptional("ARTSERIE", record.get("ARTSERIE"));
				table.setOptional("CAJAS", record.get("CAJAS"));
				table.setOptional("UNICAJA", record.get("UNICAJA"));
				BigDecimal units = record.getDecimal("UNIDADES");
				// A zero quantity prints only the text columns; a zero or missing price hides
				// price, discount, net, amount and VAT.
				if (units.signum() != 0) {
					table.setOptional("UNIDADES", units);
					table.setOptional("MEDIDA", record.get("MEDIDA"));
					BigDecimal price = record.getDecimal("PRECIO");
					if (price != null && price.signum() != 0) {
						table.setOptional("PRECIO", price);
						table.setOptional("DESCUENTO", record.get("DESCUENTO"));
						table.setOptional("NETO", record.get("NETO"));
						table.setOptional("IMPORTE", record.get("IMPORTE"));
						table.setOptional("IVAPOR", record.get("IVAPOR"));
					}
				}
				table.newRow();
			}
		}
	}

	private void addFooterRows(ReportTable table) {
		// fillFooter returns the new footer position, so footer lines carry over to following
		// pages.
		footerCursor = ReportBase.fillFooter(rows, rowCursor, footerRows, footerCursor, table);
	}

	private void addFooterIfLast(PageBox page, ReportTable table) {
		// Totals print once per copy, and only after every row and footer line has been placed.
		if (rowCursor < rows.size() || footerCursor < footerRows.size() || !pending)
			return;
		// Without room the totals wait: pending stays true, so hasPendingRows asks for another
		// page and they are placed there.
		if (!ReportBase.hasRoom(table, 110))
			return;
		page.add(session.settings.nextPage);
		addTaxSummary(page);
		fillTemplate(page, session.settings.paymentFormTable);
		pending = false;
	}

	private void addTaxSummary(PageBox page) {
		ReportTable table = session.settings.totalsTable.newRow();
		BigDecimal baseEx = session.headerData.getDecimal("BASEEX");
		// The exempt base takes its own row only when it is non-zero.
		if (baseEx.signum() != 0) {
			table.set("BASE", baseEx);
			table.newRow();
		}
		// Up to four VAT brackets, each printed only with a non-zero base; the surcharge columns
		// are filled only for a non-zero surcharge.
		for (int i = 1; i <= 4; i++) {
			BigDecimal base = session.headerData.getDecimal("IVABIM" + i);
			if (base.signum() != 0) {
				table.set("BASE", base);
				table.set("IVAPOR", session.headerData.get("IVAPOR" + i));
				table.set("IVAIMP", session.headerData.getDecimal("IVAIMP" + i));
				BigDecimal surcharge = session.headerData.getDecimal("RECIMP" + i);
				if (surcharge.signum() != 0) {
					table.set("RECPOR", session.headerData.get("RECPOR" + i));
					table.set("RECIMP", surcharge);
				}
				table.newRow();
			}
		}
		page.add(table);
		String currency = session.headerData.getString("MONEDA");
		BigDecimal retention = session.headerData.getDecimal("RETIMP");
		BigDecimal total = computeGrandTotal();
		// With no retention a single total is shown; otherwise both the total and the net after
		// retention appear, e.g. a total of 1262 and a retention of 150 give 1112.
		if (retention.signum() == 0) {
			String text = session.settings.baseFormat.format(total) + "  " + currency;
			page.add(session.settings.totalsBlock);
			page.add(new TextBlock(session.settings.totalsLine, " " + text + " ", FontStyle.TOTAL));
		} else {
			page.add(session.settings.splitTotalsBlock);
			ReportTable retentionBaseTable = session.settings.retentionBaseTable.newRow();
			retentionBaseTable.set("RETBASE", session.headerData.getDecimal("RETBASE"));
			page.add(retentionBaseTable);
			ReportTable retentionIvaTable = session.settings.retentionIvaTable.newRow();
			retentionIvaTable.set("RETPOR", session.headerData.get("RETPOR"));
			page.add(retentionIvaTable);
			ReportTable retentionSurchargeTable = session.settings.retentionSurchargeTable.newRow();
			retentionSurchargeTable.set("RETIMP", retention);
			page.add(retentionSurchargeTable);
			BigDecimal net = total.subtract(retention);
			String totalText = session.settings.baseFormat.format(total) + " " + currency;
			String netText = session.settings.baseFormat.format(net) + " " + currency;
			page.add(new TextBlock(session.settings.leftHalfLine, " " + totalText + " ", FontStyle.SPLIT_TOTAL));
			page.add(new TextBlock(session.settings.rightHalfLine, " " + netText + " ", FontStyle.SPLIT_TOTAL));
		}
	}

	private void fillTemplate(Bounds bounds, FieldSource source) {
		FieldSet fields = source.fields();
		bounds.attach(fields);
		// Each template field takes the header value of the same name; decimals are formatted with
		// ivaFormat, and null values leave the field untouched.
		Iterator iterator = fields.names();
		while (iterator.hasNext()) {
			String field = (String)iterator.next();
			Object value = session.headerData.get(field);
			if (value != null) {
				if (value instanceof BigDecimal)
					fields.set(field, (Object)session.settings.ivaFormat.format(value));
				else
					fields.set(field, value);
			}
		}
	}

	private BigDecimal computeGrandTotal() {
		// BASEEX plus base, VAT and surcharge of each bracket with a non-zero base: BASEEX 0,
		// IVABIM1 1000, IVAIMP1 210 and RECIMP1 52 give 1262.
		BigDecimal total = session.headerData.getDecimal("BASEEX");
		for (int i = 1; i <= 4; i++) {
			BigDecimal base = session.headerData.getDecimal("IVABIM" + i);
			if (base.signum() != 0) {
				BigDecimal iva = session.headerData.getDecimal("IVAIMP" + i);
				BigDecimal surcharge = session.headerData.getDecimal("RECIMP" + i);
				total = total.add(base).add(iva).add(surcharge);
			}
		}
		return total;
	}

	@Override
	public PageBox pageAt(int i) {
		if (hasNoMore())
			return null;
		// Between copies, when duplexPage is set, an even index gets the cached page instead of
		// the next copy's first page, so each extra copy starts at an odd index.
		if (!hasPendingRows() && session.settings.duplexPage != null && i % 2 == 0)
			return reuseCachedPage(i);
		ReportTable table = session.settings.itemsTable.newRow();
		PageBox page = session.settings.createPage();
		page.add(table);
		// Must run before the header and info blocks, since it sets the page number they print and
		// rewinds the cursors for a new copy.
		advancePage(i);
		addHeaderBlock(page);
		addPageInfo(page);
		addDetailPage(page, table);
		// Pages of extra copies get the copies stamp over the items table.
		if (copyIndex > 0 && i >= copyIndex)
			ReportBase.stampCopy(table, 110, session.settings.copies);
		return page;
	}
}
