/*
 * Turns the rows of one stored-procedure result into printed invoice pages, and mails each
 * finished invoice's PDF with an exported XML file. The constructor runs the query once. Each
 * pageAt call either continues the current invoice or, through layoutPass, reads the next header
 * row and lays its line rows out into the cells and overflow lists; fillRows and addTbaiStamp then
 * drain those lists page by page through cellIndex and overflowIndex. The pending flag keeps an
 * invoice open until addFinalSection draws the tax, total and address footer, and
 * copies/copiesDone replay the same layout for repeat passes. While pages or copies remain,
 * setFooter returns the open document unchanged; otherwise it closes the document, mails and
 * archives it, and opens the next one.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import lib.util.CloseableHolder;
import lib.util.FileAttachment;
import lib.util.SmtpSession;
import lib.util.NumericHolder;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

/**
 * Header rows (ANYO set) and the line rows after each of them come from a single result, so the
 * query position is shared state: beginRecord must run on a header row, and layoutRows stops at
 * the next one.
 */
class InvoiceJob extends PageSource
{
	/**
	 * Shared with the report: headerFields holds the current invoice header, rowIndex caches forms
	 * by FORMATO and rows holds the page slots.
	 */
	final InvoiceReport owner;
	/**
	 * Laid-out body lines of the current invoice. A FieldMap is a data, total or heading row, a
	 * String is a wrapped name line and null prints an empty line; the position modulo the table's
	 * line count gives the line on the page.
	 */
	private XArray		cells;
	/**
	 * Lines printed after all cells, holding the observations and the summary output;
	 * ReportBase.fillOverflow consumes them from overflowIndex.
	 */
	private XArray		overflow;
	/**
	 * Set by layoutPass and advancePage, and cleared only once addFinalSection has drawn the
	 * footer. Until then hasPendingRows stays true, so another page is produced whenever the
	 * footer did not fit.
	 */
	private boolean		pending;
	/**
	 * Empty page that getFormat makes for duplex forms. pageAt returns it for an even index once
	 * the pass has nothing pending, so each pass ends on an even index.
	 */
	private PageBox		cachedPage;
	/**
	 * Extra passes to print: NUMCOPIAS when mode is null, else 0. copiesDone counts the copy
	 * passes already started and begins at 1 in "Copias" mode.
	 */
	private int			copies;
	private int			copiesDone;
	/**
	 * Read positions into cells and overflow. They persist between pageAt calls so each page
	 * resumes where the previous one stopped, and they are reset to 0 for every new pass.
	 */
	private int			cellIndex;
	private int			overflowIndex;
	/**
	 * Page number within the current pass and its total, shown in the header. They differ from the
	 * pageIndex parameters, which count pages across the whole job.
	 */
	private int			pageIndex;
	private int			pageCount;
	/**
	 * Value of OBTENER: null means a normal print with NUMCOPIAS copies, and "Copias" means copies
	 * only.
	 */
	private Object		mode;
	/**
	 * Passed unchanged to exportInvoiceXml for every invoice.
	 */
	private byte[]		password;
	private SQLQuery	query;
	/**
	 * Due-date rows (FECHA set, NOMBRE null) collected in layoutRows; they are printed in the
	 * summary and listed in the address footer.
	 */
	private ArrayList	deferredRows;
	/**
	 * Opened lazily by sendMail and reused for later invoices until closeMailer runs.
	 */
	private SmtpSession	mailer;

// Constructor: crea un nuevo objeto para un informe.
// - report: informe.
// - bounds: zona de impresión.
// - values: valores de control.

	InvoiceJob (InvoiceReport report, Rectangle bounds, XMap values)
	{
		super (bounds);
		this.cells = new XArray ();
		this.overflow = new XArray ();
		this.deferredRows = new ArrayList<> ();

		this.owner = report;
		XArray invoiceParams = new XArray ();

		// OBTENER and PASSWD are read in every mode; the remaining keys depend on whether FACPRN
		// is present.
		this.mode = values.get ("OBTENER");
		this.password = (byte[]) values.get ("PASSWD");
		// With FACPRN the job covers a batch: either the invoices in VENFACTURAS for mailing, or a
		// range filtered by year, series, numbers, client, agent, payment form and dates. Without
		// FACPRN, one invoice is selected by year, series and number.
		if (values.containsKey ("FACPRN"))
		{
			invoiceParams.add (values.get ("FACPRN"));		// 1: Imprimir
			invoiceParams.add (values.get ("FACMAIL"));		// 2: Enviar por correo-e

			if (((Boolean) values.get ("FACMAIL")).booleanValue ())
			{
				assert ((Boolean) values.get ("FACPRN")).booleanValue ();		// Imprimir
				// In mail mode the ADJUNTOS files are stored on the report, so buildAttachments
				// adds them to every message.
				report.rowData = (XArray) values.get ("ADJUNTOS");
				assert report.rowData != null;
				invoiceParams.add (values.get ("VENFACTURAS"));
			}
			else
			{
				invoiceParams.add (values.get ("ANYO"));
				invoiceParams.add (values.get ("SERIE"));
				invoiceParams.add (values.get ("NUMINI"));
				invoiceParams.add (values.get ("NUMFIN"));
				invoiceParams.add (values.get ("CLIENTE"));
				invoiceParams.add (values.get ("REPRESENTANTE"));
				invoiceParams.add (values.get ("FORMAPAGO"));
				invoiceParams.add (values.get ("FECHAINI"));
				invoiceParams.add (values.get ("FECHAFIN"));
				invoiceParams.add (values.get ("ORDEN"));
			}
		}
		else
		{
			invoiceParams.add (values.get ("ANYO"));						// 1
			invoiceParams.add (values.get ("SERIE"));						// 2
			invoiceParams.add (values.get ("NUMERO"));						// 3
			invoiceParams.add (values.get ("NUMCOPIAS"));					// 4
			invoiceParams.add (values.get ("FORMATO"));						// 5
		}
		// The whole parameter list is bound as the single array argument of the procedure named
		// after the report. The query runs here so that pageAt can start reading rows at once.
		this.query = report.createQuery ("CALL " + report.getReportName () + " (?)");
		this.query.set (1, invoiceParams);
		this.query.run ();
	}

	/**
	 * The job ends only when no rows remain unread and the current invoice has neither pending
	 * lines nor copies left; pageAt then returns null.
	 */
	private boolean isDone ()
	{
		return !query.hasNext () && !hasRemaining ();
	}

	private boolean hasRemaining ()
	{
		return hasPendingRows () || hasMoreCopies ();
	}

	private boolean hasPendingRows ()
	{
		return cellIndex < cells.size () || overflowIndex < overflow.size () || pending;
	}

	private boolean hasMoreCopies ()
	{
		return copiesDone < copies;
	}

	/**
	 * Moves to the next page of the same pass. When the pass is fully printed, it instead starts a
	 * copy pass over the same laid-out cells. Example: copies 2 and copiesDone 0 give an original
	 * and two copy passes, with copiesDone going to 1 and then 2.
	 */
	private void advancePage ()
	{
		if (hasPendingRows ())
			++pageIndex;
		else
		{
			// Only reached through nextFormat after hasRemaining returned true, so when no rows
			// are pending a copy must remain.
			if (!hasMoreCopies ())
				throw new AssertionError ();
			overflowIndex = cellIndex = 0;
			pending = true;
			pageIndex = 1;
			++copiesDone;
		}
	}

