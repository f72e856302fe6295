package app.sales;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Offer report 2 (model).
 */
class OfferReport2 {

	/** The page size. */
	private Dimension pageSize;
	/** The page margins. */
	private Insets pageMargins;

	/** The footer block's height. */
	int blockHeight;
	/** The label for the customer's reference. */
	String subReference;
	/** The label for the discount. */
	String discount;
	/** The label for the amount carried over to the next page. */
	String carryOver;
	/** The label for the total amount. */
	String total;
	/** The font for the notes. */
	private String observFont;
	/** The notes. */
	String observations;
	/** The label for the commercial discount. */
	String commercialDiscount;
	/** The label for the special discount. */
	String specialDiscount;
	/** The label for the payment discount. */
	String paymentDiscount;
	/** The articles' language. */
	String language;
	/** The copy text. */
	String copies;

	/** The provider's section. */
	KeyValueTable providerSection;
	/** The offer's header. */
	KeyValueTable headerSection;
	/** The offer's lines section. */
	KeyValueTable linesSection;
	/** The offer's details section. */
	FieldSource detailsSection;
	/** The totals section. */
	BorderedBox totalBox;

	/** The quantity format. */
	AmountFormatter quantityFormat;

	/** The amount format. */
	AmountFormatter amountFormat;

	/** Whether the saving option is set. */
	boolean savings;
	/** Whether to print the original in color. */
	boolean colorOriginal;
	/** Whether to print the copies in color. */
	boolean colorCopy;
	/** Whether the decimal separator is a comma. */
	boolean commaDecimal;

	/** The offer's main section. */
	Bounds mainPage;
	/** The offer's footer section. */
	Bounds footerPage;

	/** The duplex layout. */
	PageBox duplexLayout;

	/** The print model. */
	final OfferPrintModel connection;

	/**
	 * Creates a new report using the specified print model.
	 * 
	 * @param connection the print model
	 * @param pageSize the page size
	 * @param offer the offer's code
	 * @throws SQLException
	 */
	OfferReport2(final OfferPrintModel connection, final Rectangle pageSize, final Integer offer) throws SQLException {
		// The constructor runs one query keyed by the offer code and reads the layout from its
		// single row; any SQLException propagates, so no partially built report is handed out.
		this.connection = connection;
		final String query = "SELECT PROVEEDOR,OFERTA,FECHA,PAGINA,LINEA,SUREFERENCIA,CONCEPTO,ARTICULO,"
				+ "CAJAS,UNIDADES,MEDIDA,PRECIO,DESCUENTO,IMPORTE,IVAPOR,SUMAYSIGUE,TOTAL,TOTOFERTA,CONTACTO,"
				+ "REFERENCIA,TPORTES,FORMAPAGO,DTOCOM,DTOESP,DTOPPAG,FIRMA,F.IMAGEN,CONFORME,XCONFORME,"
				+ "XSUREFERENCIA,YSUREFERENCIA,XARTICULO,XCAJAS,XUNIDADES,XMEDIDA,XPRECIO,XDESCUENTO,XIMPORTE,"
				+ "XIVAPOR,XCONTACTO,XLINEA,XREFERENCIA,XTPORTES,XFORMAPAGO,XDTOCOM,XDTOESP,XDTOPPAG,TITULO,"
				+ "XTITULO,PAUTADO,AHORRAR,COPIA,ARTIDIOMA,LENGUAJE,FFECHA,COMADECIMAL,FONTOBSERV,OBSERV,"
				+ "PIE1,PIE2,PAGMARSUP,PAGMARIZQ,PAGMARINF,PAGMARDER,COLORORG,COLORCOP,DUPLEX,L.IMAGEN,"
				+ "M.MEMBRETN,M.MEMBRETR " + "FROM FORCOMOFER,LOGOTIPOS L,MEMBRETES M,LOGOTIPOS F "
				+ "WHERE CODIGO=? AND LOGOTIPO=L.CODIGO AND MEMBRETE=M.CODIGO AND " + "LOGOFIRMA=F.CODIGO";
		try (final PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setObject(1, offer);
			final ResultSet rs = ps.executeQuery();
			// If no row matches the format code, an SQLException is thrown before any getter runs.
			if (!rs.next()) {
				throw new SQLException("No se ha encontrado el formato de la oferta.");
			}
			buildLayout(pageSize, rs);
			// Runs after buildLayout because createDuplexLayout uses pageSize and pageMargins,
			// which are only set in createContentArea.
			readDuplex(rs);
		}
	}

