package app.sales;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** Fila de formato para hoja de traspaso. */
class NoteHeader {
	
	/** Tamaño de página. */
	private Dimension pageSize;

	/** Márgenes de página. */
	private Insets margins;

	/** Fuente de las observaciones. */
	private String sqlObserv;

	/** Observaciones. */
	String observations;

	/** Etiqueta para páginas de copia. */
	String copyLabel;

	/** Identificación del almacén de destino. */
	String memo;

	/** Cuadro principal de cabecera para albarán con domicilio. */
	BorderedBox miniPage;
	
	/** Inserto principal de cabecera para albarán con domicilio. */
	BorderedBox mainInsert;
	
	/** Tabla de la cabecera con el origen. */
	KeyValueTable extTable;
	
	/** Tabla de la cabecera con el destino. */
	KeyValueTable origCabTbl;
	
	/** Tabla con los campos del albarán. */
	KeyValueTable cabAlbTbl;
	
	/** Tabla de detalle de movimientos. */
	KeyValueTable detailTbl;
	
	/** Agrupar por artículo. */
	boolean groupByArticle;
	
	/** Líneas originales en color. */
	boolean colorOriginal;
	
	/** Líneas de copia en color. */
	boolean colorCopy;
	
	/** Bloque de cabecera de las páginas. */
	Bounds cabBlock;
	
	/** Bloque de pie de página. */
	Bounds pieBlock;
	
	/** Página de duplex. */
	PageBox duplexPage;

	/** Referencia a la fuente de las filas del formato. */
	final TransferNoteRowSource owner;
	
	/** 
	 * Prepara un formato para albarán en un informe.
	 * @param src la clase origen de las filas
	 * @param con la conexión con la base de datos
	 * @param albaran código del formato
	 * @param hasAddress indica si lleva dirección de entrega
	 * @throws SQLException en caso de error en la base de datos
	 */
	NoteHeader(TransferNoteRowSource src, Connection con, Integer albaran, boolean hasAddress)
			throws SQLException {
		owner = src;
		try (PreparedStatement ps = con.prepareStatement(
				"SELECT ALBARAN,FECHA,ALMENT,ALMSAL,PAGINA,ARTICULO,CONCEPTO,ARTSERIE,XARTSERIE,"
					+ "CADUCIDAD,XCADUCIDAD,GRUPO,XGRUPO,CAJAS,XCAJAS,UNIDADES,MEDIDA,XMEDIDA,"
					+ "ENTREGADO,RECIBIDO,FIRMA,PAUTADO,TITULO,XTITULO,"
					+ "LOGOTIPO,MEMBRETE,COPIA,LENGUAJE,FFECHA,COMADECIMAL,"
					+ "FONTOBSERV,OBSERV,PIE1,PIE2,PAGMARSUP,PAGMARIZQ,PAGMARINF,PAGMARDER,"
					+ "COLORORG,COLORCOP,DUPLEX,L.IMAGEN,M.MEMBRETN,M.MEMBRETR"
				+ " FROM FORTRASPASOS,LOGOTIPOS L,MEMBRETES M"
				+ " WHERE CODIGO=? AND LOGOTIPO=L.CODIGO AND MEMBRETE=M.CODIGO")) {
			ps.setObject(1, albaran);
			ResultSet rs = ps.executeQuery();
			// Only the first row is read and its result is not checked, so an unknown format code
			// surfaces as an SQLException from the column reads that follow.
			rs.next();
			// The layout must be built before the duplex page, because createPage uses the page
			// size and margins set while building the layout.
			buildLayout(rs, hasAddress);
			setupDuplex(rs);
		}
	}