	/**
	 * Loads the header row into owner.headerFields, sets the copy counters and steps the query
	 * onto the first line row. getFormat runs before query.next because it reads FORMATO from
	 * headerFields and passes the query, still on the header row, to createForm.
	 */
	private InvoiceForm beginRecord (int pageIndex)
	{
		if (query.get ("ANYO") == null)
			throw new AssertionError ();
		// Example: mode null and NUMCOPIAS 1 give copies 1 and copiesDone 0, so one copy pass
		// follows the original. Mode "Copias" gives copies 0 and copiesDone 1, so there is a
		// single pass, which pageAt stamps as a copy.
		copies = (mode == null ? query.getInt ("NUMCOPIAS") : 0);
		copiesDone = ("Copias".equals (mode) ? 1 : 0);
		for (int i = 1; i <= owner.headerFields.getFieldCount (); ++i)
			owner.headerFields.setValue (i, query.get (owner.headerFields.getFieldName (i)));
		// Only invoices marked IMPRIMIR that have no mail address are recorded in pendingInvoices.
		if (query.getBoolean ("IMPRIMIR") && query.get ("FACMAIL") == null)
			logRecord (owner.headerFields);
		InvoiceForm form = getFormat (pageIndex);
		query.next ();
		return form;
	}

	/**
	 * Adds the key "ANYO,SERIE,NUMERO" while holding a lock on the set itself; nothing happens
	 * when the report has no pendingInvoices set.
	 */
	private void logRecord (FieldMap data)
	{
		if (owner.pendingInvoices != null)
		{
			synchronized (owner.pendingInvoices)
			{
				StringBuilder key = new StringBuilder (12 + 2);
				key.append (data.getValue ("ANYO")).append (',');
				key.append (data.getValue ("SERIE")).append (',');
				key.append (data.getValue ("NUMERO"));
				owner.pendingInvoices.add (key.toString ());
			}
		}
	}

	private void countPages (InvoiceForm form)
	{
		// The page total for this pass comes from the laid-out cells and overflow, and the header
		// page counter restarts at 1.
		pageCount = ReportBase.countPages (cells, overflow, form.lineTable, owner.defaultWidth);
		pageIndex = 1;
	}

	/**
	 * Copies every configured line field from the current query row. When the formatted discounts
	 * do not fit the DESCUENTO column, they move to a second name line as "<discount label>:
	 * <discounts>", and the column shows "..." instead.
	 */
	private FieldMap buildRow (InvoiceForm form)
	{
		FieldMap data = owner.lineFieldMap.create ();
		for (String fieldId: (ArrayList<String>) owner.lineFields)
			data.setValue (fieldId, query.get (fieldId));

		String itemName = data.getString ("NOMBRE");
		String discountLine = DiscountGroup.formatDiscounts (data, form.decimalComma);
		if (form.discount != null && discountLine != null && !form.lineTable.fits ("DESCUENTO", discountLine))
		{
			itemName += "\n" + form.discount + ":  " + discountLine;
			discountLine = "...";
			data.setValue ("NOMBRE", itemName);
		}
		data.setValue ("DESCUENTO", discountLine);
		owner.prepareFields (data);
		return data;
	}

	/**
	 * Adds each line's values into the running column totals, which start from
	 * owner.getColumnDefaults. An Integer value is added as an int and any other non-null value as
	 * a BigDecimal, so each total keeps its column's type. IMPORTE also goes into billedSum for
	 * the carry-forward row.
	 */
	private void accumulateTotals (FieldMap data, Map totals, NumericHolder billedSum)
	{
		for (Map.Entry entry: (Set<Map.Entry>) totals.entrySet ())
		{
			Object value = data.getValue ((String) entry.getKey ());
			if (value == null)
				;
			else if (value instanceof Integer)
			{
				entry.setValue (((Integer) entry.getValue ()).intValue () + ((Integer) value).intValue ());
			}
			else
				entry.setValue (((BigDecimal) entry.getValue ()).add ((BigDecimal) value));
		}

		BigDecimal rowTotal = data.getDecimal ("IMPORTE");
		if (rowTotal != null)
			billedSum.add (rowTotal);
	}

	/**
	 * Appends the text wrapped to the NOMBRE column as String cells. With wrap set, a null
	 * separator goes first whenever needsSeparator asks for one.
	 */
	private void addWrappedText (InvoiceForm form, String text, boolean wrap)
	{
		if (text == null)
			return;

		if (wrap && ReportBase.needsSeparator (cells, form.lineTable))
			cells.add (null);

		int columnCount = form.lineTable.getLineCount ();
		for (String line: (LinkedList<String>) form.lineTable.wrapText ("NOMBRE", text))
		{
			// An empty line is dropped when it would fall on the first line of a page, where
			// cells.size() is a multiple of the line count.
			if (line.length () > 0 || cells.size () % columnCount > 0)
				cells.add (line);
		}
	}

	/**
	 * Adds the observations and payment-form notes to overflow. With no TBAI value they are
	 * wrapped at full width; otherwise the last notes are wrapped narrower so that they sit beside
	 * the QR label that addTbaiStamp draws at the bottom right.
	 */
	private void layoutTail (InvoiceForm form)
	{
		if (owner.headerFields.isNull ("TBAI"))
		{
			overflow.addAll (ReportBase.wrapLines (form.lineTable, form.observations));
			if (form.withPaymentForm)
				overflow.addAll (ReportBase.wrapLines (form.lineTable, owner.headerFields.getString ("FPOBSERV")));
			return;
		}
		ArrayList textLines = new ArrayList ();
		splitLines (textLines, form.observations);
		if (form.withPaymentForm)
			splitLines (textLines, owner.headerFields.getString ("FPOBSERV"));
		LinkedList bottomLines = new LinkedList ();
		// lineHeight is the number of observation lines, rounded up, that span boxWidth. Example:
		// a boxWidth of 91 and a font line height of 10 give 9 remainder 1, so 10 lines.
		int boxWidth = SalesInvoicePrintFrame.getPanelWidth () - 3 * 3;
		int lineHeight = boxWidth / form.observFont.getLineHeight ();
		if (boxWidth % form.observFont.getLineHeight () != 0)
			++lineHeight;
		int textIndex = textLines.size () - 1;			// última línea de observaciones.
		int wrapWidth = ReportBase.getTextWidth (form.lineTable) - 106 + 9;
		// Works backwards from the last note. Each note's wrapped lines are inserted at the head,
		// so the notes stay in order, until at least lineHeight lines are collected. wrapWidth
		// narrows the text by the QR label's width of 106, less 9.
		while (bottomLines.size () < lineHeight && textIndex >= 0)
		{
			ListIterator visualIter = bottomLines.listIterator ();
			for (String visualLine: form.observFont.wrap (wrapWidth, (String) textLines.get (textIndex--)))
				visualIter.add (visualLine);
		}
		// Notes not placed beside the QR label keep the full width and come first.
		for (int i = 0; i <= textIndex; ++i)
			overflow.addAll (ReportBase.wrapLines (form.lineTable, (String) textLines.get (i)));
		overflow.addAll (bottomLines);
		// Pads with empty lines so that overflow holds at least lineHeight lines even when there
		// are few notes.
		while (overflow.size () < lineHeight)
			overflow.add (null);
	}

