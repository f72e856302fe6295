/*
 * Builds the printed layers of a sales document from one row of a form-definition query keyed by
 * form code. The constructor runs a single join query and passes the row to buildLayout.
 * buildLayout reads the settings first, because later steps use the formats, language and font
 * that readSettings fills in. It then stacks the letterhead, header box, header table, line table
 * and footer notes into a content page. A footer layer reserves a placeholder box that
 * buildTaxSummary fills with tax tables and total bars. setupDuplex runs last because
 * createBackPage needs the pageSize and margins that buildContentArea sets.
 */
package app.sales;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class DocumentReport {

  /**
   * Fixed at 110 in the constructor. It is passed as the size argument when the header page joins
   * the content stack and when the left panel joins the footer stack.
   */
  private final int contentWidth;
  /**
   * Set by buildContentArea from the print rectangle and read again by createBackPage.
   */
  private Dimension pageSize;           // tamaño página
  /**
   * Converted from the four PAGMAR columns by Fonts.toMargin and shared with createBackPage.
   */
  private Insets margins;               // Márgenes

  String discount;                        // Expresión del descuento (si figura)
  String dueDate;                         // F/Vto
  String carryForward;                    // Suma y sigue
  String barcode;                         // Código de barras
  String totalMobile;                     // Total
  String grossAmount;                     // Bruto
  String commercialDiscount;              // Descuento comercial
  String specialDiscount;                 // Descuento especial
  String paymentDiscount;                 // Descuento por pronto pago
  String shippingCharge;                  // Portes
  String packagingCharge;                 // Embalaje
  String articleLanguage;                 // Idioma de los artículos

  private String language;
  private String documentDate;
  private String observationsFont;
  String observations;
  String copyLabel;

  // Opciones

  boolean fiscalAddress;            // Usar la dirección fiscal
  boolean showDueDate;              // Mostrar Fecha de vencimiento
  boolean showPaymentMethod;        // Mostrar Forma de Pago
  boolean saveFlag;                 // Ahorrar Documento
  boolean decimalComma;             // Decimales con coma

  boolean colorOriginal;            // Utilizar color en la copia original
  boolean colorCopy;                // Utilizar color en las copias

  // Formatos de datos

  DateFormatter dueDateFormat;
  AmountFormatter percentFormat;
  AmountFormatter amountFormat;

  // Capas

  private BackgroundImage backgroundImage;

  BorderedBox headerBox;
  KeyValueTable headerTable;
  KeyValueTable lineTable;
  KeyValueTable baseTable;
  KeyValueTable retentionBaseTable;
  KeyValueTable retentionVatTable;
  KeyValueTable retentionTaxTable;

  FieldSource paymentInfo;
  PageLayer bodyPanel;
  PageLayer footerPanel;
  PageLayer totalPanel;
  PageLayer splitTotalPanel;
  Rectangle totalRect;
  Rectangle leftTotalRect;
  Rectangle rightTotalRect;

  PageBox backPage;

  final DocumentReportModule connection;

  // CONSTRUCTOR

  /**
   * Iniciar el informe.
   *
   * @param connection conexión con la base de datos
   * @param rect área de impresión
   * @param code código del formulario
   * @throws SQLException error en la base de datos
   */

  DocumentReport(DocumentReportModule connection, Rectangle rect, Integer code)
  throws SQLException {

    ResultSet rs;

    this.connection = connection;

    // Assigned before buildLayout, which reads it while stacking boxes.
    contentWidth = 110;

    StringBuilder qs = new StringBuilder();
    qs.append("SELECT DIRFISCAL,DOCUMENTO,FECHA,DNICIF,TELEFONO,");
    qs.append("PAGINA,ARTICULO,CONCEPTO,CAJAS,UNICAJA,UNIDADES,MEDIDA,");
    qs.append("PRECIO,DESCUENTO,NETO,IMPORTE,VENCIMIENTO,SUMAYSIGUE,");
    qs.append("CBARRAS,TOTALMOB,BRUTO,DTOCOM,DTOESP,DTOPPAG,");
    qs.append("PORTES,EMBALAJES,FORMAPAGO,REFERENCIA,");
    qs.append("BASE,IVAPOR,IVAIMP,RECPOR,RECIMP,");
    qs.append("TOTAL,RETBASE,RETPOR,RETIMP,TOTPAG,");
    qs.append("REPRESENTANTE,ACEPTADO,FIRMA,PAUTADO,AHORRAR,");
    qs.append("XDNICIF,XTELEFONO,XARTICULO,XCAJAS,XUNICAJA,");
    qs.append("XUNIDADES,XMEDIDA,XPRECIO,XDESCUENTO,XNETO,XIMPORTE,");
    qs.append("XIVAPOR,XCBARRAS,XVENCIMIENTO,");
    qs.append("XFORMAPAGO,XREFERENCIA,XREPRESENTANTE,");
    qs.append("XFIRMA,TITULO,XTITULO,COPIA,ARTIDIOMA,LENGUAJE,");
    qs.append("FFECHA,FFECHAVTO,COMADECIMAL,");
    qs.append("FONTOBSERV,OBSERV,PIE1,PIE2,");
    qs.append("PAGMARSUP,PAGMARIZQ,PAGMARINF,PAGMARDER,DUPLEX,");
    qs.append("COLORORG,COLORCOP,L.IMAGEN,M.MEMBRETN,M.MEMBRETR,");
    qs.append("IF.IMAGEN ");
    qs.append("FROM FORPRESUP,LOGOTIPOS L,MEMBRETES M,LOGOTIPOS IF ");
    // The inner joins return a row only when the form's logo, letterhead and background-image
    // codes all match existing rows.
    qs.append("WHERE CODIGO=? AND LOGOTIPO=L.CODIGO AND");
    qs.append(" MEMBRETE=M.CODIGO AND IMAGENFONDO=IF.CODIGO");

    try (PreparedStatement pstmt = connection.prepareStatement(qs.toString())) {

      pstmt.setObject(1, code);
      rs = pstmt.executeQuery();
      // Every later step reads its columns from this first row.
      rs.next();

      // Both steps run inside the try block because closing a JDBC statement also closes its
      // result set, and they read columns from it.
      buildLayout(rect, rs);

      setupDuplex(rs);
    }
  }

  // CONSTRUCCIÓN DEL LAYOUT

  private void buildLayout(Rectangle rect, ResultSet rs) throws SQLException {

    Cell t;

    // Must run first: header and line tables use documentDate, language and percentFormat, and the
    // observations font is applied after layout.
    readSettings(rs);

    // Loaded before buildContentArea, which offsets the content bounds by the margins only when a
    // background image exists.
    loadBackground(rect, rs);

    initHeaderBox();
    buildHeaderTable(rs);
    buildLineTable(rs);
    buildPaymentInfo(rs);

    // Null when XFIRMA is false; the checks below depend on that.
    BorderedBox firmaBox = buildSignatureBox(rs);

    StackBox headerPage = new StackBox(false);
    headerPage.add(readLetterhead(rs), -1);
    headerPage.addGap();
    headerPage.add(headerBox, -1);

    // Also sets pageSize and margins as a side effect.
    StackBox contentPage = buildContentArea(rect, rs);
    contentPage.add(headerPage, contentWidth);
    contentPage.addGap();
    // Reserves one unit plus two row heights; with a row height of 12 that is 25.
    contentPage.add(headerTable, 1 + headerTable.getRowHeight() * 2);
    contentPage.addGap();
    contentPage.add(lineTable, -1);

    addFooterNotes(contentPage, rs);

    contentPage.layout();

    // Applied after contentPage.layout(), using the font parsed from FONTOBSERV.
    ReportBase.applyStyle(
      lineTable, BaseForm2.parseFont(observationsFont));

    // Without a background the content stack becomes the body layer directly. With one, a
    // full-rectangle layer receives the image first and the content second.
    if (backgroundImage == null)
      bodyPanel = (PageLayer) contentPage.build();
    else {
      bodyPanel = new PageLayer(rect);
      bodyPanel.add(backgroundImage);
      bodyPanel.add(contentPage.build());
    }

    // Empty placeholder; its bounds after footerPage.layout() tell buildTaxSummary where to draw
    // the tax tables and totals.
    LayoutBox boundingBox = new LayoutBox();

    StackBox leftPanel = new StackBox(false);

    // With a signature box, payment info (size 44) and the signature box share a nested stack,
    // which takes the slot that payment info would otherwise fill alone.
    if (firmaBox == null)
      leftPanel.add(paymentInfo, -7);
    else {
      StackBox vb = new StackBox(true);
      vb.add(paymentInfo, 44);
      vb.add(firmaBox, -1);
      leftPanel.add(vb, -7);
    }

    leftPanel.add(boundingBox, -8);

    // Uses the line table's bounds, so the footer occupies the same area; the leading spacer comes
    // first.
    StackBox footerPage = new StackBox(lineTable.getBounds(), true);
    footerPage.addSpacer(-1);
    footerPage.add(leftPanel, contentWidth);

    footerPage.layout();

    // Gets the body layer's bounds so that the footer overlays the page.
    footerPanel = new PageLayer(bodyPanel.getBounds());
    footerPanel.add(footerPage.build());

    // Must follow footerPage.layout() and the creation of footerPanel: it reads the laid-out
    // placeholder bounds and adds its tables to footerPanel.
    buildTaxSummary(rs, boundingBox.getBounds());

    // Two text boxes share the signature box's area: the ACEPTADO label with a colon at top left,
    // and the FIRMA label at bottom right.
    if (firmaBox != null) {
      t = firmaBox.toTextBox();
      t.setAlignment(Alignment.LEFT, VerticalAlignment.TOP);
      t.setText(rs.getString("ACEPTADO") + ":");
      footerPanel.add(t);
      t = firmaBox.toTextBox();
      t.setAlignment(Alignment.RIGHT, VerticalAlignment.BOTTOM);
      t.setText(rs.getString("FIRMA"));
      footerPanel.add(t);
    }
  }

  // CONTENT AREA

  private StackBox buildContentArea(Rectangle rect, ResultSet rs)
  throws SQLException {

    Rectangle bounds;

    pageSize = new Dimension(rect.width, rect.height);
    // Example: a 600×800 rectangle with margins of 20 on the left and right and 30 on the top and
    // bottom gives bounds of 560×740.
    margins = new Insets(
      Fonts.toMargin(rs.getInt("PAGMARSUP")), Fonts.toMargin(rs.getInt("PAGMARIZQ")),
      Fonts.toMargin(rs.getInt("PAGMARINF")), Fonts.toMargin(rs.getInt("PAGMARDER")));
    bounds = new Rectangle(pageSize);
    // The margin offset is applied only with a background image, because the image layer spans the
    // full page. Otherwise the origin stays at 0,0, and createBackPage instead passes the margins
    // to the back page.
    if (backgroundImage != null) {
      bounds.x = margins.left;
      bounds.y = margins.top;
    }
    bounds.width -= margins.left + margins.right;
    bounds.height -= margins.top + margins.bottom;

    return new StackBox(bounds, true);
  }

  // LEER OPCIONES

  private void readSettings(ResultSet rs) throws SQLException {

    fiscalAddress = rs.getBoolean("DIRFISCAL");

    saveFlag = rs.getBoolean("AHORRAR");
    decimalComma = rs.getBoolean("COMADECIMAL");

    // discount and barcode stay null unless their X flags are set.
    if (rs.getBoolean("XDESCUENTO"))
      discount = rs.getString("DESCUENTO");
    if (rs.getBoolean("XCBARRAS"))
      barcode = rs.getString("CBARRAS");

    dueDate = rs.getString("VENCIMIENTO");
    carryForward = rs.getString("SUMAYSIGUE");

    totalMobile = rs.getString("TOTALMOB");
    grossAmount = rs.getString("BRUTO");

    commercialDiscount = rs.getString("DTOCOM");
    specialDiscount = rs.getString("DTOESP");
    paymentDiscount = rs.getString("DTOPPAG");
    shippingCharge = rs.getString("PORTES");
    packagingCharge = rs.getString("EMBALAJES");

    observationsFont = rs.getString("FONTOBSERV");

    showDueDate = rs.getBoolean("XVENCIMIENTO");
    showPaymentMethod = rs.getBoolean("XFORMAPAGO");

    observations = rs.getString("OBSERV");

    articleLanguage = rs.getString("ARTIDIOMA");
    language = rs.getString("LENGUAJE");

    documentDate = rs.getString("FFECHA");

    // Depends on language, which is read a few lines above.
    dueDateFormat = new DateFormatter(rs.getString("FFECHAVTO"), language);
    // Created after decimalComma is read, because createNumberFormat copies that flag at creation
    // time. Percentages use length 2 with no fixed decimals and no fill; amounts use length 9, 2
    // decimals and fill.
    percentFormat = createNumberFormat(2, -1, false);
    amountFormat = createNumberFormat(9, 2, true);

    observations = rs.getString("OBSERV");
    copyLabel = rs.getString("COPIA");

    colorOriginal = rs.getBoolean("COLORORG");
    colorCopy = rs.getBoolean("COLORCOP");
  }

  // IMAGEN DE FONDO

  private void loadBackground(Rectangle rect, ResultSet rs)
  throws SQLException {

    // A null IF.IMAGEN column leaves backgroundImage null, which selects the no-background paths
    // in buildLayout, buildContentArea and createBackPage.
    ImageData img = loadImage(rs, "IF.IMAGEN");
    if (img != null)
      backgroundImage = new BackgroundImage(rect, img);
  }

  // MEMBRETE

  private LayoutBox readLetterhead(ResultSet rs) throws SQLException {

    ImageData logo = loadImage(rs, "L.IMAGEN");
    String top = null;
    // The title is shown only when XTITULO is set; otherwise the top text stays null.
    if (rs.getBoolean("XTITULO"))
      top = rs.getString("TITULO");
    String bottom = rs.getString("M.MEMBRETN");
    String right = rs.getString("M.MEMBRETR");
    // The arguments are passed in the order bottom text, right text, logo, title.
    return new Letterhead(bottom, right, logo, top);
  }

  private ImageData loadImage(ResultSet rs, String col) throws SQLException {

    byte[] data;

    // The image column is read as a byte array; SQL NULL yields a null image.
    data = (byte[]) rs.getObject(col);

    return data == null ? null : new ImageData(data);
  }

  // CAJA DE DATOS

  private void initHeaderBox() {

    headerBox = new BorderedBox();
    headerBox.setBorder(2, 2, 2, 2);
    headerBox.setMargin(4, 7, 4, 7);
    headerBox.setCorner(10, 10);

    headerBox.setBackground(Fonts.backgroundColor());
  }

  // TABLA

  private void buildHeaderTable(ResultSet rs) throws SQLException {

    headerTable = new KeyValueTable();

    headerTable.addColumn(
      "DOCUMENTO", rs.getString("DOCUMENTO"), "1234-WW.123456",
      Alignment.CENTER, VerticalAlignment.CENTER);
    headerTable.addColumn(
      "FECHA", rs.getString("FECHA"), -1,
      Alignment.CENTER, VerticalAlignment.CENTER);
    // The FECHA column is formatted with the FFECHA pattern and the form language.
    headerTable.setRowValue(
      "FECHA", new DateFormatter(documentDate, language));

    // The DNI/CIF and phone columns depend on their X flags; DOCUMENTO, FECHA and PAGINA are
    // always added.
    if (rs.getBoolean("XDNICIF"))
      headerTable.addColumn(
        "DNICIF", rs.getString("DNICIF"), "123456789012345",
        Alignment.CENTER, VerticalAlignment.CENTER);
    if (rs.getBoolean("XTELEFONO"))
      headerTable.addColumn(
        "TELEFONO", FontStyle.TABLE_BODY, rs.getString("TELEFONO"),
        new TextFormat(21),
        Alignment.CENTER, VerticalAlignment.CENTER);

    headerTable.addColumn(
      "PAGINA", FontStyle.TABLE_BODY, rs.getString("PAGINA"), "123  /  123",
      Alignment.CENTER, VerticalAlignment.CENTER);
  }

  // TABLA

  private void buildLineTable(ResultSet rs) throws SQLException {

    int n;
    FontStyle italic;

    n = 0;
    italic = FontStyle.ITALIC_TEXT;

    String[] opt = new String[] {
      "XARTICULO", "XCAJAS", "XUNICAJA", "XUNIDADES", "XPRECIO",
      "XDESCUENTO", "XNETO", "XIMPORTE", "XIVAPOR" };

    // Counts the shown optional columns to pick the table font: ITALIC_TEXT when none, DOCUMENT_BODY for one or two, TABLE_BODY
    // for three or more.
    for (String s : opt) {
      if (rs.getBoolean(s))
        ++n;
    }

    if (n > 0)
      italic = n > 2 ? FontStyle.TABLE_BODY : FontStyle.DOCUMENT_BODY;

    lineTable = new KeyValueTable(italic);
    // PAUTADO decides whether the column headers are shown.
    lineTable.setHeaderVisible(rs.getBoolean("PAUTADO"));
    lineTable.setTransparent(true);

    if (rs.getBoolean("XARTICULO"))
      lineTable.addColumn(
        "ARTICULO", FontStyle.CODE_COLUMN, rs.getString("ARTICULO"),
        new TextFormat(15));

    // The main column is always present and is labelled with CONCEPTO.
    lineTable.addMainColumn("NOMBRE", rs.getString("CONCEPTO"));

    addOptionalColumn(rs, "CAJAS", new IntegerFormat(6));
    addOptionalColumn(rs, "UNICAJA", createUnitFormat(4));
    addOptionalColumn(rs, "UNIDADES", createUnitFormat(6));

    // MEDIDA needs both the units and measure flags; its width comes from the connection info.
    if (rs.getBoolean("XUNIDADES") && rs.getBoolean("XMEDIDA"))
      lineTable.addColumn(
        "MEDIDA", FontStyle.CODE_COLUMN, rs.getString("MEDIDA"),
        new TextFormat(connection.connectionInfo.getMeasureWidth()));

    addOptionalColumn(rs, "PRECIO", createNumberFormat(6, -1, true));

    // Added directly rather than through addOptionalColumn, because it takes a sample string and
    // right alignment instead of a column format.
    if (rs.getBoolean("XDESCUENTO"))
      lineTable.addColumn(
        "DESCUENTO", rs.getString("DESCUENTO"), "10+20+30",
        Alignment.RIGHT);

    addOptionalColumn(rs, "NETO", createNumberFormat(7, 2, true));
    addOptionalColumn(rs, "IMPORTE", createNumberFormat(8, 2, true));
    // Reuses the shared percentFormat that the tax summary also uses.
    addOptionalColumn(rs, "IVAPOR", percentFormat);
  }

  // FORMA DE PAGO

  private void buildPaymentInfo(ResultSet rs) throws SQLException {

    paymentInfo = new FieldSource(FontStyle.TABLE_BODY);

    // Each field is added only when its X flag is set; see addPaymentField.
    addPaymentField(rs, paymentInfo, "FORMAPAGO");
    addPaymentField(rs, paymentInfo, "REFERENCIA");
    addPaymentField(rs, paymentInfo, "REPRESENTANTE");
  }

  // FIRMA

  private BorderedBox buildSignatureBox(ResultSet rs) throws SQLException {

    BorderedBox box = null;

    if (rs.getBoolean("XFIRMA")) {
      box = new BorderedBox();
      box.setMargin(1, 5, 3, 3);
      box.setBackground(Fonts.backgroundColor());
    }

    return box;
  }

  private void addFooterNotes(StackBox page, ResultSet rs)
  throws SQLException {

    // Each footer note that is present adds a spacer and a block of size 19. PIE2 also gets the
    // text colour.
    String pie = rs.getString("PIE1");

    if (pie != null) {
      TextBlock nota = new TextBlock(pie, FontStyle.DOCUMENT_BODY);
      page.addSpacer(1);
      page.add(nota, 19);
    }

    pie = rs.getString("PIE2");

    if (pie != null) {
      TextBlock nota = new TextBlock(pie, FontStyle.DOCUMENT_BODY, Fonts.textColor());
      page.addSpacer(1);
      page.add(nota, 19);
    }
  }

  // RESUMEN FISCAL

  private void buildTaxSummary(ResultSet rs, Rectangle bounds)
  throws SQLException {

    int x;
    int y;
    int w;
    int h;
    int dy;
    String w1, w2;
    Rectangle otra;

    x = bounds.x;
    y = bounds.y;
    w = bounds.width;
    h = bounds.height;

    // The bottom 31 units of the placeholder are kept for the retention row and the totals.
    // Example: bounds at (10,500) sized 300×100 put baseTable at y 500 with height 69, and the
    // retention tables at y 569 with height 31.
    dy = 31;
    baseTable = new KeyValueTable(x, y, w, h - dy, FontStyle.TABLE_BODY);

    baseTable.addColumn("BASE", rs.getString("BASE"), amountFormat);
    baseTable.addColumn("IVAPOR", rs.getString("IVAPOR"), percentFormat);
    baseTable.addColumn("IVAIMP", rs.getString("IVAIMP"), amountFormat);
    baseTable.addColumn("RECPOR", rs.getString("RECPOR"), percentFormat);
    baseTable.addColumn("RECIMP", rs.getString("RECIMP"), amountFormat);

    baseTable.layout();

    footerPanel.add(baseTable.build());

    // The cell x is added to the placeholder x, so the cell bounds are used as offsets from the
    // table's origin. This lines each retention table up under its base-table column.
    otra = baseTable.getCellBounds("BASE");

    retentionBaseTable = new KeyValueTable(
      x + otra.x, y + h - dy, otra.width, dy, FontStyle.TABLE_BODY);
    retentionBaseTable.addColumn(
      "RETBASE", rs.getString("RETBASE"), amountFormat);
    retentionBaseTable.layout();

    footerPanel.add(retentionBaseTable.build());

    otra = baseTable.getCellBounds("IVAPOR");

    retentionVatTable = new KeyValueTable(
      x + otra.x, y + h - dy, otra.width, dy, FontStyle.TABLE_BODY);
    retentionVatTable.addColumn(
      "RETPOR", rs.getString("RETPOR"), percentFormat);
    retentionVatTable.layout();

    footerPanel.add(retentionVatTable.build());

    otra = baseTable.getCellBounds("IVAIMP");

    retentionTaxTable = new KeyValueTable(
      x + otra.x, y + h - dy, otra.width, dy, FontStyle.TABLE_BODY);
    retentionTaxTable.addColumn(
      "RETIMP", rs.getString("RETIMP"), amountFormat);
    retentionTaxTable.layout();

    footerPanel.add(retentionTaxTable.build());

    // Totals start at the RECPOR column and take the remaining width. Example: x 10, width 300 and
    // RECPOR at 200 give x 210 and width 100.
    x += baseTable.getCellBounds("RECPOR").x;
    y += h - dy;
    w -= baseTable.getCellBounds("RECPOR").x;

    // The padding spaces keep the amounts off the box edges.
    w1 = " " + rs.getString("TOTAL") + " ";
    w2 = " " + rs.getString("TOTPAG") + " ";

    totalPanel = new PageLayer(footerPanel.getBounds());

    // h is reused as the row height; each total bar is one row high, and the blank rectangle below
    // it is one unit taller.
    h = baseTable.getRowHeight();
    TextBlock tbox = new TextBlock(x, y, w, h, w1, FontStyle.TOTAL_BOX);

    totalPanel.add(
      new BarShape(tbox.getBounds(), Fonts.textColor(), Fonts.borderColor()));
    totalPanel.add(tbox);
    totalRect = new Rectangle(x, y + h, w, h + 1);
    totalPanel.add(new BarShape(totalRect, Color.white, Fonts.borderColor()));

    splitTotalPanel = new PageLayer(footerPanel.getBounds());

    // The two halves always add up to w. Example: w 101 gives w/2 = 50, so box1 is 51 wide and
    // box2 starts 51 along and is 50 wide.
    TextBlock box1 = new TextBlock(x, y, w / 2 + 1, h, w1, FontStyle.SPLIT_TOTAL_BOX);
    TextBlock box2 = new TextBlock(
      x + w / 2 + 1, y, w - w / 2 - 1, h, w2, FontStyle.SPLIT_TOTAL_BOX);

    splitTotalPanel.add(
      new BarShape(box1.getBounds(), Fonts.textColor(), Fonts.borderColor()));
    splitTotalPanel.add(
      new BarShape(box2.getBounds(), Fonts.textColor(), Fonts.borderColor()));
    splitTotalPanel.add(box1);
    splitTotalPanel.add(box2);

    leftTotalRect = new Rectangle(x, y + h, w / 2 + 1, h + 1);
    rightTotalRect = new Rectangle(x + w / 2 + 1, y + h, w - w / 2 - 1, h + 1);

    splitTotalPanel.add(
      new BarShape(leftTotalRect, Color.white, Fonts.borderColor()));
    splitTotalPanel.add(
      new BarShape(rightTotalRect, Color.white, Fonts.borderColor()));
  }

  // UTILIDADES

  private void addOptionalColumn(
  ResultSet rs, String name, ColumnFormat format)
  throws SQLException {

    // Flag columns follow the X-prefix convention: CAJAS is shown only when XCAJAS is true.
    if (rs.getBoolean("X" + name))
      lineTable.addColumn(
        name, rs.getString(name), format);
  }

  private void addPaymentField(
  ResultSet rs, FieldSource source, String name)
  throws SQLException {

    // The label gets a trailing colon.
    if (rs.getBoolean("X" + name))
      source.addField(name, rs.getString(name) + ":");
  }

  private AmountFormatter createNumberFormat(
  int length, int decs, boolean fill) {

    AmountFormatter nf;

    nf = new AmountFormatter(length, decs, fill);
    // decimalComma is read at call time, so a format built before readSettings sets the flag would
    // keep false.
    nf.setDecimalComma(decimalComma);

    return nf;
  }

  private AmountFormatter createUnitFormat(int length) {

    AmountFormatter nf;

    // Scaled according to the connection info, with the same decimal-comma setting as the other
    // formats.
    nf = ColumnFactory.newScaledField(length, connection.connectionInfo);
    nf.setDecimalComma(decimalComma);

    return nf;
  }

  private void setupDuplex(ResultSet rs) throws SQLException {

    // backPage stays null unless DUPLEX is set.
    if (rs.getBoolean("DUPLEX")) {
      backPage = createBackPage();
    }
  }

  final PageBox createBackPage() {
    // Only the no-background case passes margins, because with a background image the margins are
    // already applied to the content bounds.
    return backgroundImage == null ?
      new PageBox(pageSize, margins) : new PageBox(pageSize);
  }
}
