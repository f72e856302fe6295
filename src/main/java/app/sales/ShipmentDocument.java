/*
 * Builds the fixed layout of a shipment document from one query row of format (F.*), logo (L.*)
 * and letterhead (M.*) columns: letterhead and sender block, header and body tables, footer notes,
 * recipient lines and two signature boxes. The constructor's order matters. Fields load first
 * because the number format reads decimalComma. mainPage must be built before recipient lines are
 * added to it. signaturePage copies the layout bounds before the captions are attached. createPage
 * supplies an empty page with the stored size and margins, and DocumentPageFactory reads mainPage
 * and the color flags.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;

class ShipmentDocument {
	private Dimension pageSize;
	private Insets margins;
	String agencyName;
	String agencyPhone;
	String agencyFax;
	String contents;
	String contentsDetail;
	String date;
	String pageLabel;
	String destinations;
	String packageCount;
	String weight;
	String volume;
	String shippingCharges;
	String reference;
	String totalPackages;
	String totalWeight;
	private String observFont;
	String observations;
	String copyLabel;
	DateFormatter localeFormat;
	private boolean decimalComma;
	boolean duplex;
	boolean colorOriginal;
	boolean colorCopy;
	AmountFormatter labelFormat;
	private KeyValueTable headerBlock;
	KeyValueTable bodyBlock;
	ReportTable headerSection;
	ReportTable detailSection;
	Bounds mainPage;
	Bounds signaturePage;
	final PickupPrintJob owner;
	
	ShipmentDocument(PickupPrintJob owner, SQLQuery query) {
		this.owner = owner;
		this.loadFields(query);
		KeyValueTable senderBlock = this.buildSenderBlock(query);
		StackBox headerPanel = new StackBox(false);
		headerPanel.add(this.buildHeader(query), -1);
		headerPanel.addGap();
		headerPanel.add(senderBlock, -1);
		this.headerBlock = new KeyValueTable();
		this.bodyBlock = new KeyValueTable();
		this.bodyBlock.setRowStyle("FONT_VAR", FontStyle.BODY);
		BorderedBox signature1, signature2;
		StackBox signatureArea, signatureLayout, layout;
		signature1 = this.createSignatureBlock();
		signature2 = this.createSignatureBlock();
		layout = this.createPageLayout(query);
		layout.add(headerPanel, 110);
		layout.addGap();
		layout.add(this.headerBlock, 18);
		layout.add(this.bodyBlock, -1);
		this.addFooterNotes(layout, query);
		layout.layout();
		ReportBase.applyFont(this.bodyBlock, BaseForm2.parseFont(this.observFont));
		this.mainPage = (Bounds) layout.build();
		signatureArea = new StackBox(false);
		signatureArea.add(signature1, -1);
		signatureArea.add(signature2, -1);
		// Inside the body table's bounds, a spacer comes before the 80-unit signature row, so the
		// signatures sit at the end of that area.
		signatureLayout = new StackBox(this.bodyBlock.getBounds(), true);
		signatureLayout.addSpacer(-1);
		signatureLayout.add(signatureArea, 80);
		signatureLayout.layout();
		// The signature page starts from the same outer bounds as the main layout, then receives
		// the signature layout.
		this.signaturePage = new Bounds(layout.getBounds());
		this.signaturePage.add(signatureLayout.build());
		this.addRecipientLines(query, senderBlock);
		this.addSignature(query, signature1, "AGFIRMA");
		this.addSignature(query, signature2, "REFIRMA");
		this.layoutSections();
	}

	private StackBox createPageLayout(SQLQuery query) {
		// Paper size comes from the owning job and margins from the format's top, left, bottom and
		// right columns after Fonts.scale. The stack only gets the printable area, e.g. a 600-wide
		// page with scaled margins 30 and 20 leaves 550.
		this.pageSize = new Dimension(owner.getPaperSize().width, owner.getPaperSize().height);
		this.margins = new Insets(
				Fonts.scale(query.getInt("F.PAGMARSUP")),
				Fonts.scale(query.getInt("F.PAGMARIZQ")),
				Fonts.scale(query.getInt("F.PAGMARINF")),
				Fonts.scale(query.getInt("F.PAGMARDER")));
		Rectangle printArea = new Rectangle(this.pageSize);
		printArea.width -= this.margins.left + this.margins.right;
		printArea.height -= this.margins.top + this.margins.bottom;
		return new StackBox(printArea, true);
	}
	
	private void loadFields(SQLQuery query) {
		this.agencyName = query.getString("F.AGENCIA");
		// Phone, fax, reference and the two totals are read only when their X* flag is set;
		// otherwise they stay null.
		if (query.getBoolean("F.XAGTELEFONO"))
			this.agencyPhone = query.getString("F.AGTELEFONO");
		if (query.getBoolean("F.XAGFAX"))
			this.agencyFax = query.getString("F.AGFAX");
		this.date = query.getString("F.FECHA");
		this.contents = query.getString("F.CONTENIDO");
		this.contentsDetail = query.getString("F.CONTENIDOV");
		this.destinations = query.getString("F.DESTINOS");
		this.pageLabel = query.getString("F.PAGINA");
		this.localeFormat = new DateFormatter(query.getString("F.FFECHA"),
				query.getString("F.LENGUAJE"));
		this.packageCount = query.getString("F.BULTOS");
		this.weight = query.getString("F.PESO");
		this.decimalComma = query.getBoolean("F.COMADECIMAL");
		// Amounts allow 9 integer and 3 decimal digits. decimalComma must be read first, because
		// createFormat copies it at call time.
		this.labelFormat = this.createFormat(9, 3);
		this.volume = query.getString("F.VOLUMEN");
		this.shippingCharges = query.getString("F.PORTES");
		this.observFont = query.getString("F.FONTOBSERV");
		this.observations = query.getString("F.OBSERV");
		this.copyLabel = query.getString("F.COPIA");
		this.duplex = query.getBoolean("F.DUPLEX");
		this.colorOriginal = query.getBoolean("F.COLORORG");
		this.colorCopy = query.getBoolean("F.COLORCOP");
		if (query.getBoolean("F.XREFERENCIA"))
			this.reference = query.getString("F.REFERENCIA");
		if (query.getBoolean("F.XTOTBULTOS"))
			this.totalPackages = query.getString("F.TOTBULTOS");
		if (query.getBoolean("F.XTOTPESO"))
			this.totalWeight = query.getString("F.TOTPESO");
	}
	
	private StackBox buildHeader(SQLQuery query) {
		ImageData image;
		byte data[];
		Integer id = (Integer) query.get("F.LOGOTIPO");
		// Logos are cached per print job by their id
		image = (ImageData) this.owner.logoCache.get(id);
		// On a cache miss the image bytes are decoded once and stored. Null bytes are neither
		// cached nor an error, and the letterhead then receives a null image.
		if (image == null) {
			data = (byte[]) query.get("L.IMAGEN");
			if (data != null) {
				image = new ImageData(data);
				this.owner.logoCache.put(id, image);
			}
		}
		String title, base1, base2;
		title = query.getBoolean("F.XTITULO") ?
				query.getString("F.TITULO") : null;
		base1 = query.getString("M.MEMBRETN");
		base2 = query.getString("M.MEMBRETR");
		Letterhead box = new Letterhead(base1, base2, image, title);
		box.setAlignment(Alignment.LEFT);
		return box;
	}
	
	private KeyValueTable buildSenderBlock(SQLQuery query) {
		KeyValueTable r = new KeyValueTable();
		r.setHeaderVisible(false);
		r.addColumn("TEXTO",
				query.getString("F.REMITENTE"), -1);
		return r;
	}

	private void addRecipientLines(SQLQuery query, KeyValueTable senderBlock) {
		// Recipient lines go into a copy of the sender table and reuse its TEXTO column. The copy
		// is attached to mainPage before its rows are filled.
		ReportTable destInfo = senderBlock.copyTable();
		this.mainPage.add(destInfo);
		String tmpVal = null;
		if ((tmpVal = query.getString("F.RNOMBREF")) != null)
			destInfo.add("TEXTO", (Object) tmpVal);
		if ((tmpVal = query.getString("F.RNOMBREC")) != null)
			destInfo.add("TEXTO", (Object) tmpVal);
		if ((tmpVal = query.getString("F.RDOMICILIO")) != null)
			destInfo.add("TEXTO", (Object) tmpVal);
		if ((tmpVal = query.getString("F.RDOMICILIO2")) != null)
			destInfo.add("TEXTO", (Object) tmpVal);
		String cp = query.getString("F.RCPOSTAL");
		String localidad = query.getString("F.RPOBLACION");
		// Postal code and town share one line, separated by two spaces, e.g. "12345" and "Town"
		// give "12345  Town". Either one alone still prints, and with both null no line is added.
		if (cp != null || localidad != null) {
			StringBuilder buff = new StringBuilder();
			if (cp != null)
				buff.append(cp + "  ");
			if (localidad != null)
				buff.append(localidad);
			destInfo.add("TEXTO", (Object) buff.toString());
		}
		if ((tmpVal = query.getString("F.RPROVINCIA")) != null)
			destInfo.add("TEXTO", (Object) tmpVal);
		String pais =
				query.getString("F.RPAIS");
		String tmp = query.getString("F.RTELEFONO");
		// Country and phone share the last line: the country plus three spaces, then "Tel: " and
		// the number.
		if (pais != null || tmp != null) {
			StringBuilder buff = new StringBuilder();
			if (pais != null) {
				buff.append(pais + "   ");
			}
			if (tmp != null) {
				buff.append("Tel: " + tmp);
			}
			destInfo.add("TEXTO", (Object) buff.toString());
		}
	}
	
	private BorderedBox createSignatureBlock() {
		BorderedBox r = new BorderedBox();
		r.setMargin(1, 5, 3, 3);
		r.setFont(Fonts.boxFont());
		r.setBorderColor(Fonts.boxBorder());
		return r;
	}
	
	private void addSignature(SQLQuery query, BorderedBox signBox, String field) {
		TextBox block = signBox.toTextBox();
		// A signature caption left empty prints nothing.
		String caption = query.getString("F." + field);
		block.addLine(caption == null ? "" : caption + ":");
		// Each caption block goes onto signaturePage, which must already exist at this point.
		this.signaturePage.add(block);
	}
	
	private void addFooterNotes(StackBox folioLayout, SQLQuery query) {
		String notes;
		// Each footer note that is present adds a 1-unit spacer and a 19-unit block; PIE2 is drawn
		// shaded.
		if ((notes = query.getString("F.PIE1")) != null) {
			TextBlock block = new TextBlock(
					notes, FontStyle.BODY);
			folioLayout.addSpacer(1);
			folioLayout.add(block, 19);
		}
		if ((notes = query.getString("F.PIE2")) != null) {
			TextBlock block = new TextBlock(
					notes, FontStyle.BODY, Fonts.shading());
			folioLayout.addSpacer(1);
			folioLayout.add(block, 19);
		}
	}

	private AmountFormatter createFormat(int ni, int nd) {
		AmountFormatter r = new AmountFormatter(ni, nd);
		r.setDecimalComma(this.decimalComma);
		r.setMinDecimals(0);
		return r;
	}
	
	private void layoutSections() {
		int labelWidth;
		FontStyle refFont =
				FontStyle.BODY;
		refFont.stringWidth("");
		String labels = ":  ";
		// Title column is as wide as the widest of the four labels
		labelWidth = (int) Math.max(
				Math.max(refFont.stringWidth(this.packageCount + labels),
						refFont.stringWidth(this.weight + labels)),
				Math.max(refFont.stringWidth(this.volume + labels),
						refFont.stringWidth(this.shippingCharges + labels)));
		// Both section templates begin with the same row: 6-unit margins, the group name and a
		// right-aligned page number. The detail template adds a data row of destination,
		// right-aligned title, value and text between 6-unit margins.
		int lineOffset = 6;
		this.headerSection = this.headerBlock.copyTable();
		this.headerSection.add(lineOffset);
		this.headerSection.add("GRUPO", FontStyle.GROUP);
		this.headerSection.addSeparator();
		this.headerSection.add("PAGINA", -1, Alignment.RIGHT);
		this.headerSection.add(lineOffset);
		this.headerSection.endRow();
		this.detailSection = this.bodyBlock.copyTable();
		this.detailSection.add(lineOffset);
		this.detailSection.add("GRUPO", FontStyle.GROUP);
		this.detailSection.addSeparator();
		this.detailSection.add("PAGINA", -1, Alignment.RIGHT);
		this.detailSection.add(lineOffset);
		this.detailSection.endRow();
		this.detailSection.add("MARGENIZQ", lineOffset);
		this.detailSection.add("DESTINO", -3);
		this.detailSection.addSeparator();
		this.detailSection.add("TITULO", labelWidth, Alignment.RIGHT);
		this.detailSection.add("VALOR");
		this.detailSection.addSeparator();
		this.detailSection.add("TEXTO", -2);
		this.detailSection.add("MARGENDER", lineOffset);
		this.detailSection.endRow();
		// TOTAL is placed from the VALOR column's bounds, so totals end at that column's right
		// edge.
		Rectangle valuePos = this.detailSection.getColumnBounds("VALOR");
		this.detailSection.add("TOTAL", 0,
				valuePos.x + valuePos.width, Alignment.RIGHT);
	}

	final PageBox createPage() {
		// Each call returns a new empty page using the size and margins that createPageLayout
		// stored during construction.
		return new PageBox(this.pageSize, this.margins);
	}
}