	/**
	 * StringTokenizer yields no empty tokens, so blank lines in the text are dropped.
	 */
	private void splitLines (ArrayList lines, String text)
	{
		if (text == null || text.isEmpty ())
			return;

		StringTokenizer lineSplitter = new StringTokenizer (text, "\n");
		while (lineSplitter.hasMoreTokens ())
			lines.add (lineSplitter.nextToken ());
	}

	/**
	 * Adds a summary row titled "label:" with the given per-column amounts and total, unless there
	 * are no amounts and the total is zero. total must not be null.
	 */
	private void addTotalsGroup (XArray target, String label, Map amounts, BigDecimal total)
	{
		if ((amounts == null || amounts.isEmpty ()) && total.signum () == 0)
			return;

		FieldMap group = owner.lineFieldMap.create ();
		target.add (group);
		group.setValue ("TITULO", label + ":");

		if (amounts != null)
		{
			for (Map.Entry entry: (Set<Map.Entry>) amounts.entrySet ())
				group.setValue ((String) entry.getKey (), entry.getValue ());
		}
		group.setValue ("IMPORTE", total);
	}

	private void addTotal (XArray target, String label, BigDecimal total)
	{
		addTotalsGroup (target, label, null, total);
	}

	/**
	 * Example: label L, rate 5 and a formatter giving "5,00" produce the title "L  5,00 %:". The
	 * row is skipped when both the rate and the amount are zero.
	 */
	private void addRatedTotal (XArray target, AmountFormatter rateFormat, String label,
		BigDecimal rate, BigDecimal total)
	{
		if (rate.signum () != 0 || total.signum () != 0)
			addTotal (target, label + "  " + rateFormat.format (rate) + " %", total);
	}

	/**
	 * When there are due-date rows, they go first in the summary, followed by one empty line.
	 */
	private void addDeferred (XArray target)
	{
		if (!deferredRows.isEmpty ())
		{
			for (FieldMap row: (ArrayList<FieldMap>) deferredRows)
				target.add (row);
			target.add (null);
		}
	}

	/**
	 * Builds the summary rows in this order: due dates, the gross sum with column totals, three
	 * rated discounts, carriage, packaging and financial costs. ReportBase.appendSummary then
	 * places them together with cells and overflow.
	 */
	private void addSummary (InvoiceForm form, Map grossAmounts)
	{
		XArray summary = new XArray ();

		addDeferred (summary);
		addTotalsGroup (summary, form.sum, grossAmounts, owner.headerFields.getDecimal ("BRUTO"));
		addRatedTotal (summary, form.quantityFormat, form.commercialDiscount, owner.headerFields.getDecimal ("XDTOCOM"), owner.headerFields.getDecimal ("DTOCOM"));
		addRatedTotal (summary, form.quantityFormat, form.specialDiscount, owner.headerFields.getDecimal ("XDTOESP"), owner.headerFields.getDecimal ("DTOESP"));
		addRatedTotal (summary, form.quantityFormat, form.promptPaymentDiscount, owner.headerFields.getDecimal ("XDTOPPAG"), owner.headerFields.getDecimal ("DTOPPAG"));
		addTotal (summary, form.carriage, owner.headerFields.getDecimal ("PORTES"));
		addTotal (summary, form.packaging, owner.headerFields.getDecimal ("EMBALAJES"));
		addRatedTotal (summary, form.quantityFormat, form.shippingCosts, owner.headerFields.getDecimal ("PGASFIN"), owner.headerFields.getDecimal ("GASTOSF"));
		ReportBase.appendSummary (cells, summary, overflow, form.lineTable, owner.defaultWidth);
	}

	private void addSubtotal (InvoiceForm form, Map totals, NumericHolder billedSum)
	{
		int columnIndex = cells.size () % form.lineTable.getLineCount ();
		int lastColumn = form.lineTable.getLineCount () - 1;

		while (columnIndex++ < lastColumn)
			cells.add (null);

		FieldMap subtotal = owner.lineFieldMap.create ();
		subtotal.setValue ("TITULO", form.carryForward + ":");
		for (Map.Entry entry: (Set<Map.Entry>) totals.entrySet ())
			subtotal.setValue ((String) entry.getKey (), entry.getValue ());
		subtotal.setValue ("IMPORTE", billedSum.getValue ());
		cells.add (subtotal);
	}