	/**
	 * Arma la estructura del formato.
	 * @param rs el conjunto de resultados a analizar
	 * @param hasAddress indica si lleva dirección de entrega
	 * @throws SQLException en caso de error
	 */
	private void buildLayout(ResultSet rs, boolean hasAddress) throws SQLException {
		readTexts(rs);
		buildNoteTable(rs, hasAddress);
		buildArticleTable(rs);
		BorderedBox entregado = createSpacer(),
					recibido = createSpacer();
		StackBox miniPage = createPageArea(rs);
		// The header body gets a weight of 110, the note table 40 and the detail table -1, so the
		// detail table takes whatever height remains.
		miniPage.add(buildBody(rs, hasAddress), 110);
		miniPage.addGap();
		miniPage.add(cabAlbTbl, 40);
		miniPage.addGap();
		miniPage.add(detailTbl, -1);
		// Footnotes are added after the detail table so that they sit at the bottom of the page
		// area, below the movement lines.
		addFootnotes(miniPage, rs);
		// The stack is laid out before the notes font is applied and before build, so the bounds
		// read later come from this layout.
		miniPage.layout();
		ReportBase.applyFont(detailTbl, BaseForm2.parseFont(sqlObserv));
		Bounds b = (Bounds) miniPage.build();
		cabBlock = b;
		if (hasAddress) {
			// this.miniPage is the bordered address box created in buildWarehouseBlock, not the
			// local stack of the same name; the insert reuses its bounds so that the warehouse
			// text overlays the address box.
			mainInsert = new BorderedBox(this.miniPage.getBounds());
			mainInsert.setPadding(4, 7, 4, 7);
			mainInsert.setAlignment(Alignment.RIGHT, VerticalAlignment.BOTTOM);
		}
		StackBox linea = new StackBox(false);
		linea.add(entregado, -1);
		linea.add(recibido, -1);
		// The signature strip is laid out inside the detail table bounds, after a flexible spacer,
		// so that it lands at the bottom of the detail area.
		StackBox capa = new StackBox(detailTbl.getBounds(), true);
		capa.addSpacer(-1);
		capa.add(linea, 90);
		capa.layout();
		// The footer block starts from the page bounds, so it draws the page frame as well as the
		// signature strip.
		pieBlock = new Bounds(miniPage.getBounds());
		pieBlock.add(capa.build());
		// Signatures are added last because addSignature appends to pieBlock, which must exist at
		// this point.
		addSignature(entregado, rs, "ENTREGADO");
		addSignature(recibido, rs, "RECIBIDO");
	}
		
	/** 
	 * Crea el contenedor de la página.
	 * @param rs el conjunto de resultados con el formato
	 * @return el contenedor creado
	 * @throws SQLException en caso de error
	 */
	private StackBox createPageArea(ResultSet rs) throws SQLException {
		// The paper size is copied into a new Dimension, so later changes to the owner's paper do
		// not alter this format.
		pageSize = new Dimension(owner.getPaperSize().width, owner.getPaperSize().height);
		margins = new Insets(Fonts.scale(rs.getInt("PAGMARSUP")),
				Fonts.scale(rs.getInt("PAGMARIZQ")),
				Fonts.scale(rs.getInt("PAGMARINF")),
				Fonts.scale(rs.getInt("PAGMARDER")));
		Rectangle rect = new Rectangle(pageSize);
		// The usable area is the page less the margins; for example, a page 600 wide with scaled
		// left and right margins of 30 each gives a width of 540.
		rect.width -= margins.left + margins.right;
		rect.height -= margins.top + margins.bottom;
		return new StackBox(rect, true);
	}

	/**
	 * Lee los textos del formato.
	 * @param rs el conjunto de resultados con el formato
	 * @throws SQLException en caso de error
	 */
	private void readTexts(ResultSet rs) throws SQLException {
		sqlObserv = rs.getString("FONTOBSERV");
		observations = rs.getString("OBSERV");
		copyLabel = rs.getString("COPIA");
		colorOriginal = rs.getBoolean("COLORORG");
		colorCopy = rs.getBoolean("COLORCOP");
	}

	/** 
	 * Crea el formateador de números.
	 * @param rs el conjunto de resultados con el formato
	 * @return el formateador creado
	 * @throws SQLException en caso de error
	 */
	private AmountFormatter createNumberFormat(ResultSet rs) throws SQLException {
		// The argument 7 is passed to ColumnFactory.createAmountFormat with the report settings;
		// grouping is turned off so that the unit amounts print without thousands separators.
		AmountFormatter fn = ColumnFactory.createAmountFormat(7, owner.report.source);
		fn.setDecimalComma(rs.getBoolean("COMADECIMAL"));
		fn.setGrouping(false);
		return fn;
	}
	
	/** 
	 * Construye la tabla con los datos del albarán.
	 * @param rs el conjunto de resultados con el formato
	 * @param hasAddress indica si lleva dirección de entrega
	 * @throws SQLException en caso de error
	 */
	private void buildNoteTable(ResultSet rs, boolean hasAddress) throws SQLException {
		cabAlbTbl = new KeyValueTable();
		// The sample text sets the column width, here room for a year, a hyphen and a six-digit
		// number, matching the anyo-numero value set on each page.
		cabAlbTbl.addColumn("ALBARAN", rs.getString("ALBARAN"),
				"1234-123456", Alignment.CENTER, VerticalAlignment.CENTER);
		// ALMSAL becomes a column of the note table only when there is a delivery address, because
		// in that layout the origin warehouse tables are not built.
		if (hasAddress) cabAlbTbl.addColumn("ALMSAL", rs.getString("ALMSAL"),
				-1, Alignment.CENTER, VerticalAlignment.CENTER);
		cabAlbTbl.addColumn("FECHA", rs.getString("FECHA"),
				-1, Alignment.CENTER, VerticalAlignment.CENTER);
		cabAlbTbl.setFormat("FECHA", new DateFormatter(rs.getString("FFECHA"),
				rs.getString("LENGUAJE")));
		cabAlbTbl.addColumn("PAGINA", rs.getString("PAGINA"),
				"123  /  123", Alignment.CENTER, VerticalAlignment.CENTER);
	}

