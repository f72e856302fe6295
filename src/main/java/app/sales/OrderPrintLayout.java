/*
 * Builds the page layout of a printed order from one row of a query that joins a print format with
 * its logo and letterhead. The constructor runs the query for the given code and reads the first
 * row. layout() then fills the flags and the client, order, line and contact sections from that
 * row. It assembles them, with footer, totals and signature caption, into firstPage and
 * secondPage. Most X-prefixed columns act as show/hide switches, so a column or caption is added
 * only when its flag is true. When duplex is set, an extra page box with the same size and margins
 * is created.
 */
package app.sales;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class OrderPrintLayout {

	private Dimension pageSize;
	private Insets margins;

	/**
	 * Set only when XSUREFERENCIA is true and YSUREFERENCIA is false; when both are true the
	 * reference goes to the line table instead, and otherwise this stays null.
	 */
	String reference;
	KeyValueTable clientSection;
	KeyValueTable orderSection;
	KeyValueTable lineSection;
	FieldSource contactSection;
	BorderedBox totalsBlock;
	Bounds firstPage;
	Bounds secondPage;
	PageBox duplexPage;
	final PedidoPrintModel parent;

	/**
	 * Extent given to the signature-and-contacts block at the bottom: 70 without a totals block,
	 * 90 with one.
	 */
	int bodyOffset;

	/**
	 * Like reference, set only when XARTSERIE is true and YARTSERIE is false; with YARTSERIE true
	 * the serial becomes a line column.
	 */
	String serial;
	String discount;
	String carryOver;
	String totalAmount;
	String observations;
	String copies;

	String commercialDiscount;
	String specialDiscount;
	String paymentDiscount;

	String shipping;
	String packaging;
	String barcode;

	/**
	 * Built in readFlags after commaDecimal is read, so they honour the format's decimal
	 * separator.
	 */
	AmountFormatter qtyFormat;
	AmountFormatter priceFormat;

	boolean saveEnabled;
	boolean taxIncluded;
	boolean colorOriginal;
	boolean colorCopy;
	boolean commaDecimal;
	String language;

	private String observFont;

	OrderPrintLayout(PedidoPrintModel m, Rectangle r, Integer orderCode) throws SQLException {
		parent = m;
		try (PreparedStatement s = m.prepare(
			"SELECT CLIENTE,PEDIDO,FECHAP,FECHAS,PROVEEDOR,TELEFONO,FAX,DNICIF,PAGINA,SUREFERENCIA"
			// article fields
			+ ",CONCEPTO,ARTICULO,ARTSERIE,CBARRAS,UBICACION,CAJAS,UNICAJA,UNIDADES,MEDIDA,PRECIO,DESCUENTO"
			+ ",NETO,IMPORTE,IVAPOR,SUMAYSIGUE,TOTAL,TOTPEDIDO,IVAINCL"
			// contact fields
			+ ",CONTACTO,REFERENCIA,REPRESENTANTE,TPORTES,FORMAPAGO,DTOCOM,DTOESP,DTOPPAG"
			+ ",PORTES,EMBALAJES,FIRMA"
			// enabled flags
			+ ",XFECHAS,XPROVEEDOR,XTELEFONO,XFAX,XDNICIF,XSUREFERENCIA,YSUREFERENCIA,XARTICULO,XARTSERIE"
			+ ",YARTSERIE,XCBARRAS,XUBICACION,XCAJAS,XUNICAJA,XUNIDADES,XMEDIDA,XPRECIO,XDESCUENTO"
			+ ",XNETO,XIMPORTE,XIVAPOR,XCONTACTO,XREFERENCIA,XREPRESENTANTE,XTPORTES,XFORMAPAGO"
			+ ",XDTOCOM,XDTOESP,XDTOPPAG,TITULO,XTITULO"
			// settings
			+ ",PAUTADO,AHORRAR,COPIA,ARTIDIOMA,LENGUAJE,FFECHAP,FFECHAS,COMADECIMAL,FONTOBSERV"
			// page settings & text
			+ ",OBSERV,PIE1,PIE2,PAGMARSUP,PAGMARIZQ,PAGMARINF,PAGMARDER,DUPLEX,COLORORG,COLORCOP"
			+ ",L.IMAGEN,M.MEMBRETN,M.MEMBRETR"
			+ " FROM FORVENPED,LOGOTIPOS L,MEMBRETES M WHERE CODIGO=? AND LOGOTIPO=L.CODIGO AND MEMBRETE=M.CODIGO")) {
			s.setObject(1, orderCode);
			ResultSet t = s.executeQuery();
			// Only the first row is used; layout and readDuplex both read from it, so neither may
			// advance the cursor.
			t.next();
			layout(r, t);
			// Must run after layout, because createDuplexPage uses pageSize and margins, which
			// createBody sets during layout.
			readDuplex(t);
		}
	}

	private void layout(Rectangle r, ResultSet t) throws SQLException {
		// readFlags must come first: it sets commaDecimal, which every number format created by
		// readLines reads, and observFont, used below.
		readFlags(t);
		readClient(t);
		readOrder(t);
		readLines(t);
		readContacts(t);

		BorderedBox style = createStyle();
		// Null when neither price nor amount is shown; contactRow then holds only the contact
		// fields.
		StackBox totals = buildTotals(t);

		StackBox header = new StackBox(false);
		header.add(createHeader(t), -1);
		header.addGap();
		header.add(clientSection, -1);

		StackBox contactRow = new StackBox(true);
		// With totals, the row holds a 20-wide totals stack followed by the contacts.
		if (totals != null) contactRow.add(totals, 20);
		contactRow.add(contactSection, -1);

		StackBox body = createBody(r, t);
		body.add(header, 110);
		body.addGap();
		// The order section's extent is two of its rows plus one; for a row height of 12 that
		// gives 2*12+1 = 25.
		body.add(orderSection, 1 + (orderSection.getRowHeight() * 2));
		body.addGap();
		body.add(lineSection, -1);
		addFooter(body, t);

		body.layout();
		// The observation font read from FONTOBSERV is applied to the line section after the body
		// has been laid out.
		ReportBase.applyFont(lineSection, BaseForm2.parseFont(observFont));
		firstPage = (Bounds) body.build();

		StackBox leftBlock = new StackBox(false);
		leftBlock.add(style, -4);
		leftBlock.add(contactRow, -5);

		// For example, a format that hides both PRECIO and IMPORTE gets no totals, so the bottom
		// block is 70 instead of 90.
		bodyOffset = totals == null
			? 70
			: 90;

		// The bottom block is stacked inside the line section's bounds, which are known only after
		// body.layout(). The spacer comes before leftBlock.
		StackBox lowerBlock = new StackBox(lineSection.getBounds(), true);
		lowerBlock.addSpacer(-1);
		lowerBlock.add(leftBlock, bodyOffset);
		lowerBlock.layout();

		Cell caption = style.toTextBox();
		// A signature caption left empty in the format prints none.
		caption.setText(t.getString("FIRMA") == null ? "" : t.getString("FIRMA") + ":");

		// secondPage starts from the body's bounds and adds the bottom block and signature
		// caption, neither of which firstPage holds.
		secondPage = new Bounds(body.getBounds());
		secondPage.add(lowerBlock.build());
		secondPage.add(caption);
	}

	private StackBox createBody(Rectangle r, ResultSet t) throws SQLException {
		pageSize = new Dimension(r.width, r.height);
		// Margins come from the format in top, left, bottom, right order and are scaled with
		// Fonts.scale before use.
		margins = new Insets(
			Fonts.scale(t.getInt("PAGMARSUP")),
			Fonts.scale(t.getInt("PAGMARIZQ")),
			Fonts.scale(t.getInt("PAGMARINF")),
			Fonts.scale(t.getInt("PAGMARDER")));

		// The stack area is the page minus the margins. For a 600-wide page with scaled left and
		// right margins of 30 each, the width is 540.
		Rectangle area = new Rectangle(pageSize);
		area.width -= margins.left + margins.right;
		area.height -= margins.top + margins.bottom;
		return new StackBox(area, true);
	}

	/**
	 * Reads switches and single values from the row into fields. Paired X/Y flags choose between
	 * header and line placement; lone X flags keep or drop a value.
	 */
	private void readFlags(ResultSet t) throws SQLException {
		saveEnabled = t.getBoolean("AHORRAR");
		language = t.getString("ARTIDIOMA");
		commaDecimal = t.getBoolean("COMADECIMAL");

		if (t.getBoolean("XARTSERIE") && !t.getBoolean("YARTSERIE"))
			serial = t.getString("ARTSERIE");
		if (t.getBoolean("XSUREFERENCIA") && !t.getBoolean("YSUREFERENCIA"))
			reference = t.getString("SUREFERENCIA");
		if (t.getBoolean("XDESCUENTO"))
			discount = t.getString("DESCUENTO");

		carryOver = t.getString("SUMAYSIGUE");
		totalAmount = t.getString("TOTAL");
		taxIncluded = t.getBoolean("IVAINCL");
		observFont = t.getString("FONTOBSERV");
		observations = t.getString("OBSERV");
		copies = t.getString("COPIA");

		// Each discount text stays null unless its X flag is set.
		if (t.getBoolean("XDTOCOM"))
			commercialDiscount = t.getString("DTOCOM");
		if (t.getBoolean("XDTOESP"))
			specialDiscount = t.getString("DTOESP");
		if (t.getBoolean("XDTOPPAG"))
			paymentDiscount = t.getString("DTOPPAG");

		shipping = t.getString("PORTES");
		packaging = t.getString("EMBALAJES");

		if (t.getBoolean("XCBARRAS"))
			barcode = t.getString("CBARRAS");

		qtyFormat = createNumberFormat(4, 2, false);
		priceFormat = createNumberFormat(9, 2, true);

		colorOriginal = t.getBoolean("COLORORG");
		colorCopy = t.getBoolean("COLORCOP");
	}

	/**
	 * The logo image is optional, as a null IMAGEN gives no image. The title is passed only when
	 * XTITULO is set.
	 */
	private LayoutBox createHeader(ResultSet t) throws SQLException {
		ImageData image = null;
		byte[] imageBytes = (byte[]) t.getObject("L.IMAGEN");
		if (imageBytes != null) image = new ImageData(imageBytes);

		String title = null;
		if (t.getBoolean("XTITULO"))
			title = t.getString("TITULO");

		String letterheadName = t.getString("M.MEMBRETN");
		String letterheadRef = t.getString("M.MEMBRETR");
		return new Letterhead(letterheadName, letterheadRef, image, title);
	}

	/**
	 * One headerless column whose label text comes from CLIENTE and whose width is left open with
	 * -1.
	 */
	private void readClient(ResultSet t) throws SQLException {
		clientSection = new KeyValueTable();
		clientSection.setHeaderVisible(false);
		clientSection.addColumn("TEXTO", t.getString("CLIENTE"), -1);
	}

	private void readOrder(ResultSet t) throws SQLException {
		String dateFormat = t.getString("LENGUAJE");
		FontStyle font = FontStyle.NORMAL;

		// When dates, supplier, phone and fax are all shown, the date columns switch to the small
		// font.
		if (t.getBoolean("XFECHAS")
				&& t.getBoolean("XPROVEEDOR")
				&& t.getBoolean("XTELEFONO")
				&& t.getBoolean("XFAX"))
			font = FontStyle.SMALL;

		orderSection = new KeyValueTable();
		orderSection.addColumn("PEDIDO",
			t.getString("PEDIDO"), "1234-WW.123456", HorizontalAlignment.CENTER, VerticalAlignment.CENTER);

		orderSection.addColumn("FECHAP", font,
			t.getString("FECHAP"), -1, HorizontalAlignment.CENTER, VerticalAlignment.CENTER);
		// Dates are formatted with the pattern in FFECHAP and the value of LENGUAJE.
		orderSection.setRowValue("FECHAP",
			new DateFormatter(t.getString("FFECHAP"), dateFormat));

		if (t.getBoolean("XFECHAS")) {
			orderSection.addColumn("FECHAS", font,
				t.getString("FECHAS"), -1, HorizontalAlignment.CENTER, VerticalAlignment.CENTER);
			orderSection.setRowValue("FECHAS",
				new DateFormatter(t.getString("FFECHAS"), dateFormat));
		}
		if (t.getBoolean("XPROVEEDOR"))
			orderSection.addColumn("PROVEEDOR", FontStyle.CODE,
				t.getString("PROVEEDOR"), new TextFormat(15), HorizontalAlignment.CENTER, VerticalAlignment.CENTER);

		if (t.getBoolean("XTELEFONO"))
			orderSection.addColumn("TELEFONO", FontStyle.SMALL,
				t.getString("TELEFONO"), "123456789012345", HorizontalAlignment.CENTER, VerticalAlignment.CENTER);
		if (t.getBoolean("XFAX"))
			orderSection.addColumn("FAX", FontStyle.SMALL,
				t.getString("FAX"), "123456789012345", HorizontalAlignment.CENTER, VerticalAlignment.CENTER);
		if (t.getBoolean("XDNICIF"))
			orderSection.addColumn("DNICIF", FontStyle.SMALL,
				t.getString("DNICIF"), "123456789012345", HorizontalAlignment.CENTER, VerticalAlignment.CENTER);

		orderSection.addColumn("PAGINA", FontStyle.SMALL,
			t.getString("PAGINA"), "123  /  123", HorizontalAlignment.CENTER, VerticalAlignment.CENTER);
	}

	/**
	 * PAUTADO decides whether the line table shows its header row. Each later column is added only
	 * if its switch is set, in the printed left-to-right order.
	 */
	private void readLines(ResultSet t) throws SQLException {
		lineSection = new KeyValueTable(FontStyle.SMALL);
		lineSection.setHeaderVisible(t.getBoolean("PAUTADO"));

		// Per-line reference requires both flags, the opposite of the header case in readFlags.
		if (t.getBoolean("XSUREFERENCIA")
				&& t.getBoolean("YSUREFERENCIA"))
			lineSection.addColumn("SUREFERENCIA", FontStyle.CODE,
				t.getString("SUREFERENCIA"), new TextFormat(15));
		lineSection.addColumn("NOMBRE", t.getString("CONCEPTO"), -1);

		if (t.getBoolean("XARTICULO"))
			lineSection.addColumn("ARTICULO", FontStyle.CODE,
				t.getString("ARTICULO"), new TextFormat(15));
		if (t.getBoolean("XARTSERIE")
				&& t.getBoolean("YARTSERIE"))
			lineSection.addColumn("ARTSERIE", FontStyle.CODE,
				t.getString("ARTSERIE"), new TextFormat(15));
		if (t.getBoolean("XUBICACION"))
			lineSection.addColumn("UBICACION", FontStyle.CODE,
				t.getString("UBICACION"), new TextFormat(10));

		// Boxes use a plain integer format; units per box and units use scaled formats that follow
		// parent.settings.
		readOptionalLine(t, "CAJAS", new IntegerFormat(6));
		readOptionalLine(t, "UNICAJA", createDefaultFormat(4));
		readOptionalLine(t, "UNIDADES", createDefaultFormat(6));
		// The measure column appears only together with units; its width comes from the settings'
		// measure weight.
		if (t.getBoolean("XUNIDADES")
				&& t.getBoolean("XMEDIDA"))
			lineSection.addColumn("MEDIDA", FontStyle.CODE, t.getString("MEDIDA"),
				new TextFormat(parent.settings.getMeasureWeight()));

		readOptionalLine(t, "PRECIO", createNumberFormat(6, -1, true));
		if (t.getBoolean("XDESCUENTO"))
			lineSection.addColumn("DESCUENTO",
				t.getString("DESCUENTO"), "10+20+30", HorizontalAlignment.RIGHT);

		readOptionalLine(t, "NETO", createNumberFormat(7, 2, true));
		readOptionalLine(t, "IMPORTE", createNumberFormat(8, 2, true));
		// The tax column also needs parent.showTotals. Grouped mode shows combined rates as text,
		// e.g. "12,34+12,34"; otherwise the rate is a number with two decimals.
		if (parent.showTotals && t.getBoolean("XIVAPOR"))
			if (parent.grouped)
				lineSection.addColumn("IVAPOR",
					t.getString("IVAPOR"), "12,34+12,34", HorizontalAlignment.RIGHT);
			else
				lineSection.addColumn("IVAPOR",
					t.getString("IVAPOR"),
					createNumberFormat(4, 2, true));
	}

	/**
	 * The switch column is the name with an X prefix, e.g. NETO is shown only when XNETO is true;
	 * the column's caption is the value of the named column.
	 */
	private void readOptionalLine(ResultSet t, String name, ColumnFormat format) throws SQLException {
		if (t.getBoolean("X" + name))
			lineSection.addColumn(name, t.getString(name), format);
	}

	private void readContacts(ResultSet t) throws SQLException {
		contactSection = new FieldSource(FontStyle.SMALL);
		readContact(t, contactSection, "CONTACTO");
		readContact(t, contactSection, "REFERENCIA");
		readContact(t, contactSection, "REPRESENTANTE");
		readContact(t, contactSection, "TPORTES");
		readContact(t, contactSection, "FORMAPAGO");
	}

	/**
	 * The switch is X plus the name, e.g. XTPORTES for TPORTES. The caption text gets a colon
	 * appended.
	 */
	private void readContact(ResultSet t, FieldSource s, String name) throws SQLException {
		// A caption left empty in the format prints none.
		if (t.getBoolean("X" + name))
			s.add(name, t.getString(name) == null ? "" : t.getString(name) + ":");
	}

	/**
	 * Shared style for the signature box; its text box later becomes the signature caption.
	 */
	private BorderedBox createStyle() {
		BorderedBox style = new BorderedBox();
		style.setMargin(1, 5, 3, 3);
		style.setFont(Fonts.getBoxFont());
		return style;
	}

	/**
	 * The label is TOTPEDIDO followed by ": ", right-aligned. totalsBlock is kept in the field as
	 * well as placed in the returned stack; no text is set on it here.
	 */
	private StackBox buildTotals(ResultSet t) throws SQLException {
		if (!t.getBoolean("XPRECIO") && !t.getBoolean("XIMPORTE"))
			return null;

		TextBlock totalLabel = new TextBlock(
			t.getString("TOTPEDIDO") + ": ",
			FontStyle.NORMAL, Fonts.getLabelFont(), Color.black, Fonts.getBorder());
		totalLabel.setAlignment(HorizontalAlignment.RIGHT);

		totalsBlock = new BorderedBox();
		totalsBlock.setAlignment(HorizontalAlignment.CENTER, VerticalAlignment.CENTER);
		totalsBlock.setFont(FontStyle.TOTAL);

		StackBox totals = new StackBox(false);
		totals.add(totalLabel, -1);
		totals.add(totalsBlock, -1);
		return totals;
	}

	/**
	 * Each non-null footer line adds a 1-unit spacer and a 19-unit text block; a null line adds
	 * nothing. The second line also uses the label font.
	 */
	private void addFooter(StackBox body, ResultSet t) throws SQLException {
		String line1 = t.getString("PIE1");
		if (line1 != null) {
			TextBlock block = new TextBlock(line1, FontStyle.NORMAL);
			body.addSpacer(1);
			body.add(block, 19);
		}

		String line2 = t.getString("PIE2");
		if (line2 != null) {
			TextBlock block = new TextBlock(line2, FontStyle.NORMAL, Fonts.getLabelFont());
			body.addSpacer(1);
			body.add(block, 19);
		}
	}

	/**
	 * Uses commaDecimal, so it gives the right separator only after readFlags has run.
	 */
	private AmountFormatter createNumberFormat(int digits, int scale, boolean grouped) {
		AmountFormatter format = new AmountFormatter(digits, scale, grouped);
		format.setCommaDecimal(commaDecimal);
		return format;
	}

	/**
	 * The digit layout comes from ScaledNumberField with the parent's settings; only the decimal
	 * separator is set here.
	 */
	private AmountFormatter createDefaultFormat(int decimals) {
		AmountFormatter format
			= ScaledNumberField.newScaledField(decimals, parent.settings);
		format.setCommaDecimal(commaDecimal);
		return format;
	}

	private void readDuplex(ResultSet t) throws SQLException {
		if (t.getBoolean("DUPLEX")) // two-sided printing
			duplexPage = createDuplexPage();
	}

	/**
	 * Reads pageSize and margins, which stay null until createBody has run.
	 */
	final PageBox createDuplexPage() {
		return new PageBox(pageSize, margins);
	}

}