	/**
	 * Lays out the line rows of the current invoice up to the next header row or the end of the
	 * result. For each row it counts the lines needed, closes the page with a carry-forward
	 * subtotal if they do not fit, adds the row to the totals and then appends its cells. The
	 * observations, notes and summary follow.
	 */
	private void layoutRows (InvoiceForm form) throws SQLException
	{
		int lineTotal = form.lineTable.getLineCount ();
		// Two lines per page are held back, and the last of them takes the carry-forward row from
		// addSubtotal.
		int effectiveColumns = lineTotal - 2;
		Map totals = owner.getColumnDefaults (form);
		NumericHolder billedSum = new NumericHolder (Numbers.ZERO);

		addBoldLine (form, form.rectifyDay, owner.headerFields.getString ("RECTIFD"));
		addBoldLine (form, form.rectifyMonth, owner.headerFields.getString ("RECTIFM"));
		if (ReportBase.needsSeparator (cells, form.lineTable))
			cells.add (null);

		// Line rows have ANYO null, so the loop stops on the next invoice's header row and leaves
		// it for the next beginRecord.
		while (query.hasNext () && query.get ("ANYO") == null)
		{
			int usedColumns = cells.size () % lineTotal;
			int requiredCells = 0;
			FieldMap data = buildRow (form);
			LinkedList subnames = null;

			// línea de vencimiento.
			if (!data.isNull ("FECHA") && data.isNull ("NOMBRE"))
			{
				// Due-date rows never enter cells here. They are kept only when the form shows due
				// dates, and they are printed later through the summary and footer.
				if (form.withDueDate)
					deferredRows.add (data);
				query.next ();
				continue;
			}
			boolean withReference = (form.withDeliveryNoteRef && !data.isNull ("REFERENCIA"));
			boolean withJobName = (form.withJobRef && !data.isNull ("REFERENCIA"));
			// The delivery-note name line is dropped only when a reference line is shown,
			// withDeliveryNote is off and FARTDESGL is set.
			boolean withName = (!withReference || form.withDeliveryNote || !owner.headerFields.getBoolean ("FARTDESGL"));
			if ("ALBARAN".equals (data.getValue ("TIPO")))
			{
				if (withName)
					++requiredCells;		// nombre o referencia,
				if (withReference)
					++requiredCells;		// + línea de referencia.
				assert requiredCells > 0;
				// With FARTDESGL the note also counts one more line, plus a separator line when
				// one is needed.
				if (owner.headerFields.getBoolean ("FARTDESGL"))
				{
					if (ReportBase.needsSeparator (cells, form.lineTable))
						++requiredCells;
					++requiredCells;
				}
			}
			else if ("TRABAJO".equals (data.getValue ("TIPO")))
			{
				requiredCells += 2;
				if (withJobName)
					++requiredCells;
			}
			else if (!data.isNull ("TITULO"))
			{
				++requiredCells;
			}
			else
			{
				// Plain detail rows wrap their name now: the first piece goes on the data row and
				// the rest become String lines. A trailing null adds an empty line after a
				// multi-line name when saveFlag is off and hasNext2 is true.
				subnames = form.lineTable.wrapText ("NOMBRE", data.getString ("NOMBRE"));
				if (!form.saveFlag && subnames.size () > 1 && query.hasNext2 ())
					subnames.add (null);
				++requiredCells;
			}

			// Starts a new page when the row cannot fit at all, or when it would reach into the
			// two held-back lines while hasNext2 is true. Example: with 40 lines, 37 used and a
			// note needing 2, 39 > 38, so a subtotal comes first.
			if (usedColumns + requiredCells > lineTotal ||
				(usedColumns + requiredCells > effectiveColumns && query.hasNext2 ()))
			{
				addSubtotal (form, totals, billedSum);
				usedColumns = 0;
			}

			// Totals are updated after any subtotal, so the carry-forward row covers only the rows
			// placed before it.
			accumulateTotals (data, totals, billedSum);
			if ("ALBARAN".equals (data.getValue ("TIPO")))
			{
				if (owner.headerFields.getBoolean ("FARTDESGL") && ReportBase.needsSeparator (cells, form.lineTable))
					cells.add (null);
				if (withName)
					cells.add (data);
				if (withReference)
				{
					FieldMap refData = owner.lineFieldMap.create ();
					refData.setValue ("NOMBRE", data.getValue ("REFERENCIA"));
					refData.setValue ("TIPO", "ALBARAN");
					cells.add (refData);
				}
			}
			else if ("TRABAJO".equals (data.getValue ("TIPO")))
			{
				if (ReportBase.needsSeparator (cells, form.lineTable))
					cells.add (null);
				if (!data.isNull ("NOMBRE"))
					cells.add (data);
				if (withJobName)
				{
					FieldMap jobRef = owner.lineFieldMap.create ();
					jobRef.setValue ("NOMBRE", data.getValue ("REFERENCIA"));
					jobRef.setValue ("TIPO", "TRABAJO");
					cells.add (jobRef);
				}
			}
			else if (!data.isNull ("TITULO"))
				cells.add (data);
			else
			{
				// A detail row without UNIDADES adds no data row, only its name lines. So every
				// detail FieldMap in cells has UNIDADES set, which fillRows relies on.
				if (data.isNull ("UNIDADES"))
					;		// nada
				else
				{
					data.setValue ("NOMBRE", subnames.isEmpty () ? "" : (String) subnames.removeFirst ());
					cells.add (data);
					++usedColumns;
				}
				while (!subnames.isEmpty ())
				{
					if (usedColumns < effectiveColumns)
					{
						// A null or empty piece is skipped only at the top of a page, where
						// usedColumns is 0.
						String subname; if ((subname = (String) subnames.removeFirst ()) == null || subname.length () == 0)
							if (usedColumns == 0)
								continue;
						cells.add (subname);
						++usedColumns;
					}
					// Each time the wrapped name fills the usable lines, a carry-forward row
					// closes the page and counting restarts at 0.
					if (usedColumns >= effectiveColumns)
					{
						addSubtotal (form, totals, billedSum);
						usedColumns = 0;
					}
				}
			}
			query.next ();
		}

		// General observations follow the lines; layoutTail then adds the notes to overflow and
		// addSummary adds the totals.
		addWrappedText (form, owner.headerFields.getString ("OBSERV"), true);

		layoutTail (form);
		addSummary (form, totals);
	}

	/**
	 * Starts a new invoice: clears the previous layout, reads the header, lays out the lines and
	 * counts the pages. deferredRows must be cleared here because layoutRows only appends to it.
	 */
	private InvoiceForm layoutPass (int pageIndex) throws SQLException
	{
		overflow.clear ();
		cells.clear ();
		deferredRows.clear ();
		overflowIndex = cellIndex = 0;
		pending = true;

		InvoiceForm form = beginRecord (pageIndex);
		layoutRows (form);
		countPages (form);
		return form;
	}

	/**
	 * Adds a bold "label:" row followed by the value's wrapped lines, only for forms with
	 * withRectify and a non-empty value.
	 */
	private void addBoldLine (InvoiceForm form, String label, String value)
	{
		if (form.withRectify && value != null && value.length () > 0)
		{
			FieldMap holder = owner.lineFieldMap.create ();
			holder.setValue ("NEGRITA", label + ":");
			cells.add (holder);
			addWrappedText (form, value, false);
		}
	}

	/**
	 * Continues the current invoice while it has pages or copies left, and otherwise lays out the
	 * next one. Both paths reach getFormat, which registers the page slot for pageIndex.
	 */
	private InvoiceForm nextFormat (int pageIndex) throws SQLException
	{
		if (hasRemaining ())
		{
			advancePage ();
			return getFormat (pageIndex);
		}
		return layoutPass (pageIndex);
	}

	/**
	 * Fills the top address block with one line per non-null header field, joining CPOSTAL and
	 * POBLACION on one line. A second cell, aligned bottom right, shows "Cód: " and the client
	 * code.
	 */
	private void fillAddress (PageBox	page,
							  InvoiceForm	form)
	{
		Cell address = form.headerStyle.create ();
		String sender = null, name = null, invoiceAddress = null, invoiceAddress2 = null, postLine = null, invoiceLines = null, state = null, country = null;
		if ((sender = owner.headerFields.getString ("NOMBREF")) != null)
			address.addLine (sender);
		if ((name = owner.headerFields.getString ("NOMBREC")) != null)
			address.addLine (name);
		if ((invoiceAddress = owner.headerFields.getString ("DOMICILIO")) != null)
			address.addLine (invoiceAddress);
		if ((invoiceAddress2 = owner.headerFields.getString ("DOMICILIO2")) != null)
			address.addLine (invoiceAddress2);
		StringBuilder aux = new StringBuilder ();
		if ((postLine = owner.headerFields.getString ("CPOSTAL")) != null)
			aux.append (postLine + "  ");
		if ((invoiceLines = owner.headerFields.getString ("POBLACION")) != null)
			aux.append (invoiceLines);
		if (aux.length () > 0)
			address.addLine (aux.toString ());
		if ((state = owner.headerFields.getString ("PROVINCIA")) != null)
			address.addLine (state);
		if ((country = owner.headerFields.getString ("PAIS")) != null)
			address.addLine (country);
		Cell paymentForm = form.headerStyle.create ();
		paymentForm.setAlignment (HorizontalAlignment.RIGHT, VerticalAlignment.BOTTOM);
		paymentForm.addLine ("Cód: " + owner.headerFields.getValue ("CLIENTE"));

		page.add (address);
		page.add (paymentForm);
	}