	/**
	 * Builds the layout.
	 * 
	 * @param pageSize the page size
	 * @param rs the result set
	 * @throws SQLException
	 */
	private void buildLayout(final Rectangle pageSize, final ResultSet rs) throws SQLException {
		// readOptions must run first: it sets commaDecimal, which createFormat and
		// createDefaultFormat copy into every number format built later, including those in
		// readLines.
		readOptions(rs);
		readProvider(rs);
		readOfferHeader(rs);
		readLines(rs);
		readContact(rs);
		final LayoutBox customerSection = new LayoutBox();
		LayoutBox approvedSection = null;
		if (rs.getBoolean("XCONFORME")) {
			approvedSection = new LayoutBox();
		}
		final StackBox totalBlock = createTotalBlock(rs);
		final StackBox headerBlock = new StackBox(false);
		headerBlock.add(createLetterhead(rs), -1);
		headerBlock.addGap();
		headerBlock.add(providerSection, -1);
		final StackBox detailsBlock = new StackBox(true);
		if (totalBlock != null) {
			detailsBlock.add(totalBlock, 20);
		}
		detailsBlock.add(detailsSection, -1);
		final StackBox contentBlock = createContentArea(pageSize, rs);
		contentBlock.add(headerBlock, 110);
		contentBlock.addGap();
		contentBlock.add(headerSection, 40);
		contentBlock.addGap();
		contentBlock.add(linesSection, -1);
		addFootNotes(contentBlock, rs);
		contentBlock.layout();
		// The font comes from observFont, which readOptions has already set, and this call happens
		// after the content block is laid out.
		ReportBase.setup(linesSection, FontResolver.resolveFont(observFont));
		// mainPage is built before the footer, so the footer can reuse the content bounds and take
		// linesSection's laid-out bounds as its area.
		mainPage = (Bounds)contentBlock.build();
		final StackBox footerBlock = new StackBox(false);
		// Without an approval box the footer splits as customer -4 and details -5; with one it
		// splits -3, -3 and -4, so the approval box takes its space from the other two.
		if (approvedSection == null) {
			footerBlock.add(customerSection, -4);
			footerBlock.add(detailsBlock, -5);
		} else {
			footerBlock.add(customerSection, -3);
			footerBlock.add(approvedSection, -3);
			footerBlock.add(detailsBlock, -4);
		}
		// The footer is 80 tall when there is a totals block (price or amount shown) and 60
		// otherwise.
		blockHeight = totalBlock == null ? 60 : 80;
		// The final block fills linesSection's bounds; the -1 spacer takes the slack, pushing the
		// footer to the bottom of the lines area.
		final StackBox finalBlock = new StackBox(linesSection.getBounds(), true);
		finalBlock.addSpacer(-1);
		finalBlock.add(footerBlock, blockHeight);
		finalBlock.layout();
		// footerPage starts from the content area's bounds; the signature and approval boxes are
		// added to it afterwards.
		footerPage = new Bounds(contentBlock.getBounds());
		footerPage.add(finalBlock.build());
		// The signature and approval boxes are filled only now, because they read getBounds() from
		// boxes the footer layout has just placed, and they add into footerPage, which is created
		// two lines above.
		addSignature(customerSection, rs);
		if (approvedSection != null) {
			addConforme(approvedSection, rs);
		}
	}

	/**
	 * Creates the content area.
	 * 
	 * @param pageSize the page size
	 * @param rs the result set
	 * @return the content area
	 * @throws SQLException
	 */
	private StackBox createContentArea(final Rectangle pageSize, final ResultSet rs) throws SQLException {
		this.pageSize = new Dimension(pageSize.width, pageSize.height);
		// The margins are stored in the same order as the Insets constructor takes them: top,
		// left, bottom, right.
		pageMargins = new Insets(Fonts.toPoints(rs.getInt("PAGMARSUP")), Fonts.toPoints(rs.getInt("PAGMARIZQ")),
				Fonts.toPoints(rs.getInt("PAGMARINF")), Fonts.toPoints(rs.getInt("PAGMARDER")));
		// The usable area keeps the origin of the page rectangle and shrinks its size by the
		// margins. For example, a 595×842 page with 20-point margins on every side gives 555×802.
		final Rectangle margins = new Rectangle(this.pageSize);
		margins.width -= (pageMargins.left + pageMargins.right);
		margins.height -= (pageMargins.top + pageMargins.bottom);
		return new StackBox(margins, true);
	}

