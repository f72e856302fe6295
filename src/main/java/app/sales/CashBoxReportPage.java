/*
 * Renders the cash box report from one result set of the INF_CAJA_TPV procedure, where the first
 * non-null column among ALMACEN, CAJASCPV, CAJASCOB, TICKET, FACTURA, NOTA and ALBARAN decides a
 * row's kind. defineLayout builds a single template table holding a title row, summary rows and
 * one row layout per detail group, and each page prints into a copy. The query cursor,
 * currentType, both subtotals and pendingRows persist between pageAt calls, so a group and its
 * totals can span pages. closeGroup and openGroup print totals and headings when the group changes
 * and return false when space runs out, leaving the row to be retried on the next page.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedList;

import lib.util.XMap;

class CashBoxReportPage extends PageSource {
	private SQLQuery query;
	private ReportTable table;
	/**
	 * Free lines of a fresh page copy; openGroup treats a page with at least this many as not yet
	 * used, and pageAt returns a page only when fewer remain.
	 */
	private int headerCount;

	private DateFormatter dateFormat = new DateFormatter();
	private IntegerFormat textFormat;
	private AmountFormatter amountFormat;

	/**
	 * Column keys of each group's row, used for headings and for copying query values.
	 */
	private ArrayList cashBoxRows;
	private ArrayList collectionRows;
	private ArrayList ticketRows;
	private ArrayList invoiceRows;
	private ArrayList noteRows;
	private ArrayList deliveryRows;

	/**
	 * Group key compared with != against string literals; this works because every value passed in
	 * is the same literal, and equal string literals share one instance.
	 */
	private Object currentType;
	/**
	 * Both null when no group is open; openGroup sets them to zero. They hold cobro/pago,
	 * efectivo/tarjeta, or the delivery total in subtotalIn alone.
	 */
	private java.math.BigDecimal subtotalIn;
	private java.math.BigDecimal subtotalOut;

	/**
	 * Wrapped description lines still to print for the last CAJASCPV row, printed alone before the
	 * next query row, even on the next page.
	 */
	private LinkedList pendingRows;

	final CashBoxReportFactory owner;

	CashBoxReportPage(CashBoxReportFactory factory, Rectangle rectangle, XMap filter) {
		super(rectangle);
		owner = factory;
		// The code column width comes from the session's digit count, so params must be set before
		// this page is built.
		textFormat = new IntegerFormat(owner.params.getCodeDigits());
		amountFormat = new AmountFormatter(8, 2);
		// The layout is built before the query because the query parameters do not depend on it.
		defineLayout();

		query = factory.createQuery("CALL INF_CAJA_TPV (?,?,?,?,?,?,?,?,?)");

		int first = 1;

		// The nine values are bound in the order of the procedure's placeholders.
		query.set(first++, filter.get("ALMACEN"));
		query.set(first++, filter.get("CAJA"));
		query.set(first++, filter.get("FECHA"));
		query.set(first++, filter.get("CAJASCPV"));
		query.set(first++, filter.get("CAJASCOB"));
		query.set(first++, filter.get("TICKET"));
		query.set(first++, filter.get("FACTURA"));
		query.set(first++, filter.get("NOTA"));
		query.set(first++, filter.get("ALBARAN"));
		query.run();
	}

	private void defineLayout() {
		ReportTable table = this.table = new ReportTable(getSize(), FontStyle.TABLE);

		table.addCell("TITULO", FontStyle.HEADING);
		table.newRow();

		// A sample string sizes the label column to its widest label; the other sample strings
		// size their columns the same way.
		TextFormat text = new TextFormat("Importe retirado 12345");

		table.addCell("CT", FontStyle.STANDARD, text, Alignment.RIGHT);
		table.nextColumn();
		table.addCell("CVN", FontStyle.STANDARD, amountFormat);
		table.nextColumn();
		table.nextColumn();
		table.addCell("CVD", FontStyle.STANDARD);
		table.nextColumn();
		table.nextColumn();
		table.addCell("RT", FontStyle.STANDARD, new TextFormat("AlbaranesWW"), Alignment.RIGHT);
		table.nextColumn();
		table.addCell("RV", FontStyle.STANDARD, new TextFormat("1234567 (1234567 a 1234567)"));
		table.newRow();

		Rectangle bounds1 = table.getBounds("CVN");
		Rectangle bounds2 = table.getBounds("CVD");

		// CVS spans from the left edge of CVN to the right edge of CVD.
		table.addCell("CVS", FontStyle.HEADING, bounds1.x, bounds2.x + bounds2.width - bounds1.x);
		table.addColumn("V.SUJETO", "", textFormat);
		table.nextColumn();
		table.addColumn("V.NOMBRE", "Sujeto");
		table.nextColumn();
		table.addColumn("V.CAJASCPV", "Descripción");
		table.nextColumn();
		table.addColumn("V.COBRO", "Cobro", amountFormat);
		table.nextColumn();
		table.addColumn("V.PAGO", "Pago", amountFormat);
		cashBoxRows = table.currentRowKeys();
		table.newRow();

		bounds1 = table.getBounds("V.CAJASCPV");
		// Each group total label starts at x 0 and ends at the right edge of the column before the
		// amounts, right-aligned so "Total:" sits beside them.
		table.addCell("V_TOTAL", 0, bounds1.x + bounds1.width, Alignment.RIGHT);

		table.addColumn("C.CAJASCOB", "Documento", "WW.123456/1234");
		table.nextColumn();
		table.addColumn("C.SUJETO", "", textFormat);
		table.nextColumn();
		table.addColumn("C.NOMBRE", "Cliente");
		table.nextColumn();
		table.addColumn("C.EFECTIVO", "Efectivo", amountFormat);
		table.nextColumn();
		table.addColumn("C.TARJETA", "Tarjeta", amountFormat);
		collectionRows = table.currentRowKeys();
		table.newRow();

		bounds1 = table.getBounds("C.NOMBRE");
		table.addCell("C_TOTAL", 0, bounds1.x + bounds1.width, Alignment.RIGHT);

		table.addColumn("T.TICKET", "Nº", new IntegerFormat(6));
		table.nextColumn();
		table.addColumn("T.HORA", "Hora", new LineSpacer());
		table.nextColumn();
		table.addColumn("T.SUJETO", "", textFormat);
		table.nextColumn();
		table.addColumn("T.NOMBRE", "Cliente");
		table.nextColumn();
		table.addColumn("T.VENDEDOR", "", textFormat);
		table.nextColumn();
		table.addColumn("T.V.NOMBRE", "Vendedor");
		table.nextColumn();
		table.addColumn("T.EFECTIVO", "Efectivo", amountFormat);
		table.nextColumn();
		table.addColumn("T.TARJETA", "Tarjeta", amountFormat);
		ticketRows = table.currentRowKeys();
		table.newRow();

		bounds1 = table.getBounds("T.V.NOMBRE");
		table.addCell("T_TOTAL", 0, bounds1.x + bounds1.width, Alignment.RIGHT);

		table.addColumn("F.FACTURA", "Nº", new IntegerFormat(6));
		table.nextColumn();
		table.addColumn("F.HORA", "Hora", new LineSpacer());
		table.nextColumn();
		table.addColumn("F.SUJETO", "", textFormat);
		table.nextColumn();
		table.addColumn("F.NOMBRE", "Cliente");
		table.nextColumn();
		table.addColumn("F.VENDEDOR", "", textFormat);
		table.nextColumn();
		table.addColumn("F.V.NOMBRE", "Vendedor");
		table.nextColumn();
		table.addColumn("F.EFECTIVO", "Efectivo", amountFormat);
		table.nextColumn();
		table.addColumn("F.TARJETA", "Tarjeta", amountFormat);
		invoiceRows = table.currentRowKeys();
		table.newRow();

		bounds1 = table.getBounds("T.V.NOMBRE");
		table.addCell("F_TOTAL", 0, bounds1.x + bounds1.width, Alignment.RIGHT);

		table.addColumn("N.NOTA", "Nº", new IntegerFormat(6));
		table.nextColumn();
		table.addColumn("N.SUJETO", "", textFormat);
		table.nextColumn();
		table.addColumn("N.NOMBRE", "Cliente");
		table.nextColumn();
		table.addColumn("N.VENDEDOR", "", textFormat);
		table.nextColumn();
		table.addColumn("N.V.NOMBRE", "Vendedor");
		table.nextColumn();
		table.addColumn("N.TOTAL", "Total", amountFormat);
		table.nextColumn();
		table.addColumn("N.PENDIENTE", "Pendiente", amountFormat);
		noteRows = table.currentRowKeys();
		table.newRow();

		table.addColumn("A.ALBARAN", "Nº", "2006.WW.123456");
		table.nextColumn();
		table.addColumn("A.SUJETO", "", textFormat);
		table.nextColumn();
		table.addColumn("A.NOMBRE", "Cliente");
		table.nextColumn();
		table.addColumn("A.VENDEDOR", "", textFormat);
		table.nextColumn();
		table.addColumn("A.V.NOMBRE", "Vendedor");
		table.nextColumn();
		table.addColumn("A.TOTAL", "Importe", amountFormat);
		deliveryRows = table.currentRowKeys();
		table.newRow();

		bounds1 = table.getBounds("A.V.NOMBRE");
		table.addCell("A_TOTAL", 0, bounds1.x + bounds1.width, Alignment.RIGHT);
		// Read after the whole layout is defined, so it matches what a fresh page copy reports.
		headerCount = table.remainingLines();
	}

	/**
	 * Cash total is initial + cash in - cash out, and the difference is final + withdrawn - that
	 * total. Example: initial 100, in 250, out 30 gives 320; final 90 and withdrawn 200 give 90 +
	 * 200 - 320 = -30.
	 */
	private void printCashSummary(ReportTable table) {
		BigDecimal initialChange = query.getBigDecimal("CAMBIOINI");
		BigDecimal finalChange = query.getBigDecimal("CAMBIOFIN");
		BigDecimal cashIn = query.getBigDecimal("COBROSEFECTIVO");
		BigDecimal cardIn = query.getBigDecimal("COBROSTARJETA");
		BigDecimal cashOut = query.getBigDecimal("PAGOSEFECTIVO");
		BigDecimal cashOut2 = query.getBigDecimal("RETIRADO");
		BigDecimal partialResult = initialChange.add(cashIn.subtract(cashOut));
		BigDecimal cashBoxDifference = finalChange.add(cashOut2.subtract(partialResult));

		table.setValue("CT", (Object) "Almacén:");
		table.setValue("CVS", query.get("ALMACEN"));
		table.printLine();
		table.setValue("CT", (Object) "Caja:");
		table.setValue("CVS", query.get("CAJA"));
		table.setValue("RT", (Object) "Tickets:");
		table.setValue("RV", (Object) formatNumber("TICKET"));
		table.printLine();
		table.setValue("CT", (Object) "Fecha:");
		table.setValue("CVS", (Object) dateFormat.format(query.get("FECHA")));
		table.setValue("RT", (Object) "Total:");
		table.setValue("RV", (Object) amountFormat.format(query.get("TICKETTOT")));
		table.printLine();
		table.printLine();
		table.setValue("CT", (Object) "Cambio inicial:");
		table.setValue("CVN", initialChange);
		table.underline("CVN", "CVN");
		table.setValue("RT", (Object) "Facturas:");
		table.setValue("RV", (Object) formatNumber("FACTURA"));
		table.printLine();
		table.setValue("CT", (Object) "Cobros efectivo:");
		table.setValue("CVN", cashIn);
		table.underline("CVN", "CVN");
		table.setValue("CVD", (Object) ("Tarjeta bancaria:   " + amountFormat.format(cardIn)));
		table.setValue("RT", (Object) "Total:");
		table.setValue("RV", (Object) amountFormat.format(query.get("FACTURATOT")));
		table.setValue("CT", (Object) "Pagos efectivo:");
		table.setValue("CVN", cashOut);
		table.underline("CVN", "CVN");
		table.printLine();
		table.setValue("CT", (Object) "Total efectivo:");
		table.setValue("CVN", partialResult);
		table.underline("CVN", "CVN");
		table.setValue("RT", (Object) "Notas:");
		table.setValue("RV", query.get("NOTANUM"));
		table.setValue("RT", (Object) "Total:");
		table.setValue("RV", query.get("NOTATOT"));
		table.printLine();
		table.setValue("CT", (Object) "Importe retirado:");
		table.setValue("CVN", cashOut2);
		table.underline("CVN", "CVN");

		Object bank = query.get("BANCO");

		if (bank != null) {
			table.setValue("CVD", (Object) ("Banco:   " + bank));
		}

		table.printLine();
		table.setValue("CT", (Object) "Cambio final:");
		table.setValue("CVN", finalChange);
		table.underline("CVN", "CVN");
		table.setValue("CT", (Object) "Diferencias caja:");
		table.setValue("CVN", cashBoxDifference);
		table.underline("CVN", "CVN");
		table.setValue("RT", (Object) "Albaranes:");
		table.setValue("RV", query.get("ALBNUM"));
		table.setValue("RT", (Object) "Total:");
		table.setValue("RV", query.get("ALBTOT"));
		table.printLine();
		table.printLine();
		// The summary uses one whole query row, so the cursor moves on here.
		query.next();
	}

	/**
	 * For "TICKET" this reads TICKETNUM, TICKETINI and TICKETFIN, giving e.g. "12 (100 a 111)";
	 * the range is added only when both ends are non-null.
	 */
	private String formatNumber(String field) {
		StringBuilder value = new StringBuilder();

		value.append(query.get(field + "NUM"));

		Object initialNumber = query.get(field + "INI");
		Object finalNumber = query.get(field + "FIN");

		if (initialNumber != null && finalNumber != null)
			value.append(" (" + initialNumber + " a " + finalNumber + ")");
		return value.toString();
	}

	private void printCashTotal(ReportTable table) {
		table.setValue("V_TOTAL", (Object) "Total:");
		table.setValue("V.COBRO", subtotalIn);
		table.setValue("V.PAGO", subtotalOut);
		table.printUnderlined("V.COBRO", "V.PAGO");
	}

	private void printCollectionsTotal(ReportTable table) {
		table.setValue("C_TOTAL", (Object) "Total:");
		table.setValue("C.EFECTIVO", subtotalIn);
		table.setValue("C.TARJETA", subtotalOut);
		table.printUnderlined("C.EFECTIVO", "C.TARJETA");
	}

	private void printTicketsTotal(ReportTable table) {
		table.setValue("T_TOTAL", (Object) "Total:");
		table.setValue("T.EFECTIVO", subtotalIn);
		table.setValue("T.TARJETA", subtotalOut);
		table.printUnderlined("T.EFECTIVO", "T.TARJETA");
	}

	private void printInvoicesTotal(ReportTable table) {
		table.setValue("F_TOTAL", (Object) "Total:");
		table.setValue("F.EFECTIVO", subtotalIn);
		table.setValue("F.TARJETA", subtotalOut);
		table.printUnderlined("F.EFECTIVO", "F.TARJETA");
	}

	private void printDeliveriesTotal(ReportTable table) {
		table.setValue("A_TOTAL", (Object) "Total:");
		// Deliveries have one amount column, so only subtotalIn is printed.
		table.setValue("A.TOTAL", subtotalIn);
		table.printUnderlined("A.TOTAL", "A.TOTAL");
	}

	/**
	 * Prints the total of the open group when a row of another type arrives, or when called with
	 * null at the end of data. It needs one free line; false makes the caller end the page so the
	 * row is retried. It returns true when no group is open, and notes close with just a blank
	 * line.
	 */
	private boolean closeGroup(ReportTable table, Object type) {
		if (currentType != type && subtotalIn != null) {
			if (table.remainingLines() < 1) {
				return false;
			}

			if ("CAJASCPV".equals(currentType)) {
				printCashTotal(table);
			} else if ("CAJASCOB".equals(currentType)) {
				printCollectionsTotal(table);
			} else if ("TICKET".equals(currentType)) {
				printTicketsTotal(table);
			} else if ("FACTURA".equals(currentType)) {
				printInvoicesTotal(table);
			} else if ("ALBARAN".equals(currentType)) {
				printDeliveriesTotal(table);
			} else if ("NOTA".equals(currentType)) {
				table.printLine();
			} else {
				throw new AssertionError();
			}

			// Nulling the subtotals marks no group as open, so a repeated call prints nothing.
			subtotalOut = null;
			subtotalIn = null;

			return true;
		}

		return true;
	}

	/**
	 * Prints the title and headings, needing at least four free lines or returning false.
	 */
	private boolean openGroup(ReportTable table, Object type, ArrayList headerLayout,
			String title) {
		int rows = table.remainingLines();

		// the group title is printed at the top of each page and whenever the group changes
		if (rows >= headerCount || currentType != type) {
			if (rows < 4) {
				return false;
			}

			table.setValue("TITULO", (Object) title);
			table.printLine();
			table.printHeaders(headerLayout);

			// Subtotals reset only on a real type change, so a group continued on a new page keeps
			// its running totals.
			if (currentType != type) {
				currentType = type;
				subtotalIn = subtotalOut = Numbers.ZERO;
			}
		}

		return true;
	}

	private boolean printCashBoxRow(ReportTable table) {
		if (!closeGroup(table, "CAJASCPV")) {
			return false;
		}

		if (!openGroup(table, "CAJASCPV", cashBoxRows, "Cobros y pagos varios")) {
			return false;
		}

		// The description is wrapped to the column width; the first piece prints with this row and
		// the rest stays in pendingRows.
		pendingRows = table.wrapText("V.CAJASCPV", query.getString("CAJASCPV"));
		table.setValue("V.SUJETO", query.get("SUJETO"));
		table.setValue("V.NOMBRE", query.get("NOMBRE"));
		table.setValue("V.CAJASCPV", pendingRows.removeFirst());
		table.setValue("V.COBRO", query.get("COBRO"));
		table.setValue("V.PAGO", query.get("PAGO"));
		table.printRecord();

		BigDecimal in = query.getBigDecimal("COBRO");
		BigDecimal out = query.getBigDecimal("PAGO");

		// Null amounts are skipped so an empty cobro or pago does not change the sums.
		if (in != null) {
			subtotalIn = subtotalIn.add(in);
		}

		if (out != null) {
			subtotalOut = subtotalOut.add(out);
		}

		query.next();

		return true;
	}

	private boolean printGroup(ReportTable table, ArrayList layout, Object type, String title) {
		if (!closeGroup(table, type)) {
			return false;
		}

		if (!openGroup(table, type, layout, title)) {
			return false;
		}

		// column keys carry a two-character group prefix, e.g. "T.HORA" -> "HORA"
		for (String nickname : (ArrayList<String>) layout) {
			// For "T.V.NOMBRE" this reads the query column "V.NOMBRE".
			table.setValue(nickname, query.get(nickname.substring(2)));
		}

		table.printRecord();

		// Ticket, invoice and collection rows add cash and card amounts, deliveries add their
		// TOTAL, and notes add nothing.
		if ("CAJASCOB".equals(currentType) || "TICKET".equals(currentType) || "FACTURA".equals(currentType)) {
			BigDecimal in = query.getBigDecimal("EFECTIVO");
			BigDecimal out = query.getBigDecimal("TARJETA");

			if (in != null) {
				subtotalIn = subtotalIn.add(in);
			}

			if (out != null) {
				subtotalOut = subtotalOut.add(out);
			}
		} else if ("ALBARAN".equals(currentType)) {
			subtotalIn = subtotalIn.add(query.getBigDecimal("TOTAL"));
		} else {
			assert "NOTA".equals(currentType);
		}

		query.next();

		return true;
	}

	@Override
	public PageBox pageAt(int index) {
		// index is ignored; each call continues from the shared cursor and group state.
		PageBox page = toPageBox();
		ReportTable pageTable = new ReportTable(table);

		page.add(pageTable);

		// The loop stops with one line left, which closeGroup below can still use for a total.
		while (pageTable.remainingLines() > 1
				&& (query.hasNext() || (pendingRows != null && !pendingRows.isEmpty()))) {
			// Leftover wrapped lines of a description come before any new query row.
			if (pendingRows != null && !pendingRows.isEmpty()) {
				pageTable.setValue("V.CAJASCPV", pendingRows.removeFirst());
				pageTable.printLine();

				continue;
			}

			if (query.get("ALMACEN") != null) {
				printCashSummary(pageTable);

				continue;
			} else if (query.get("CAJASCPV") != null) {
				if (printCashBoxRow(pageTable)) {
					continue;
				}
			} else if (query.get("CAJASCOB") != null) {
				if (printGroup(pageTable, collectionRows, "CAJASCOB", "Cobros de facturas")) {
					continue;
				}
			} else if (query.get("TICKET") != null) {
				if (printGroup(pageTable, ticketRows, "TICKET", "Tickets")) {
					continue;
				}
			} else if (query.get("FACTURA") != null) {
				if (printGroup(pageTable, invoiceRows, "FACTURA", "Facturas")) {
					continue;
				}
			} else if (query.get("NOTA") != null) {
				if (printGroup(pageTable, noteRows, "NOTA", "Notas")) {
					continue;
				}
			} else if (query.get("ALBARAN") != null) {
				if (printGroup(pageTable, deliveryRows, "ALBARAN", "Albaranes")) {
					continue;
				}
			} else {
				throw new AssertionError();
			}

			// A printer returned false for lack of space, so the page ends and the row is retried
			// on the next page.
			break;
		}

		// When the data ends, or the next row belongs to another group, the open group's total is
		// printed on this page. Clearing currentType makes the next page print a fresh title for
		// the new group.
		if (!query.hasNext()
				|| (currentType != null && query.get(currentType.toString()) == null)) {
			if (closeGroup(pageTable, null)) {
				currentType = null;
			}
		}

		// A page is returned only if at least one line was used; otherwise null.
		if (pageTable.remainingLines() < headerCount)
			return page;


		return null;
	}
}