	private void fillHeader (PageBox	page,
							 InvoiceForm	form)
	{
		// The invoice id joins ANYO, SERIE and NUMERO as "ANYO-SERIE.NUMERO". The page cell uses
		// the per-pass counters, for example "2  /  3".
		ReportTable header = form.headerTable.create ();
		header.setCell ("FACTURA", owner.headerFields.getValue ("ANYO") + "-" + owner.headerFields.getValue ("SERIE") + "." + owner.headerFields.getValue ("NUMERO"));
		header.setCell ("FECHA", owner.headerFields.getDate ("FECHA"));
		header.setCell ("PAGINA", pageIndex + "  /  " + pageCount);
		header.setOptional ("PROVEEDOR", owner.headerFields.getValue ("PROVEEDOR"));
		header.setOptional ("DNICIF", owner.headerFields.getValue ("DNICIF"));
		page.add (header);
	}

	/**
	 * Ends the current table line, then calls separateColumns on each listed column that the table
	 * has.
	 */
	private void resetColumns (ReportTable table)
	{
		table.newLine ();
		for (String field: new String[] {"NOMBRE", "ARTSERIE", "SUREFERENCIA", "GRUPO", "CAJAS", "UNICAJA", "UNIDADES",
										 "MEDIDA", "PRECIO", "DESCUENTO", "NETO", "IMPORTE"})
		{
			if (table.hasColumn (field))
				table.separateColumns (field, field);
		}
	}

	/**
	 * Order matters: body lines first, then the overflow and QR label, then the footer, each
	 * depending on the read positions and table space the previous step left.
	 */
	private void fillTable (PageBox page, InvoiceForm	form, ReportTable	table)
	{
		fillRows (form, table);
		addTbaiStamp (page, form, table);
		addFinalSection (page, form, table);
	}

	private void fillRows (InvoiceForm form, ReportTable table)
	{
		// The extra columns reuse existing bounds: TITULO and NEGRITA print over NOMBRE, OPERARIO
		// over ARTICULO and HORAS over UNIDADES, so one table serves every row type.
		Rectangle nameRect = table.getColumnBounds ("NOMBRE");
		table.addColumn ("TITULO", nameRect.x, nameRect.width, HorizontalAlignment.RIGHT);
		table.addColumn ("NEGRITA", FontStyle.BOLD, nameRect.x, nameRect.width);
		table.addColumn ("VENCIMIENTO", FontStyle.BOLD, -1, HorizontalAlignment.RIGHT);
		table.addColumn ("XVENCIMIENTO", FontStyle.BOLD, form.baseFormat);
		table.setTextBounds (nameRect);
		if (table.hasColumn ("ARTICULO"))
		{
			Rectangle operarioRect = table.getColumnBounds ("ARTICULO");
			table.addColumn ("OPERARIO", operarioRect.x, operarioRect.width, HorizontalAlignment.RIGHT);
		}
		if (table.hasColumn ("UNIDADES"))
		{
			Rectangle horasRect = table.getColumnBounds ("UNIDADES");
			table.addColumn ("HORAS", horasRect.x, horasRect.width, HorizontalAlignment.RIGHT);
			table.setFormat ("HORAS", form.amountFormat);
		}

		// Stops when the table has no free lines; cellIndex then points at the first cell of the
		// next page.
		while (cellIndex < cells.size () && table.getFreeLines () > 0)
		{
			Object cell = cells.get (cellIndex++);
			FieldMap data = cell instanceof FieldMap ? (FieldMap) cell : null;
			if (data == null)
			{
				// String and null cells print as plain name lines, and null gives an empty line.
				table.setCell ("NOMBRE", (String) cell);
				table.newLine ();
				continue;
			}

			if ("ALBARAN".equals (data.getValue ("TIPO")))
			{
				// línea de descripción del albarán.
				String text = describeRow (data, form);
				// The reference rows built in layoutRows carry no FECHA, so they land here.
				if (data.isNull ("FECHA"))
				{
					// línea de referencia de albarán.
					if (owner.headerFields.getBoolean ("FARTDESGL"))
						table.setCell ("NEGRITA", text);
					else
						table.setCell ("NOMBRE", text);
					table.newLine ();
					continue;
				}
				// With FARTDESGL the note prints as a bold heading without an amount; otherwise it
				// prints on one line with its IMPORTE.
				if (owner.headerFields.getBoolean ("FARTDESGL"))
				{		// cabecera del albarán desglosado.
					table.setCell ("NEGRITA", text);
					table.newLine ();
					continue;
				}
				table.setCell ("NOMBRE", text);
				table.setCell ("IMPORTE", data.getDecimal ("IMPORTE"));
				resetColumns (table);
				continue;
			}
			else if ("TRABAJO".equals (data.getValue ("TIPO")))
			{
				// albarán de trabajo.
				String text = describeRow (data, form);
				BigDecimal total = data.getDecimal ("IMPORTE");
				table.setCell ("NEGRITA", text);
				if (total != null)
				{
					table.setCell ("IMPORTE", total);
					resetColumns (table);
				}
				else
					table.newLine ();
				continue;
			}
			else if (!data.isNull ("FECHA") && data.isNull ("NOMBRE"))
			{
				// línea de vencimiento.
				table.setCell ("VENCIMIENTO", form.dueDate + "  " + form.dueDateField.format (data.getValue ("FECHA")) + ":  ");
				table.setCell ("XVENCIMIENTO", data.getValue ("IMPORTE"));
				table.closeColumns ("XVENCIMIENTO", "XVENCIMIENTO");
				continue;
			}
			else if (!data.isNull ("TITULO"))
			{				// línea de totales.
				table.setCell ("TITULO", data.getValue ("TITULO"));
				table.setOptional ("GRUPO", data.getValue ("GRUPO"));
				table.setOptional ("CAJAS", data.getValue ("CAJAS"));
				table.setOptional ("UNICAJA", data.getValue ("UNICAJA"));
				table.setOptional ("UNIDADES", data.getValue ("UNIDADES"));
				owner.configureReport (table, data);
				table.setCell ("IMPORTE", data.getValue ("IMPORTE"));
				owner.enableColumns (table);
				continue;
			}
			else
			{
				if (!data.isNull ("NEGRITA"))
				{		// línea en negrita.
					table.setCell ("NEGRITA", data.getValue ("NEGRITA"));
					table.newLine ();
					continue;
				}
				else
				{					// línea de detalle.
					if (!data.isNull ("OPERARIO"))
						table.setOptional ("OPERARIO", data.getValue ("OPERARIO"));
					table.setOptional ("ARTICULO", data.getValue ("ARTICULO"));
					table.setCell ("NOMBRE", data.getValue ("NOMBRE"));
					table.setOptional ("ARTSERIE", data.getValue ("ARTSERIE"));
					table.setOptional ("SUREFERENCIA", data.getValue ("SUREFERENCIA"));
					table.setOptional ("GRUPO", data.getValue ("GRUPO"));
					table.setOptional ("CAJAS", data.getValue ("CAJAS"));
					table.setOptional ("UNICAJA", data.getValue ("UNICAJA"));
					owner.configureReport (table, data);
					BigDecimal units = data.getDecimal ("UNIDADES");
					// Units must not be null here. Rows with an OPERARIO show units under HORAS.
					// The price, discount, net, amount and VAT columns appear only when both units
					// and price are non-zero.
					if (units.signum () != 0)
					{
						if (data.isNull ("OPERARIO"))
							table.setOptional ("UNIDADES", units);
						else
							table.setOptional ("HORAS", units);
						table.setOptional ("MEDIDA", data.getValue ("MEDIDA"));
						BigDecimal price = data.getDecimal ("PRECIO");
						if (price != null && price.signum () != 0)
						{
							table.setOptional ("PRECIO", price);
							table.setOptional ("DESCUENTO", data.getValue ("DESCUENTO"));
							table.setOptional ("NETO", data.getValue ("NETO"));
							table.setOptional ("IMPORTE", data.getValue ("IMPORTE"));
							table.setOptional ("IVAPOR", data.getValue ("IVAPOR"));
						}
					}
					table.finishRow ();
				}
			}
		}
	}