	/**
	 * Read the options.
	 * 
	 * @param rs the result set
	 * @throws SQLException
	 */
	private void readOptions(final ResultSet rs) throws SQLException {
		savings = rs.getBoolean("AHORRAR");
		commaDecimal = rs.getBoolean("COMADECIMAL");
		// The customer reference is used as a label only when it is shown (X) and is not shown as
		// a line column (Y); readLines covers the case where both are set.
		if (rs.getBoolean("XSUREFERENCIA") && !rs.getBoolean("YSUREFERENCIA")) {
			subReference = rs.getString("SUREFERENCIA");
		}
		if (rs.getBoolean("XDESCUENTO")) {
			discount = rs.getString("DESCUENTO");
		}
		carryOver = rs.getString("SUMAYSIGUE");
		total = rs.getString("TOTAL");
		observFont = rs.getString("FONTOBSERV");
		observations = rs.getString("OBSERV");
		if (rs.getBoolean("XDTOCOM")) {
			commercialDiscount = rs.getString("DTOCOM");
		}
		if (rs.getBoolean("XDTOESP")) {
			specialDiscount = rs.getString("DTOESP");
		}
		if (rs.getBoolean("XDTOPPAG")) {
			paymentDiscount = rs.getString("DTOPPAG");
		}
		// Four whole digits and two decimals are used for quantities, and nine and two for
		// amounts; both follow commaDecimal, which must be read before these calls.
		quantityFormat = createFormat(4, 2, false);
		amountFormat = createFormat(9, 2, true);
		colorOriginal = rs.getBoolean("COLORORG");
		colorCopy = rs.getBoolean("COLORCOP");
		language = rs.getString("ARTIDIOMA");
		copies = rs.getString("COPIA");
	}

	/**
	 * Creates the letterhead.
	 * 
	 * @param rs the result set
	 * @return the letterhead
	 * @throws SQLException
	 */
	private LayoutBox createLetterhead(final ResultSet rs) throws SQLException {
		ImageData image = null;
		// The letterhead logo is optional; a null blob leaves the image null.
		final byte[] bytes = (byte[])rs.getObject("L.IMAGEN");
		if (bytes != null) {
			image = new ImageData(bytes);
		}
		String title = null;
		if (rs.getBoolean("XTITULO")) {
			title = rs.getString("TITULO");
		}
		final String left = rs.getString("M.MEMBRETN");
		final String right = rs.getString("M.MEMBRETR");
		return new Letterhead(left, right, image, title);
	}

	/**
	 * Reads the provider's section.
	 * 
	 * @param rs the result set
	 * @throws SQLException
	 */
	private void readProvider(final ResultSet rs) throws SQLException {
		providerSection = new KeyValueTable();
		providerSection.setHeaderVisible(false);
		providerSection.addColumn("TEXTO", rs.getString("PROVEEDOR"), -1);
	}

	/**
	 * Reads the offer's header.
	 * 
	 * @param rs the result set
	 * @throws SQLException
	 */
	private void readOfferHeader(final ResultSet rs) throws SQLException {
		final String language = rs.getString("LENGUAJE");
		headerSection = new KeyValueTable();
		// The sample strings size the columns: they set the width of the offer number and of the
		// page "n / m" text.
		headerSection.addColumn("OFERTA", rs.getString("OFERTA"), "1234.123456", Alignment.CENTER,
				VerticalAlignment.CENTER);
		headerSection.addColumn("FECHA", rs.getString("FECHA"), -1, Alignment.CENTER, VerticalAlignment.CENTER);
		headerSection.setRowValue("FECHA", new DateFormatter(rs.getString("FFECHA"), language));
		headerSection.addColumn("PAGINA", rs.getString("PAGINA"), "123  /  123", Alignment.CENTER,
				VerticalAlignment.CENTER);
	}