	/** 
	 * Construye la tabla con las líneas del detalle de traspaso.
	 * @param rs el conjunto de resultados con el formato
	 * @throws SQLException en caso de error
	 */
	private void buildArticleTable(ResultSet rs) throws SQLException {
		boolean xarticulo2 = rs.getBoolean("XARTSERIE"),
				xcaduca2 = rs.getBoolean("XCADUCIDAD"),
				xcajas2 = rs.getBoolean("XCAJAS"),
				xmedida = rs.getBoolean("XMEDIDA");
		groupByArticle = rs.getBoolean("XGRUPO");
		TextFormat ff = new TextFormat(15);
		// When the series column is shown, the code and series use style CODE_COLUMN and the description
		// style TABLE_BODY only if the expiry date is also shown; otherwise the styles are ITALIC_TEXT and BODY.
		FontStyle fch = xarticulo2 ? FontStyle.CODE_COLUMN : FontStyle.ITALIC_TEXT,
					fdt = xarticulo2 && xcaduca2 ? FontStyle.TABLE_BODY : FontStyle.BODY;
		detailTbl = new KeyValueTable();
		detailTbl.setRuled(rs.getBoolean("PAUTADO"));
		detailTbl.addColumn("ARTICULO", fch, rs.getString("ARTICULO"), ff);
		if (xarticulo2) detailTbl.addColumn("ARTSERIE", fch, rs.getString("ARTSERIE"), ff);
		detailTbl.addColumn("NOMBRE", fdt, rs.getString("CONCEPTO"), -1);
		if (xcaduca2)
			detailTbl.addColumn("CADUCIDAD", fdt, rs.getString("CADUCIDAD"), new DateFormatter());
		// The GRUPO column exists only when grouping by article; it then shows how many lines were
		// merged into the row.
		if (groupByArticle)
			detailTbl.addColumn("GRUPO", rs.getString("GRUPO"), new IntegerFormat(4));
		if (xcajas2)
			detailTbl.addColumn("CAJAS", fdt, rs.getString("CAJAS"), new IntegerFormat(7));
		detailTbl.addColumn("UNIDADES", fdt, rs.getString("UNIDADES"), createNumberFormat(rs));
		if (xmedida) detailTbl.addColumn("MEDIDA", fch, rs.getString("MEDIDA"),
				new TextFormat(owner.report.source.getMeasureWeight()));
	}

	/**
	 * Prepara el bloque de cabecera del albarán.
	 * @param rs el conjunto de resultados con el formato
	 * @param hasAddress indica si lleva dirección de entrega
	 * @return el contenedor generado
	 * @throws SQLException en caso de error
	 */
	private LayoutBox buildBody(ResultSet rs, boolean hasAddress) throws SQLException {
		StackBox contenedor = new StackBox(false);
		contenedor.add(createHeaderBlock(rs), -1);
		contenedor.addGap();
		contenedor.add(buildWarehouseBlock(rs, hasAddress), -1);
		return contenedor;
	}

	/**
	 * Genera el bloque de cabecera que incluye el membrete y el logotipo.
	 * @param rs el conjunto de resultados con los datos
	 * @return el bloque generado
	 * @throws SQLException si ocurre algún error
	 */
	private LayoutBox createHeaderBlock(ResultSet rs) throws SQLException {
		ImageData logo = null;
		// A null image leaves the logo as null, so a letterhead without a logo is built.
		byte[] bb = (byte[]) rs.getObject("L.IMAGEN");
		if (bb != null) logo = new ImageData(bb);
		String header = null;
		// The title is taken only when XTITULO is set; otherwise the header stays null.
		if (rs.getBoolean("XTITULO")) header = rs.getString("TITULO");
		String letterhead = rs.getString("M.MEMBRETN"),
				footer = rs.getString("M.MEMBRETR");
		return new Letterhead(letterhead, footer, logo, header);
	}