	/**
	 * Builds "NOMBRE  date" plus any title suffix from the owner. It uses FECHAFIN when jobEndFlag
	 * is set and that value exists, and FECHA otherwise.
	 */
	private String describeRow (FieldMap data, InvoiceForm form)
	{
		StringBuilder text = new StringBuilder ();
		text.append (data.getString ("NOMBRE"));
		if (form.jobEndFlag && !data.isNull ("FECHAFIN"))
			text.append ("  " + form.deliveryNoteDate.format (data.getValue ("FECHAFIN")));
		else if (!data.isNull ("FECHA"))
			text.append ("  " + form.deliveryNoteDate.format (data.getValue ("FECHA")));
		String suffix = owner.getFileTitle (data);
		if (suffix != null)
			text.append (suffix);
		return text.toString ();
	}

	/**
	 * First prints the overflow lines after the body. The QR label is drawn only on the page where
	 * the overflow is finished, the invoice has a TBAI value and the cursor has not reached the
	 * tax table.
	 */
	private void addTbaiStamp (PageBox			page,
							   InvoiceForm	form,
							   ReportTable		table)
	{
		overflowIndex = ReportBase.fillOverflow (cells, cellIndex, overflow, overflowIndex, table);
		if (overflowIndex < overflow.size ())
			return;
		String tbai = owner.headerFields.getString ("TBAI");
		if (tbai == null)
			return;
		Rectangle invoiceBounds = form.taxTable.getBounds ();
		if (table.getCursor ().y + table.getLineHeight () >= invoiceBounds.y)
			return;
		// Drafts are marked unless IVANUL is set, in which case pageAt stamps the page separately.
		if ("BORRADOR".equals (tbai) && !owner.headerFields.getBoolean ("IVANUL"))
			ReportBase.markDraft (table);
		String invoiceNumber = owner.headerFields.getValue ("ANYO") + "-" + owner.headerFields.getValue ("SERIE") + ".";
		Integer invoiceSerial = owner.headerFields.getInteger ("NUMERO");
		String link = TbaiUtil2.buildQrUrl (owner.context.getCompany ().getTaxId (), tbai, invoiceNumber, invoiceSerial, totalWithTaxes ());
		// The label sits at the right edge of the tax table and directly above it, 106 wide and
		// getPanelWidth() high, one unit in from that edge and one unit above the table's top.
		page.add (new QrLabel (invoiceBounds.x + invoiceBounds.width - 106 - 1, invoiceBounds.y - SalesInvoicePrintFrame.getPanelWidth () - 1,
			106, SalesInvoicePrintFrame.getPanelWidth (), tbai, link));
	}

	/**
	 * Sums BASEEX and, for each of the four tax slots with a non-zero base, that base, its VAT and
	 * its surcharge. Example: BASEEX 0 and slot 1 with 100, 21 and 5.20 give 126.20. None of the
	 * fields read here may be null.
	 */
	private BigDecimal totalWithTaxes ()
	{
		BigDecimal result = owner.headerFields.getDecimal ("BASEEX");
		for (int index = 1; index <= 4; ++index)
		{
			BigDecimal taxBase = owner.headerFields.getDecimal ("IVABIM" + index);
			if (taxBase.signum () != 0)
			{
				BigDecimal taxAmount = owner.headerFields.getDecimal ("IVAIMP" + index);
				BigDecimal reAmount = owner.headerFields.getDecimal ("RECIMP" + index);
				result = result.add (taxBase).add (taxAmount).add (reAmount);
			}
		}
		return result;
	}

	/**
	 * Fills the tax table and the total area, and returns the total text used in the footer. A
	 * non-zero exempt base gets its own line. Each slot with a base gets a line, with surcharge
	 * columns only when the surcharge is non-zero.
	 */
	private String fillTaxes (PageBox page, InvoiceForm form)
	{
		ReportTable taxTable = form.taxTable.create ();
		BigDecimal amountFree = owner.headerFields.getDecimal ("BASEEX");
		if (amountFree.signum () != 0)
		{
			taxTable.setCell ("BASE", amountFree);
			taxTable.newLine ();
		}
		for (int index = 1; index <= 4; ++index)
		{
			BigDecimal taxBase = owner.headerFields.getDecimal ("IVABIM" + index);
			if (taxBase.signum () != 0)
			{
				taxTable.setCell ("BASE", taxBase);
				taxTable.setCell ("IVAPOR", owner.headerFields.getValue ("IVAPOR" + index));
				taxTable.setCell ("IVAIMP", owner.headerFields.getDecimal ("IVAIMP" + index));
				BigDecimal reAmount = owner.headerFields.getDecimal ("RECIMP" + index);
				if (reAmount.signum () != 0)
				{
					taxTable.setCell ("RECPOR", owner.headerFields.getValue ("RECPOR" + index));
					taxTable.setCell ("RECIMP", reAmount);
				}
				taxTable.newLine ();
			}
		}
		page.add (taxTable);
		BigDecimal retImp = owner.headerFields.getDecimal ("RETIMP");
		BigDecimal total = totalWithTaxes ();
		String totalStr = form.baseFormat.format (total) + "  " + owner.headerFields.getValue ("MONEDA");
		// With RETIMP zero, one total is shown. Otherwise the split panel shows RETBASE, RETPOR
		// and RETIMP, with the total on the left and the total minus RETIMP on the right; for
		// example, 126.20 and 15 give 111.20. The returned text always holds the unreduced total.
		if (retImp.signum () == 0)
		{
			page.add (form.totalPanel);
			page.add (new TextBlock (form.totalLineRect, " " + totalStr + " ", FontStyle.TOTAL));
		}
		else
		{
			page.add (form.splitTotalPanel);
			ReportTable retBaseTable = form.retBaseTable.create ();
			retBaseTable.setCell ("RETBASE", owner.headerFields.getDecimal ("RETBASE"));
			page.add (retBaseTable);
			ReportTable retPorTable = form.retPorTable.create ();
			retPorTable.setCell ("RETPOR", owner.headerFields.getValue ("RETPOR"));
			page.add (retPorTable);
			ReportTable retImpTable = form.retImpTable.create ();
			retImpTable.setCell ("RETIMP", retImp);
			page.add (retImpTable);
			BigDecimal neto = total.subtract (retImp);
			String totalFactAmount = form.baseFormat.format (total) + " " + owner.headerFields.getValue ("MONEDA");
			String retencionAmount = form.baseFormat.format (neto) + " " + owner.headerFields.getValue ("MONEDA");
			page.add (new TextBlock (form.leftTotalRect, " " + totalFactAmount + " ", FontStyle.SPLIT_TOTAL));
			page.add (new TextBlock (form.rightTotalRect, " " + retencionAmount + " ", FontStyle.SPLIT_TOTAL));
		}
		return totalStr;
	}