	/**
	 * Reads the lines section.
	 * 
	 * @param rs the result set
	 * @throws SQLException
	 */
	private void readLines(final ResultSet rs) throws SQLException {
		linesSection = new KeyValueTable(FontStyle.TABLE_BODY);
		linesSection.setHeaderVisible(rs.getBoolean("PAUTADO"));
		addOptionalField(rs, "LINEA", new IntegerFormat(4));
		// The reference is a line column only when both flags are set; see readOptions for the
		// other case.
		if (rs.getBoolean("XSUREFERENCIA") && rs.getBoolean("YSUREFERENCIA")) {
			linesSection.addColumn("SUREFERENCIA", FontStyle.CODE_COLUMN, rs.getString("SUREFERENCIA"),
					new TextFormat(15));
		}
		linesSection.addColumn("NOMBRE", rs.getString("CONCEPTO"), -1);
		if (rs.getBoolean("XARTICULO")) {
			linesSection.addColumn("ARTICULO", FontStyle.CODE_COLUMN, rs.getString("ARTICULO"), new TextFormat(15));
		}
		addOptionalField(rs, "CAJAS", new IntegerFormat(6));
		addOptionalField(rs, "UNIDADES", createDefaultFormat());
		// The unit of measure is shown only together with units; its width comes from the session
		// length.
		if (rs.getBoolean("XUNIDADES") && rs.getBoolean("XMEDIDA")) {
			linesSection.addColumn("MEDIDA", FontStyle.CODE_COLUMN, rs.getString("MEDIDA"),
					new TextFormat(connection.session.getLength()));
		}
		// A decimals value of -1 is passed for price, unlike the fixed two decimals used for
		// amounts.
		addOptionalField(rs, "PRECIO", createFormat(6, -1, true));
		if (rs.getBoolean("XDESCUENTO")) {
			linesSection.addColumn("DESCUENTO", rs.getString("DESCUENTO"), "10+20+30", Alignment.RIGHT);
		}
		addOptionalField(rs, "IMPORTE", createFormat(8, 2, true));
		// The VAT column needs both the print model's summary option and the row flag. With a
		// footer it is sized as text to hold combined rates such as "12,34+12,34"; otherwise it is
		// a 4.2 amount.
		if (connection.showSummary && rs.getBoolean("XIVAPOR")) {
			if (connection.showFooter) {
				linesSection.addColumn("IVAPOR", rs.getString("IVAPOR"), "12,34+12,34", Alignment.RIGHT);
			} else {
				linesSection.addColumn("IVAPOR", rs.getString("IVAPOR"), createFormat(4, 2, true));
			}
		}
	}

	/**
	 * Adds an optional field to the table.
	 * 
	 * @param rs the result set
	 * @param column the column
	 * @param format the value format
	 * @throws SQLException
	 */
	private void addOptionalField(final ResultSet rs, final String column, final ColumnFormat format)
			throws SQLException {
		// Each optional column is paired with a visibility flag named "X" plus the column name, so
		// the result set must contain that flag column as well.
		if (rs.getBoolean("X" + column)) {
			linesSection.addColumn(column, rs.getString(column), format);
		}
	}

	/**
	 * Reads the contact data.
	 * 
	 * @param rs the result set
	 * @throws SQLException
	 */
	private void readContact(final ResultSet rs) throws SQLException {
		detailsSection = new FieldSource(FontStyle.TABLE_BODY);
		addOptionalContact(rs, detailsSection, "CONTACTO");
		addOptionalContact(rs, detailsSection, "REFERENCIA");
		addOptionalContact(rs, detailsSection, "TPORTES");
		addOptionalContact(rs, detailsSection, "FORMAPAGO");
	}

	/**
	 * Adds optional contact.
	 * 
	 * @param rs the result set
	 * @param detailsSection the details section
	 * @param column the column
	 * @throws SQLException
	 */
	private void addOptionalContact(final ResultSet rs, final FieldSource detailsSection, final String column)
			throws SQLException {
		if (rs.getBoolean("X" + column)) {
			// The label ends with a colon; a null label is shown as "null:".
			detailsSection.add(column, rs.getString(column) + ":");
		}
	}

	/**
	 * Adds the signature to the footer.
	 * 
	 * @param signatureBox the signature box
	 * @param rs the result set
	 * @throws SQLException
	 */
	private void addSignature(final LayoutBox signatureBox, final ResultSet rs) throws SQLException {
		// The signature box is a bordered copy of the laid-out customer box, with its label at the
		// top left.
		final BorderedBox signatureBox2 = new BorderedBox(signatureBox.getBounds());
		signatureBox2.setMargin(1, 5, 3, 3);
		final Cell signatureCell = signatureBox2.toTextBox();
		signatureCell.setAlignment(Alignment.LEFT, VerticalAlignment.TOP);
		signatureCell.setText(rs.getString("FIRMA") + ":");
		footerPage.add(signatureBox2.build());
		footerPage.add(signatureCell);
		final byte[] bytes = (byte[])rs.getObject("F.IMAGEN");
		if (bytes != null) {
			final Rectangle inner = signatureBox2.getInnerBounds();
			// The signature image is pushed down by one text line so it does not cover the label.
			inner.y += FontStyle.TEXT.getHeight();
			inner.height -= FontStyle.TEXT.getHeight();
			final ImageData data = new ImageData(bytes);
			final BackgroundImage image = new BackgroundImage(inner, data);
			footerPage.add(image);
		}
	}