	/**
	 * Prepara el bloque del origen y el destino del albarán.
	 * @param rs el conjunto de resultados con el formato
	 * @param hasAddress indica si lleva dirección de entrega
	 * @return el contenedor generado
	 * @throws SQLException en caso de error
	 */
	private LayoutBox buildWarehouseBlock(ResultSet rs, boolean hasAddress) throws SQLException {
		if (hasAddress) {
			// With a delivery address the origin and destination tables are not created, so
			// extTable and origCabTbl stay null; TransferPage only reads them when there is no
			// address.
			memo = rs.getString("ALMENT");
			miniPage = new BorderedBox();
			miniPage.setBorder(2, 2, 2, 2);
			miniPage.setPadding(4, 7, 4, 7);
			miniPage.setArc(10, 10);
			miniPage.applyStyle(Fonts.standard());
			return miniPage;
		}
		extTable = buildWarehouseTable(rs.getString("ALMSAL"));
		origCabTbl = buildWarehouseTable(rs.getString("ALMENT"));
		StackBox contenedor = new StackBox(true);
		contenedor.add(extTable, -1);
		contenedor.addGap();
		contenedor.add(origCabTbl, -1);
		return contenedor;
	}

	/**
	 * Construye una tabla con el nombre del almacén indicado.
	 * @param s el nombre del almacén
	 * @return la tabla generada
	 */
	private KeyValueTable buildWarehouseTable(String s) {
		KeyValueTable tt = new KeyValueTable();
		tt.addColumn("NOMBRE", FontStyle.HEADING, s, -1, Alignment.CENTER, VerticalAlignment.CENTER);
		return tt;
	}

	/**
	 * Crea un recuadro en blanco con un tamaño aceptable para escribir.
	 * @return el recuadro creado
	 */
	private BorderedBox createSpacer() {
		BorderedBox bb = new BorderedBox();
		bb.setPadding(1, 5, 3, 3);
		bb.applyStyle(Fonts.standard());
		return bb;
	}

	/**
	 * Agrega las notas al pie del formulario.
	 * @param miniPage1 el contenedor de la página
	 * @param rs el conjunto de resultados con el formato
	 * @throws SQLException si ocurre algún error
	 */
	private void addFootnotes(StackBox miniPage1, ResultSet rs) throws SQLException {
		String pie1 = rs.getString("PIE1");
		if (pie1 != null) {
			TextBlock tb = new TextBlock(pie1, FontStyle.BODY);
			// Each footnote is placed after a spacer of weight 1 and takes a weight of 19; a null
			// footnote adds nothing, not even its spacer.
			miniPage1.addSpacer(1);
			miniPage1.add(tb, 19);
		}
		String pie2 = rs.getString("PIE2");
		if (pie2 != null) {
			TextBlock tb = new TextBlock(pie2, FontStyle.BODY, Fonts.small());
			miniPage1.addSpacer(1);
			miniPage1.add(tb, 19);
		}
	}

	/**
	 * Realiza los ajustes en el pie de página para una de las firmas.
	 * @param p el recuadro de la firma a completar
	 * @param rs1 el conjunto de resultados con el formato
	 * @param s el tipo de la firma a agregar: <em>ENTREGADO</em> o <em>RECIBIDO</em>
	 * @throws SQLException en caso de error
	 */
	private void addSignature(BorderedBox p, ResultSet rs1, String s) throws SQLException {
		// Two text cells share the box: the label followed by a colon goes at the top left, and
		// the FIRMA text goes at the bottom right.
		Cell ce = p.toTextBox();
		ce.setAlignment(Alignment.LEFT, VerticalAlignment.TOP);
		ce.setText(rs1.getString(s) + ":");
		pieBlock.add(ce);
		ce = p.toTextBox();
		ce.setAlignment(Alignment.RIGHT, VerticalAlignment.BOTTOM);
		ce.setText(rs1.getString("FIRMA"));
		pieBlock.add(ce);
	}
	
	/**
	 * Prepara un traspaso en ambas caras del papel.
	 * @param rs el conjunto de resultados a analizar
	 * @throws SQLException en caso de error
	 */
	private void setupDuplex(ResultSet rs) throws SQLException {
		// The reverse page stays null unless DUPLEX is set, and TransferPage treats null as
		// meaning no reverse pages.
		if (rs.getBoolean("DUPLEX")) duplexPage = createPage();
	}

	/** Crea una página vacía con el tamaño y los márgenes del formato. */
	final PageBox createPage() { return new PageBox(pageSize, margins); }

}

/* NoteHeader */