	/**
	 * Copies header values into every field the source defines, matching by name. BigDecimal
	 * values go through quantityFormat, and null values leave the field unset.
	 */
	private void fillForm (Bounds bounds, InvoiceForm form, FieldSource source)
	{
		FieldSet fields = source.createFields ();
		bounds.add (fields);
		for (Iterator iter = fields.fieldNames (); iter.hasNext ();)
		{
			String id = (String) iter.next ();
			Object obj = owner.headerFields.getValue (id);
			if (obj != null)
			{
				if (obj instanceof BigDecimal)
					fields.setValue (id, form.quantityFormat.format (obj));
				else
					fields.setValue (id, obj);
			}
		}
	}

	/**
	 * Shows insuranceDue and VENSEGURO inside the payment-info area, only when the form has that
	 * label and the header has the value.
	 */
	private void addSecureBox (PageBox page, InvoiceForm	form)
	{
		if (form.insuranceDue == null)
			return;
		if (owner.headerFields.isNull ("VENSEGURO"))
			return;
		Rectangle bounds = form.paymentInfo.getBounds ();
		Cell cell = new Cell (bounds.x + 2, bounds.y, bounds.width - 4, bounds.height - 5,
			FontStyle.TOTAL, HorizontalAlignment.CENTER, VerticalAlignment.BOTTOM);
		cell.addLine (form.insuranceDue);
		cell.addLine (owner.headerFields.getValue ("VENSEGURO"));
		page.add (cell);
	}

	/**
	 * Fills the form's address block, if it has one. The block gets the invoice number spaced as
	 * "ANYO - SERIE . NUMERO", the date, the total text and the due dates joined by ",  " in
	 * deferredRows order, then the sender lines and the header fields.
	 */
	private void addFooter (PageBox page, InvoiceForm form, String total)
	{
		if (form.addressBlock == null)
			return;
		AddressBlock labels = form.createAddressBlock ();
		page.add (labels);

		String invoiceNumber = owner.headerFields.getValue ("ANYO") + " - " + owner.headerFields.getValue ("SERIE") + " . " + owner.headerFields.getValue ("NUMERO");
		String invoiceDate = form.dateField.format (owner.headerFields.getDate ("FECHA"));
		String deferredDates = "";
		if (!deferredRows.isEmpty ())
		{
			StringBuilder buf = new StringBuilder ();
			buf.append (form.dueDateField.format (((FieldMap) deferredRows.get (0)).getValue ("FECHA")));
			for (int i = 1; i < deferredRows.size (); ++i)
			{
				XDate deferredDate = ((FieldMap) deferredRows.get (i)).getDate ("FECHA");
				buf.append (",  " + form.dueDateField.format (deferredDate));
			}
			deferredDates = buf.toString ();
		}

		addLabel (labels, form.invoiceNumberRect, FontStyle.FIELD, invoiceNumber);
		addLabel (labels, form.dateRect, FontStyle.FIELD, invoiceDate);
		addLabel (labels, form.totalRect, FontStyle.TOTAL, total);
		addLabel (labels, form.dueRect, FontStyle.FIELD, deferredDates);
		addSenderBlock (labels, form);
		fillForm (labels, form, form.addressInfo);
	}

	private void addLabel (AddressBlock labels, Rectangle bounds, FontStyle style, String value)
	{
		int padding = 4;
		int totalPadding = 2 * padding;
		// Labels are inset 4 units on each side and moved down by half the base font's ascent plus
		// descent, with the height reduced by the same amount.
		int yCentered = (FontStyle.BASE.getAscent () + FontStyle.BASE.getDescent ()) / 2;	// slack space.
		labels.add (new TextBlock (bounds.x + padding, bounds.y + yCentered,
								 bounds.width - totalPadding, bounds.height - yCentered,
								 value, style, null, Color.black));
	}

	/**
	 * Holds the same lines as fillAddress, except that PROVINCIA and PAIS share one line joined by
	 * " - " and there is no client code.
	 */
	private void addSenderBlock (AddressBlock page, InvoiceForm form)
	{
		Cell address = form.addressLayout.create ();
		page.add (address);
		String sender = null, name = null, invoiceAddress = null, invoiceAddress2 = null, postLine = null, invoiceLines = null, state = null, country = null;
		if ((sender = owner.headerFields.getString ("NOMBREF")) != null)
			address.addLine (sender);
		if ((name = owner.headerFields.getString ("NOMBREC")) != null)
			address.addLine (name);
		if ((invoiceAddress = owner.headerFields.getString ("DOMICILIO")) != null)
			address.addLine (invoiceAddress);
		if ((invoiceAddress2 = owner.headerFields.getString ("DOMICILIO2")) != null)
			address.addLine (invoiceAddress2);
		StringBuilder aux = new StringBuilder ();
		if ((postLine = owner.headerFields.getString ("CPOSTAL")) != null)
			aux.append (postLine + "  ");
		if ((invoiceLines = owner.headerFields.getString ("POBLACION")) != null)
			aux.append (invoiceLines);
		if (aux.length () > 0)
			address.addLine (aux.toString ());
		aux.setLength (0);
		if ((state = owner.headerFields.getString ("PROVINCIA")) != null)
			aux.append (state);
		if ((country = owner.headerFields.getString ("PAIS")) != null)
		{
			if (aux.length () > 0)
				aux.append (" - ");
			aux.append (country);
		}
		if (aux.length () > 0)
			address.addLine (aux.toString ());
	}

	/**
	 * Draws the footer once per pass. It runs only when every cell and overflow line has been
	 * printed and hasFooterRoom confirms the space; otherwise pending stays true and a later page
	 * gets the footer.
	 */
	private void addFinalSection (PageBox			page,
								  InvoiceForm		form,
								  ReportTable		table)
	{
		boolean complete = (cellIndex >= cells.size () && overflowIndex >= overflow.size ());
		if (!complete || !pending || !ReportBase.hasFooterRoom (table, owner.defaultWidth))
			return;
		page.add (form.footerPanel);
		String footer = fillTaxes (page, form);
		fillForm (page, form, form.paymentInfo);
		addSecureBox (page, form);
		addFooter (page, form, footer);
		pending = false;
	}