	/**
	 * Adds the conforme.
	 * 
	 * @param approvedBox the box
	 * @param rs the result set
	 * @throws SQLException
	 */
	private void addConforme(final LayoutBox approvedBox, final ResultSet rs) throws SQLException {
		final BorderedBox approvedBox2 = new BorderedBox(approvedBox.getBounds());
		approvedBox2.setMargin(1, 5, 3, 3);
		final Cell approvedCell = approvedBox2.toTextBox();
		approvedCell.setAlignment(Alignment.LEFT, VerticalAlignment.TOP);
		approvedCell.setText(rs.getString("CONFORME") + ":");
		footerPage.add(approvedBox2.build());
		footerPage.add(approvedCell);
	}

	/**
	 * Creates the total block.
	 * 
	 * @param rs result set
	 * @return the total block
	 * @throws SQLException
	 */
	private StackBox createTotalBlock(final ResultSet rs) throws SQLException {
		// There is no totals block when neither price nor amount is shown; callers check for null,
		// and blockHeight depends on it.
		if (!rs.getBoolean("XPRECIO") && !rs.getBoolean("XIMPORTE")) {
			return null;
		}
		final TextBlock total = new TextBlock(rs.getString("TOTOFERTA") + ": ", FontStyle.TEXT, Fonts.bodyFont(),
				Color.black, Fonts.labelFont());
		total.setAlignment(Alignment.RIGHT);
		totalBox = new BorderedBox();
		totalBox.setAlignment(Alignment.CENTER, VerticalAlignment.CENTER);
		totalBox.setFont(FontStyle.TOTAL);
		final StackBox totalPane = new StackBox(false);
		totalPane.add(total, -1);
		totalPane.add(totalBox, -1);
		return totalPane;
	}

	/**
	 * Adds the foot notes to the content.
	 * 
	 * @param contentBox
	 * @param rs result set
	 * @throws SQLException
	 */
	private void addFootNotes(final StackBox contentBox, final ResultSet rs) throws SQLException {
		final String footNote1 = rs.getString("PIE1");
		if (footNote1 != null) {
			final TextBlock footerCell1 = new TextBlock(footNote1, FontStyle.TEXT);
			// Each footnote takes a 1-unit spacer and a 19-unit row; a null note adds nothing.
			contentBox.addSpacer(1);
			contentBox.add(footerCell1, 19);
		}
		final String footNote2 = rs.getString("PIE2");
		if (footNote2 != null) {
			final TextBlock footerCell2 = new TextBlock(footNote2, FontStyle.TEXT, Fonts.bodyFont());
			contentBox.addSpacer(1);
			contentBox.add(footerCell2, 19);
		}
	}

	/**
	 * Creates a new format.
	 * 
	 * @param wholes
	 * @param decimals
	 * @param options
	 * @return the format.
	 */
	private AmountFormatter createFormat(final int wholes, final int decimals, final boolean options) {
		final AmountFormatter format = new AmountFormatter(wholes, decimals, options);
		format.setCommaDecimal(commaDecimal);
		return format;
	}

	/**
	 * Creates the default format for units.
	 * 
	 * @return the format.
	 */
	private AmountFormatter createDefaultFormat() {
		final AmountFormatter format = ScaledNumberField.newScaledField(6, connection.session);
		format.setCommaDecimal(commaDecimal);
		return format;
	}

	/**
	 * Reads the duplex layout, if any.
	 * 
	 * @param rs
	 * @throws SQLException
	 */
	private void readDuplex(final ResultSet rs) throws SQLException {
		if (rs.getBoolean("DUPLEX")) {
			duplexLayout = createDuplexLayout();
		}
	}

	/**
	 * Creates the duplex layout.
	 * 
	 * @return the duplex layout.
	 */
	final PageBox createDuplexLayout() {
		return new PageBox(pageSize, pageMargins);
	}

}
