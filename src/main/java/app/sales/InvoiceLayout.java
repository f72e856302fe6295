/*
 * Turns the invoice print settings read from the report's SQL query into laid-out drawing objects.
 * `firstPage` holds the letterhead, seller box, invoice header, items table and footers.
 * `nextPage` holds the payment-method line, the totals tables and the retention row. The
 * constructor reads the scalar settings and builds the tables, then stacks them inside the page
 * body and lays them out. Only after layout does it build the totals, using the rectangle the
 * totals box received. `totalsBlock` and `splitTotalsBlock` are kept as separate `Bounds`: a
 * single total label, or a total and a paid label side by side.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;

class InvoiceLayout {
	/**
	 * Supplies the SQL query that every builder method reads, and the service used for measure
	 * widths and default amount formats.
	 */
	final PurchaseInvoiceReport2 context;
	private BackgroundImage image;
	private Dimension pageSize;
	private Insets pageMargins;
	private FontStyle font;
	/**
	 * Stays null unless `F.DUPLEX` is set.
	 */
	PageBox duplexPage;

	private String invoiceNumber;
	/**
	 * Null unless `F.XDESCUENTO` is set; `createItems` adds the `DESCUENTO` column only when this
	 * is non-null.
	 */
	String discount;
	String dueDateText;
	String carryOver;
	boolean dueDateEnabled;
	boolean paymentMethodEnabled;
	boolean rectified;
	boolean decimalComma;
	String rectifDay, rectifMonth;
	String total, commercialDiscount, specialDiscount, paymentDiscount;
	String expenses, carriage, packaging;
	String observations, copies;
	boolean colorOriginal;
	boolean colorCopy;
	boolean saveFlag;
	boolean showTotalBoxes;
	boolean showTotalUnits;
	private DateFormatter invoiceDate;
	DateFormatter dueDate;
	/**
	 * Shared by the items table, the totals table and the retention tables, so one decimal-comma
	 * setting governs all of them.
	 */
	AmountFormatter ivaFormat;
	private AmountFormatter amountFormat;
	AmountFormatter baseFormat;

	KeyValueTable sellerTable;
	KeyValueTable headerTable;
	KeyValueTable itemsTable;
	KeyValueTable totalsTable;
	KeyValueTable retentionBaseTable;
	KeyValueTable retentionIvaTable;
	KeyValueTable retentionSurchargeTable;
	FieldSource paymentFormTable;

	/**
	 * Either the stack's own build result or, when there is a background image, a page-sized
	 * `Bounds` holding the image followed by the stack.
	 */
	Bounds firstPage;
	Bounds nextPage;
	/**
	 * Single-label total box; `splitTotalsBlock` is the two-label variant built over the same page
	 * bounds.
	 */
	Bounds totalsBlock;
	Bounds splitTotalsBlock;
	/**
	 * Empty white bar one row below the total label; `leftHalfLine` and `rightHalfLine` split it
	 * for the two-label form.
	 */
	Rectangle totalsLine;
	Rectangle leftHalfLine;
	Rectangle rightHalfLine;

	InvoiceLayout(PurchaseInvoiceReport2 context, Rectangle bounds) {
		this.context = context;
		SQLQuery query = context.getQuery();
		invoiceNumber = query.getString("F.FACTURA");
		// Must run before `createItems`, which tests `discount` for null.
		if (query.getBoolean("F.XDESCUENTO"))
			discount = query.getString("F.DESCUENTO");
		dueDateText = query.getString("F.VENCIMIENTO");
		carryOver = query.getString("F.SUMAYSIGUE");
		dueDateEnabled = query.getBoolean("F.XVENCIMIENTO");
		paymentMethodEnabled = query.getBoolean("F.XFORMAPAGO");
		rectified = query.getBoolean("F.XRECTIF");
		rectifDay = query.getString("F.RECTIFD");
		rectifMonth = query.getString("F.RECTIFM");
		total = query.getString("F.SUMA");
		commercialDiscount = query.getString("F.DTOCOM");
		specialDiscount = query.getString("F.DTOESP");
		paymentDiscount = query.getString("F.DTOPPAG");
		expenses = query.getString("F.GASTOSF");
		carriage = query.getString("F.PORTES");
		packaging = query.getString("F.EMBALAJES");
		// Must run before `createInvoiceHeader`, which sets `invoiceDate` as the `FECHA` row
		// value.
		invoiceDate = createDateField("FFECHA");
		dueDate = createDateField("FFECHAVTO");
		saveFlag = query.getBoolean("F.AHORRAR");
		decimalComma = query.getBoolean("F.COMADECIMAL");
		ivaFormat = createNumberFormat(2, -1, false);
		amountFormat = createNumberFormat(8, 2, true);
		baseFormat = createNumberFormat(9, 2, true);
		font = BaseForm2.parseFont(query.getString("F.FONTOBSERV"));
		observations = query.getString("F.OBSERV");
		copies = query.getString("F.COPIA");
		colorOriginal = query.getBoolean("F.COLORORG");
		colorCopy = query.getBoolean("F.COLORCOP");

		// `image` must be set before `createBody`, because the body offset depends on whether
		// there is a background.
		ImageData imageData = readImage("IF.IMAGEN");
		if (imageData != null)
			image = new BackgroundImage(bounds, imageData);
		createSeller();
		createInvoiceHeader();
		createItems();
		createPaymentForm();
		StackBox seller = new StackBox(false);
		seller.add(createHeader(), -1);
		seller.addGap();
		seller.add(sellerTable, -1);
		// Empty box whose rectangle is known only after `rest.layout()`; `createTotals` then fills
		// that rectangle.
		LayoutBox totals = new LayoutBox();
		StackBox main = new StackBox(false);
		main.add(paymentFormTable, -7);
		main.add(totals, -8);
		StackBox stack = createBody(bounds);
		// Called after `createBody`, because `createPage` needs the `pageSize` and `pageMargins`
		// it sets.
		if (query.getBoolean("F.DUPLEX"))
			duplexPage = createPage();
		stack.add(seller, 110);
		stack.addGap();
		// Height fits two header rows plus one; a row height of 14 gives 29.
		stack.add(headerTable, 1 + headerTable.getRowHeight() * 2);
		stack.addGap();
		stack.add(itemsTable, -1);
		addFooter(stack);
		stack.layout();
		// Applied after layout, so the observations font does not affect the sizes computed by
		// `stack.layout()`.
		ReportBase.applyFont(itemsTable, font);
		if (image == null)
			firstPage = (Bounds) stack.build();
		else {
			// The image is added before the stack's content, within a rectangle equal to the full
			// page bounds.
			firstPage = new Bounds(bounds);
			firstPage.add(image);
			firstPage.add(stack.build());
		}
		// A second stack over the rectangle the items table received places the payment line and
		// totals box within that same area, after a spacer.
		StackBox rest = new StackBox(itemsTable.getBounds(), true);
		rest.addSpacer(-1);
		rest.add(main, 110);
		rest.layout();
		nextPage = new Bounds(firstPage.getBounds());
		nextPage.add(main.build());
		// Must follow both `rest.layout()`, which sets the totals rectangle, and the assignment of
		// `nextPage`, which receives the tables built here.
		createTotals(totals.getBounds());
	}

	private StackBox createBody(Rectangle bounds) {
		SQLQuery query = context.getQuery();
		pageSize = new Dimension(bounds.width, bounds.height);
		// Margins come from the four `F.PAGMAR*` settings, converted with `Fonts.toPixels`.
		pageMargins = new Insets(
			Fonts.toPixels(query.getInt("F.PAGMARSUP")),
			Fonts.toPixels(query.getInt("F.PAGMARIZQ")),
			Fonts.toPixels(query.getInt("F.PAGMARINF")),
			Fonts.toPixels(query.getInt("F.PAGMARDER")));
		Rectangle body = new Rectangle(pageSize);
		// Only pages with a background image shift the body by the margins; otherwise the body
		// starts at 0,0 and the margins are handed to `PageBox` by `createPage`.
		if (image != null) {
			body.x = pageMargins.left;
			body.y = pageMargins.top;
		}
		// Width and height shrink in both cases; an 800-wide page with margins of 20 and 30 leaves
		// 750.
		body.width -= pageMargins.left + pageMargins.right;
		body.height -= pageMargins.top + pageMargins.bottom;
		return new StackBox(body, true);
	}

	private LayoutBox createHeader() {
		SQLQuery query = context.getQuery();
		ImageData image = readImage("L.IMAGEN");
		String title = null;
		// The title is passed as null when `F.XTITULO` is off.
		if (query.getBoolean("F.XTITULO"))
			title = query.getString("F.TITULO");
		String hl = query.getString("M.MEMBRETN");
		String hr = query.getString("M.MEMBRETR");
		return new Letterhead(hl, hr, image, title);
	}

	private void createSeller() {
		sellerTable = new KeyValueTable();
		sellerTable.setHeaderVisible(false);
		sellerTable.addColumn("TEXTO", context.getQuery().getString("F.VENDEDOR"), -1);
	}

	private void createInvoiceHeader() {
		SQLQuery query = context.getQuery();
		headerTable = new KeyValueTable();
		headerTable.addColumn("FACTURA",
			FontStyle.HEADER_VALUE, invoiceNumber,
			new TextFormat(20), Alignment.CENTER,
			VerticalAlignment.CENTER);
		headerTable.addColumn("FECHA",
			query.getString("F.FECHA"), -1,
			Alignment.CENTER, VerticalAlignment.CENTER);
		headerTable.setRowValue("FECHA", invoiceDate);
		if (query.getBoolean("F.XDNICIF"))
			headerTable.addColumn("DNICIF",
				FontStyle.HEADER_VALUE, query.getString("F.DNICIF"),
				new TextFormat(15), Alignment.CENTER,
				VerticalAlignment.CENTER);
		// The sample text `"123  /  123"` sits where other columns pass a width or format.
		headerTable.addColumn("PAGINA", FontStyle.TABLE,
			query.getString("F.PAGINA"), "123  /  123",
			Alignment.CENTER, VerticalAlignment.CENTER);
	}

	/**
	 * Columns appear in call order. Each optional column depends on its own `F.X<name>` flag;
	 * `NOMBRE` and `IMPORTE` are always added.
	 */
	private void createItems() {
		SQLQuery query = context.getQuery();
		itemsTable = new KeyValueTable(FontStyle.TABLE);
		itemsTable.setHeaderVisible(query.getBoolean("F.PAUTADO"));
		itemsTable.setTransparent(true);
		if (query.getBoolean("F.XARTICULO"))
			itemsTable.addColumn("ARTICULO",
				FontStyle.CODE, query.getString("F.ARTICULO"),
				new TextFormat(15));
		itemsTable.addColumn("NOMBRE",
			query.getString("F.CONCEPTO"), -1);
		// The serial column needs both `F.XARTSERIE` and `F.YARTSERIE`.
		if (query.getBoolean("F.XARTSERIE") && query.getBoolean("F.YARTSERIE"))
			itemsTable.addColumn("ARTSERIE", FontStyle.CODE,
				query.getString("F.ARTSERIE"), new TextFormat(15));
		if (query.getBoolean("F.XCAJAS")) {
			addOptionalColumn("CAJAS", new IntegerFormat(6));
			// `showTotalBoxes` stays false whenever the boxes column is off; `showTotalUnits`
			// follows the same rule for units.
			showTotalBoxes = query.getBoolean("F.XTOTCAJAS");
		}
		if (query.getBoolean("F.XUNICAJA"))
			addOptionalColumn("UNICAJA", createDefaultNumberFormat(4));
		if (query.getBoolean("F.XUNIDADES")) {
			addOptionalColumn("UNIDADES", createDefaultNumberFormat(6));
			showTotalUnits = query.getBoolean("F.XTOTUNIDADES");
		}
		// A measure column is only added alongside the units column.
		if (query.getBoolean("F.XUNIDADES") && query.getBoolean("F.XMEDIDA"))
			itemsTable.addColumn("MEDIDA", FontStyle.CODE, query.getString("F.MEDIDA"), new TextFormat(context.service.getMeasureWidth()));
		addOptionalColumn("PRECIO", createNumberFormat(6, -1, true));
		if (discount != null)
			itemsTable.addColumn("DESCUENTO", query.getString("F.DESCUENTO"), "10+20+30", Alignment.RIGHT);
		addOptionalColumn("NETO", createNumberFormat(7, 2, true));
		itemsTable.addColumn("IMPORTE", query.getString("F.IMPORTE"), amountFormat);
		addOptionalColumn("IVAPOR", ivaFormat);
	}

	/**
	 * One name drives both the flag and the label; `"CAJAS"` tests `F.XCAJAS` and takes its header
	 * from `F.CAJAS`.
	 */
	protected void addOptionalColumn(String name, ColumnFormat format) {
		SQLQuery query = context.getQuery();
		if (query.getBoolean("F.X" + name))
			itemsTable.addColumn(name, query.getString("F." + name), format);
	}

	private void createPaymentForm() {
		paymentFormTable = new FieldSource(FontStyle.TABLE);
		addPaymentEntry(paymentFormTable, "FORMAPAGO");
	}

	private void addPaymentEntry(FieldSource target, String name) {
		SQLQuery query = context.getQuery();
		if (query.getBoolean("F.X" + name))
			target.addField(name, query.getString("F." + name) + ":");
	}

	private void createTotals(Rectangle bounds) {
		SQLQuery query = context.getQuery();
		// `x2` and `y2` start as width and height, not right and bottom coordinates.
		int x1 = bounds.x;
		int y1 = bounds.y;
		int x2 = bounds.width;
		int y2 = bounds.height;
		// height of the retention row below the totals table
		int i1 = 31;
		// The totals table takes all but the bottom 31 units; with a height of 100 it is 69 tall,
		// and the retention row starts at `y1 + 69`.
		totalsTable = new KeyValueTable(x1, y1, x2, y2 - i1,
			FontStyle.TABLE);
		totalsTable.addColumn("BASE", query.getString("F.BASE"), baseFormat);
		totalsTable.addColumn("IVAPOR", query.getString("F.IVAPOR"), ivaFormat);
		totalsTable.addColumn("IVAIMP", query.getString("F.IVAIMP"), amountFormat);
		totalsTable.addColumn("RECPOR", query.getString("F.RECPOR"), ivaFormat);
		totalsTable.addColumn("RECIMP", query.getString("F.RECIMP"), amountFormat);
		totalsTable.layout();
		nextPage.add(totalsTable.build());
		// Cell bounds are relative to the totals table, so `x1` is added to align each retention
		// cell under its column.
		Rectangle r = totalsTable.getCellBounds("BASE");
		retentionBaseTable = new KeyValueTable(x1 + r.x, y1 + y2 - i1,
			r.width, i1, FontStyle.TABLE);
		retentionBaseTable.addColumn("RETBASE",
			query.getString("F.RETBASE"), baseFormat);
		retentionBaseTable.layout();
		nextPage.add(retentionBaseTable.build());
		r = totalsTable.getCellBounds("IVAPOR");
		retentionIvaTable = new KeyValueTable(x1 + r.x, y1 + y2 - i1,
			r.width, i1, FontStyle.TABLE);
		retentionIvaTable.addColumn("RETPOR",
			query.getString("F.RETPOR"), ivaFormat);
		retentionIvaTable.layout();
		nextPage.add(retentionIvaTable.build());
		r = totalsTable.getCellBounds("IVAIMP");
		retentionSurchargeTable = new KeyValueTable(x1 + r.x,
			y1 + y2 - i1, r.width, i1, FontStyle.TABLE);
		retentionSurchargeTable.addColumn("RETIMP",
			query.getString("F.RETIMP"), amountFormat);
		retentionSurchargeTable.layout();
		nextPage.add(retentionSurchargeTable.build());
		// The total labels start at the `RECPOR` column and run to the right edge, on the
		// retention row's line; `x2` shrinks by the same offset.
		x1 += totalsTable.getCellBounds("RECPOR").x;
		y1 += y2 - i1;
		x2 -= totalsTable.getCellBounds("RECPOR").x;
		String totalLabel = " " + query.getString("F.TOTALF") + " ";
		String paidLabel = " " + query.getString("F.TOTPAG") + " ";
		totalsBlock = new Bounds(nextPage.getBounds());
		// `y2` is reused as the label height, equal to one totals row.
		y2 = totalsTable.getRowHeight();
		TextBlock block = new TextBlock(x1, y1, x2, y2, totalLabel, FontStyle.TOTAL);
		totalsBlock.add(new BarShape(block.getBounds(), Fonts.getShadeColor(), Fonts.getBorder()));
		totalsBlock.add(block);
		totalsLine = new Rectangle(x1, y1 + y2, x2, y2 + 1);
		totalsBlock.add(new BarShape(totalsLine, Color.white, Fonts.getBorder()));
		splitTotalsBlock = new Bounds(nextPage.getBounds());
		// The width is split so the halves add back up; with `x2` = 101 the left half is 51 and
		// the right half is 50, starting at `x1 + 51`.
		TextBlock block2 = new TextBlock(x1, y1, x2 / 2 + 1, y2,
			totalLabel, FontStyle.TOTAL_HALF);
		TextBlock block3 = new TextBlock(x1 + x2 / 2 + 1, y1,
			x2 - x2 / 2 - 1, y2, paidLabel, FontStyle.TOTAL_HALF);
		// Shaded bars are added before their text blocks, matching the order used for
		// `totalsBlock`.
		splitTotalsBlock.add(new BarShape(block2.getBounds(), Fonts.getShadeColor(), Fonts.getBorder()));
		splitTotalsBlock.add(new BarShape(block3.getBounds(), Fonts.getShadeColor(), Fonts.getBorder()));
		splitTotalsBlock.add(block2);
		splitTotalsBlock.add(block3);
		leftHalfLine = new Rectangle(x1, y1 + y2, x2 / 2 + 1, y2 + 1);
		rightHalfLine = new Rectangle(x1 + x2 / 2 + 1, y1 + y2,
			x2 - x2 / 2 - 1, y2 + 1);
		splitTotalsBlock.add(new BarShape(leftHalfLine, Color.white, Fonts.getBorder()));
		splitTotalsBlock.add(new BarShape(rightHalfLine, Color.white, Fonts.getBorder()));
	}

	private void addFooter(StackBox stack) {
		SQLQuery query = context.getQuery();
		// Each footer is optional. A non-null one gets a 1-unit spacer and a 19-unit row; the
		// second footer is drawn on the shade colour.
		String footer = query.getString("F.PIE1");
		if (footer != null) {
			TextBlock block2 = new TextBlock(footer, FontStyle.FOOTER);
			stack.addSpacer(1);
			stack.add(block2, 19);
		}
		footer = query.getString("F.PIE2");
		if (footer != null) {
			TextBlock block2 = new TextBlock(footer, FontStyle.FOOTER, Fonts.getShadeColor());
			stack.addSpacer(1);
			stack.add(block2, 19);
		}
	}

	private ImageData readImage(String name) {
		// A missing blob yields null, which callers test to skip the image.
		byte[] image = (byte[]) context.getQuery().get(name);
		return image == null ? null : new ImageData(image);
	}

	private AmountFormatter createNumberFormat(int leftDigits, int digits, boolean showZero) {
		AmountFormatter format = new AmountFormatter(leftDigits, digits, showZero);
		// The flag is read from the query, not from the `decimalComma` field.
		format.setDecimalComma(context.getQuery().getBoolean("F.COMADECIMAL"));
		return format;
	}

	private AmountFormatter createDefaultNumberFormat(int leftDigits) {
		AmountFormatter format = ColumnFactory.createAmountFormat(leftDigits, context.service);
		format.setDecimalComma(context.getQuery().getBoolean("F.COMADECIMAL"));
		return format;
	}

	private DateFormatter createDateField(String name) {
		SQLQuery query = context.getQuery();
		// Combines the date field's text with the `F.LENGUAJE` setting.
		return new DateFormatter(query.getString("F." + name), query.getString("F.LENGUAJE"));
	}

	// pages printed over a background image get no margins
	final PageBox createPage() {
		// Relies on `pageSize` and `pageMargins` from `createBody`; calling it earlier would pass
		// nulls.
		return image == null ? new PageBox(pageSize, pageMargins) :
			new PageBox(pageSize);
	}
}