	/**
	 * Returns the page at pageIndex, or null once the job is done. On duplex forms, an even index
	 * reached after a pass has finished returns cachedPage instead of starting the next pass.
	 */
	@Override
	public PageBox pageAt (int pageIndex) throws SQLException
	{
		if (isDone ())
			return null;
		if (!hasPendingRows () && cachedPage != null)
		{
			if (pageIndex % 2 == 0)
				return cachedPage;
		}
		InvoiceForm form = nextFormat (pageIndex);
		ReportTable table = form.lineTable.create ();
		PageBox page = form.createPage ();
		page.add (table);
		fillAddress (page, form);
		fillHeader (page, form);
		fillTable (page, form, table);
		if (owner.headerFields.getBoolean ("IVANUL"))
			ReportBase.stamp (table, "FACTURA NULA");
		// copiesDone is at least 1 in copy passes and in "Copias" mode, so every page from index 1
		// onwards gets the copy stamp.
		if (copiesDone > 0 && pageIndex >= copiesDone)
			ReportBase.stampCopy (table, owner.defaultWidth, form.copies);
		return page;
	}

	/**
	 * Returns the form for the header's FORMATO, creating and caching it on first use, and makes
	 * sure owner.rows has a slot for pageIndex. Example: with 3 slots and pageIndex 5, a null
	 * fills slot 4 and then an InvoicePage is added.
	 */
	private InvoiceForm getFormat (int pageIndex)
	{
		// recupera el formato.

		Integer formatCode = (Integer) owner.headerFields.getValue ("FORMATO");

		InvoiceForm format = (InvoiceForm) owner.rowIndex.get (formatCode);
		if (format == null)
		{
			format = owner.createForm (getBounds (), this.query);
			owner.rowIndex.put (formatCode, format);
		}

		// recupera la fila de destino.
		if (pageIndex > owner.rows.size ())
		{
			if (pageIndex > 1 + owner.rows.size ())
				owner.rows.add (null);		// sigue con el siguiente slot.

			// A page is marked as a repeat in "Copias" mode or during a copy pass.
			boolean isRepeat = "Copias".equals (mode) || copiesDone > 0;
			owner.rows.add (new InvoicePage (format, isRepeat));
			assert pageIndex == owner.rows.size ();
		}

		// A fresh empty page is kept for duplex forms on every call, so the padding page in pageAt
		// uses the current format.
		cachedPage = (format.duplex ? format.createPage () : null);
		return format;
	}

	@Override
	public DocumentFile getFooter () throws IOException
	{
		// Each invoice's PDF goes to a new temp file named Factura_*.pdf.
		return owner.openDocument (File.createTempFile ("Factura_", ".pdf"));
	}

	@Override
	public DocumentFile setFooter (DocumentFile footer) throws IOException, SQLException
	{
		// While the invoice still has pages or copies, the same document keeps receiving pages.
		if (hasRemaining ())
			return footer;
		File tempFile = null, xmlFile = null;
		footer.close ();
		try
		{
			tempFile = footer.getFile ();
			xmlFile = generateFile ();
			String mailAddr = owner.headerFields.getString ("FACMAIL");
			Integer invoiceYear = owner.headerFields.getInteger ("ANYO");
			String invoiceSerie = owner.headerFields.getString ("SERIE");
			Integer invoiceNumber = owner.headerFields.getInteger ("NUMERO");
			String invoiceId = invoiceYear + "-" + invoiceSerie + "." + invoiceNumber;
			// Makes up to two attempts. An IOException on the first attempt is dropped and send
			// plus archive are retried; a second IOException is thrown, and SQLException is never
			// retried. closeMailer is handed to the holder, and clearResource is called only after
			// both send and archive succeed.
			for (int attempt = 0; attempt < 2; ++attempt)
			{
				try
				{
					try (CloseableHolder mailerHolder = new CloseableHolder (this::closeMailer))
					{
						sendMail (mailAddr, invoiceId, tempFile, xmlFile);
						owner.archiveInvoice (invoiceYear, invoiceSerie, invoiceNumber, tempFile, xmlFile);
						mailerHolder.clearResource ();
					}
					break;
				}
				catch (IOException e)
				{
					// un segundo fallo se propaga.
					if (attempt == 1)
						throw e;
				}
			}
		}
		finally
		{
			// Both temp files are deleted whether mailing succeeded or not.
			if (tempFile != null)
				FileUtils.delete (tempFile);
			if (xmlFile != null)
				FileUtils.delete (xmlFile);
		}
		// At the end of the job the mail session is closed and null is returned. Otherwise the
		// page slots are cleared and a document is opened on tempFile for the next invoice.
		if (isDone ())
		{
			closeMailer ();
			return null;
		}
		else
		{
			owner.rows.clear ();
			return owner.openDocument (tempFile);
		}
	}

	/**
	 * Exports the current invoice to an XML file, using the job's password.
	 */
	private File generateFile () throws IOException, SQLException
	{
		Integer invoiceYear = owner.headerFields.getInteger ("ANYO");
		String invoiceSerie = owner.headerFields.getString ("SERIE");
		Integer invoiceNumber = owner.headerFields.getInteger ("NUMERO");
		return owner.exportInvoiceXml (invoiceYear, invoiceSerie, invoiceNumber, password);
	}

	/**
	 * The subject is the form's invoiceNumber label plus the invoice id. The send result is logged
	 * against the address and the client with "C".
	 */
	private void sendMail (String address, String subject, File tempFile, File xmlFile) throws InterruptedIOException, SocketException, SQLException
	{
		Integer formatCode = (Integer) owner.headerFields.getValue ("FORMATO");
		InvoiceForm format = (InvoiceForm) owner.rowIndex.get (formatCode);
		String text = format.invoiceNumber + ": " + subject;
		if (mailer == null)
			mailer = owner.context.getCompany ().getMailSettings ().openSession ();
		MailLog.record (owner.getConnection (), mailer.send (address, text, format.mailText,
			buildAttachments (tempFile, xmlFile, text)), address, "C", owner.headerFields.getInteger ("CLIENTE"));
	}

	/**
	 * The field is cleared in finally, so after a failed close the next sendMail still opens a new
	 * session.
	 */
	private void closeMailer ()
	{
		if (mailer != null)
		{
			try
			{
				mailer.close ();
			}
			finally
			{
				mailer = null;
			}
		}
	}

	/**
	 * Attaches the PDF, then the XML file when present, then every file in owner.rowData. The PDF
	 * and XML attachment names are derived from the subject text.
	 */
	private FileAttachment[] buildAttachments (File tempFile, File xmlFile, String text)
	{
		ArrayList attachments = new ArrayList ();
		attachments.add (new FileAttachment (tempFile, Attachments.documentName (text)));
		if (xmlFile != null)
			attachments.add (new FileAttachment (xmlFile, Attachments.attachmentName (xmlFile, text)));
		if (owner.rowData != null)
		{
			for (Object attachment: owner.rowData)
				attachments.add (new FileAttachment ((File) attachment));
		}
		return (FileAttachment[]) attachments.toArray (new FileAttachment [attachments.size ()]);
	}

	@Override
	public void reset ()
	{
		// Closes any open mail session and leaves the field null.
		closeMailer ();
	}
}
