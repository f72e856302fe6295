/*
 * Builds the printed layout of an invoice from one row of a format query whose F.-prefixed columns
 * hold captions, on/off flags, margins and image ids. The constructor reads those values and
 * builds the header box, the header and line tables and the payment block. It stacks them inside
 * the page margins and lays them out. From the laid-out bounds it then derives the footer, tax and
 * retention tables, the single and split total bars and the optional slip. Order matters:
 * backgroundImage must be known before createBody, and footerPanel must exist before initTaxTables
 * adds to it. Results stay in package fields such as mainPanel and addressBlock, which InvoicePage
 * reads; images are cached by id in owner.columnIndex.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;

//--- Layout para facturas ---
public class InvoiceForm {

  /**
   * Set only in createBody and read by createPage.
   */
  private Dimension pageSize;
  private Insets pageMargins;

  FontStyle observFont;
  /**
   * discount and insuranceDue stay null unless F.XDESCUENTO or F.XVENSEGURO is set; a null
   * discount leaves the DESCUENTO column out of the line table.
   */
  String invoiceNumber, mailText, discount, dueDate, carryForward;
  String rectifyDay, rectifyMonth, insuranceDue, sum, commercialDiscount,
      specialDiscount, promptPaymentDiscount, shippingCosts, carriage,
      packaging, observations, copies;
  /**
   * groupTotal, boxesTotal and unitsTotal are read from the format only when their column is
   * enabled; otherwise they stay false.
   */
  boolean withRectify, withDeliveryNote, withDeliveryNoteRef, withDueDate,
      duplex, originalColor, copyColor, groupTotal, saveFlag, boxesTotal,
      unitsTotal, withJobRef, withPaymentForm, decimalComma, jobEndFlag;

  DateColumn dateField, deliveryNoteDate, dueDateField;
  DecimalColumn quantityFormat, amountFormat,
      baseFormat;

  /**
   * Null when the format has no background image; this decides where the page margins are applied,
   * in createBody or in createPage.
   */
  private BackgroundImage backgroundImage;
  BorderedBox headerStyle;
  KeyValueTable headerTable, lineTable, taxTable,
      retBaseTable, retPorTable, retImpTable;
  FieldSource paymentInfo;

  /**
   * mainPanel holds the laid-out page body; footerPanel, totalPanel and splitTotalPanel share its
   * bounds, and the last two hold the single and the split total bar.
   */
  Bounds mainPanel, footerPanel, totalPanel, splitTotalPanel;
  /**
   * Stays null when the format has no slip.
   */
  PageFrame addressBlock;
  private Rectangle addressRect;
  private Dimension addressSize;

  /**
   * The first four are set by initAddressBlock in the slip's own coordinates; the total rectangles
   * are the white value boxes under the total captions, set by initTaxTables.
   */
  Rectangle invoiceNumberRect,
      dateRect, totalRect, dueRect, totalLineRect, leftTotalRect,
      rightTotalRect;
  BorderedBox addressLayout;
  FieldSource addressInfo;
  final InvoiceReport owner;

  protected InvoiceForm(InvoiceReport informe, Rectangle area,
      SQLQuery resultSet) {
    // Set first, because loadImage, initBodyTable and createFormat read owner.columnIndex and
    // owner.context.
    owner = informe;
    loadFields(resultSet);
    loadBackground(area, resultSet);
    initHeaderLayout();
    initHeaderTable(resultSet);
    initBodyTable(resultSet);
    initPaymentInfo(resultSet);

    StackBox framePage = new StackBox(false);

    // Genera el membrete y lo adosa al área de cabecera:
    framePage.add(createLetterhead(resultSet, false), -1);
    framePage.addGap();
    framePage.add(headerStyle, -1);

    LayoutBox leftInfoPanel = new LayoutBox();
    final StackBox infoBlocks = new StackBox(false);

    // EL BLOQUE DE INFORMACIÓN ADICIONAL SE ALINEA A LA ÚLTIMA LÍNEA DE LA
    // TABLA DE LÍNEAS.
    infoBlocks.add(paymentInfo, -7);
    infoBlocks.add(leftInfoPanel, -8);

    final StackBox formatoPagina = createBody(area, resultSet);
    formatoPagina.add(framePage, 110);
    formatoPagina.addGap();
    // Height of two header-table rows plus one, e.g. a row height of 14 gives 29.
    formatoPagina.add(headerTable, 1 + headerTable.getRowHeight() * 2);
    formatoPagina.addGap();
    formatoPagina.add(lineTable, -1);
    addFooterNotes(formatoPagina, resultSet);

    // Información de resguardo:
    LayoutBox resguardo = null;
    // Without F.RESGUARDO, resguardo stays null and initAddressBlock returns early, leaving
    // addressBlock null.
    if (resultSet.getBoolean("F.RESGUARDO")) {
      resguardo = new LayoutBox();
      formatoPagina.addSpacer(
          Fonts.toPixels(resultSet.getInt("F.RESMARGEN")));
      formatoPagina.add(resguardo, Fonts.toPixels(resultSet
          .getInt("F.RESALTURA")));
    }

    // Must run before build and before the bounds of lineTable and leftInfoPanel are read below.
    formatoPagina.layout();
    ReportBase.applyStyle(lineTable, observFont);

    // Si hay imagen de fondo, el marco es del tamaño del papel y las demás
    // áreas se alinean con él y con respecto a los márgenes:
    if (backgroundImage == null) {
      // With a background the panel covers the whole area: the image is added first, then the
      // body, which createBody has already shifted by the margins.
      mainPanel = (Bounds) formatoPagina.build();
    } else {
      mainPanel = new Bounds(area);
      mainPanel.add(backgroundImage);
      mainPanel.add(formatoPagina.build());
    }

    // Área de información adicional, alineada al pie de la tabla de líneas:
    StackBox alignedFooter = new StackBox(lineTable.getBounds(), true);
    alignedFooter.addSpacer(-1);
    alignedFooter.add(infoBlocks, informe.defaultWidth);
    alignedFooter.layout();

    // Shares mainPanel's bounds; initTaxTables adds its tables to it later, so it must run after
    // this.
    footerPanel = new Bounds(mainPanel.getBounds());
    footerPanel.add(infoBlocks.build());

    // The tax tables fill the laid-out area of the left info panel.
    initTaxTables(resultSet, leftInfoPanel.getBounds());
    initAddressBlock(resultSet, resguardo);
  }

  private void loadFields(SQLQuery resultSet) {
    invoiceNumber = resultSet.getString("F.FACTURA");
    mailText = resultSet.getString("F.MAILTEXT");
    if (resultSet.getBoolean("F.XDESCUENTO"))
      discount = resultSet.getString("F.DESCUENTO");
    dueDate = resultSet.getString("F.VENCIMIENTO");
    carryForward = resultSet.getString("F.SUMAYSIGUE");
    withDeliveryNote = resultSet.getBoolean("F.XALBARAN");
    withDeliveryNoteRef = resultSet.getBoolean("F.XALBARANREF");
    withJobRef = resultSet.getBoolean("F.XTRABAJOREF");
    withDueDate = resultSet.getBoolean("F.XVENCIMIENTO");
    withPaymentForm = resultSet.getBoolean("F.XFORMAPAGO");
    withRectify = resultSet.getBoolean("F.XRECTIF");
    rectifyDay = resultSet.getString("F.RECTIFD");
    rectifyMonth = resultSet.getString("F.RECTIFM");
    if (resultSet.getBoolean("F.XVENSEGURO"))
      insuranceDue = resultSet.getString("F.VENSEGURO");
    sum = resultSet.getString("F.SUMA");
    commercialDiscount = resultSet.getString("F.DTOCOM");
    specialDiscount = resultSet.getString("F.DTOESP");
    promptPaymentDiscount = resultSet.getString("F.DTOPPAG");
    shippingCosts = resultSet.getString("F.GASTOSF");
    carriage = resultSet.getString("F.PORTES");
    packaging = resultSet.getString("F.EMBALAJES");
    dateField = createDateField(resultSet, "FFECHA");
    deliveryNoteDate = createDateField(resultSet, "FFECHALB");
    dueDateField = createDateField(resultSet, "FFECHAVTO");
    jobEndFlag = resultSet.getBoolean("F.TRABAJOFFIN");
    saveFlag = resultSet.getBoolean("F.AHORRAR");
    decimalComma = resultSet.getBoolean("F.COMADECIMAL");

    // All three use F.COMADECIMAL through createNumberFormat; quantities get width 2, amounts
    // width 8 with 2 decimals, bases width 9 with 2 decimals.
    quantityFormat = createNumberFormat(resultSet, 2, -1, false);
    amountFormat = createNumberFormat(resultSet, 8, 2, true);
    baseFormat = createNumberFormat(resultSet, 9, 2, true);

    observFont = BaseForm2.fontFrom(resultSet.getString("F.FONTOBSERV"));
    observations = resultSet.getString("F.OBSERV");
    copies = resultSet.getString("F.COPIA");
    duplex = resultSet.getBoolean("F.DUPLEX");
    originalColor = resultSet.getBoolean("F.COLORORG");
    copyColor = resultSet.getBoolean("F.COLORCOP");
  }

  private void loadBackground(Rectangle area, SQLQuery resultSet) {
    ImageData imageData = loadImage(resultSet, "F.IMAGENFONDO", "IF.IMAGEN");
    if (imageData != null) backgroundImage = new BackgroundImage(area, imageData);
  }

  private StackBox createBody(Rectangle area, SQLQuery rs) {
    // Paper area minus the margins converted with Fonts.toPixels, e.g. an 800×1100 area with
    // margins converting to 20 top, 30 left, 20 bottom and 30 right gives 740×1060, placed at
    // (30,20) with a background image and at (0,0) without.
    pageSize = new Dimension(area.width, area.height);
    pageMargins = new Insets(Fonts.toPixels(rs.getInt("F.PAGMARSUP")),
        Fonts.toPixels(rs.getInt("F.PAGMARIZQ")),
        Fonts.toPixels(rs.getInt("F.PAGMARINF")),
        Fonts.toPixels(rs.getInt("F.PAGMARDER")));

    // Con imagen de fondo el área se desplaza según los márgenes;
    // sin ella, los márgenes los aplica la página.
    Rectangle paperArea = new Rectangle(pageSize);
    if (backgroundImage != null) {
      paperArea.x = pageMargins.left;
      paperArea.y = pageMargins.top;
    }
    paperArea.width -= pageMargins.left + pageMargins.right;
    paperArea.height -= pageMargins.top + pageMargins.bottom;
    return new StackBox(paperArea, true);
  }

  /**
   * info selects the slip variant: it reads F.RESLOGOTIPO, RL.IMAGEN and RM.MEMBRETN/MEMBRETR
   * instead of F.LOGOTIPO, L.IMAGEN and M.MEMBRETN/MEMBRETR, and never uses the F.TITULO title.
   */
  private LayoutBox createLetterhead(SQLQuery resultSet, boolean info) {
    String baseField = info ? "RESLOGOTIPO" : "LOGOTIPO";
    String prefix = info ? "R" : "";
    ImageData imageData = loadImage(resultSet, "F." + baseField, prefix + "L."
        + "IMAGEN");
    String title = null;
    if (!info && resultSet.getBoolean("F.XTITULO")) {
      title = resultSet.getString("F.TITULO");
    }
    String txtWidth = resultSet.getString(prefix + "M." + "MEMBRETN");
    String txtHeight = resultSet.getString(prefix + "M." + "MEMBRETR");
    return new Letterhead(txtWidth, txtHeight, imageData, title);
  }

  private ImageData loadImage(SQLQuery resultSet, String field, String prefix) {
    // A null image id gives null. Otherwise the image is taken from owner.columnIndex; only on a
    // miss are the bytes read from the column named by prefix and the result cached under that id,
    // so forms sharing the owner reuse it.
    Integer imageId = resultSet.getInteger(field);
    if (imageId == null) return null;
    ImageData imageData = (ImageData) owner.columnIndex.get(imageId);
    if (imageData == null) {
      imageData = new ImageData((byte[]) resultSet.get(prefix));
      owner.columnIndex.put(imageId, imageData);
    }
    return imageData;
  }

  //--- Estilo del recuadro de cabecera ---
  private void initHeaderLayout() {
    headerStyle = new BorderedBox();
    headerStyle.setBorder(2, 2, 2, 2);
    headerStyle.setMargin(4, 7, 4, 7);
    headerStyle.setCorner(10, 10);
    headerStyle.setBackground(Fonts.defaultBackground());
  }

  private void initHeaderTable(SQLQuery resultSet) {
    // PROVEEDOR and DNICIF columns are added only when their F.X flags are set; FACTURA, FECHA and
    // PAGINA are always present.
    headerTable = new KeyValueTable();
    headerTable.addColumn("FACTURA", invoiceNumber, "2004-WW.123456",
        Alignment.CENTER, VerticalAlignment.CENTER);
    headerTable.addColumn("FECHA", resultSet.getString("F.FECHA"), -1,
        Alignment.CENTER, VerticalAlignment.CENTER);
    headerTable.setRowValue("FECHA", dateField);
    if (resultSet.getBoolean("F.XPROVEEDOR"))
      headerTable.addColumn("PROVEEDOR", FontStyle.CODE,
          resultSet.getString("F.PROVEEDOR"), new TextColumn(15),
          Alignment.CENTER, VerticalAlignment.CENTER);
    if (resultSet.getBoolean("F.XDNICIF"))
      headerTable.addColumn("DNICIF", resultSet.getString("F.DNICIF"),
          "123456789012345", Alignment.CENTER, VerticalAlignment.CENTER);
    headerTable.addColumn("PAGINA", FontStyle.TABLE, resultSet.getString("F.PAGINA"),
        "123  /  123", Alignment.CENTER, VerticalAlignment.CENTER);
  }


  private void initBodyTable(SQLQuery resultSet) {
    // Columns are added in print order; the two hooks let subclasses insert columns before PRECIO
    // and between NETO and IMPORTE.
    lineTable = new KeyValueTable(FontStyle.TABLE);
    lineTable.setHeaderVisible(resultSet.getBoolean("F.PAUTADO"));
    lineTable.setTransparent(true);

    if (resultSet.getBoolean("F.XARTICULO"))
      lineTable.addColumn("ARTICULO", FontStyle.CODE,
          resultSet.getString("F.ARTICULO"), new TextColumn(15));

    lineTable.addColumn("NOMBRE", resultSet.getString("F.CONCEPTO"), -1);

    // ARTSERIE and SUREFERENCIA need both their X and their Y flag.
    if (resultSet.getBoolean("F.XARTSERIE")) {
      if (resultSet.getBoolean("F.YARTSERIE"))
        lineTable.addColumn("ARTSERIE", FontStyle.CODE,
            resultSet.getString("F.ARTSERIE"), new TextColumn(15));
    }
    if (resultSet.getBoolean("F.XSUREFERENCIA")) {
      if (resultSet.getBoolean("F.YSUREFERENCIA"))
        lineTable.addColumn("SUREFERENCIA", FontStyle.CODE,
            resultSet.getString("F.SUREFERENCIA"), new TextColumn(15));
    }
    if (resultSet.getBoolean("F.XGRUPO")) {
      addBodyColumn(resultSet, "GRUPO", new FormatCell(4));
      groupTotal = resultSet.getBoolean("F.XTOTGRUPO");
    }
    if (resultSet.getBoolean("F.XCAJAS")) {
      addBodyColumn(resultSet, "CAJAS", new FormatCell(6));
      boxesTotal = resultSet.getBoolean("F.XTOTCAJAS");
    }
    if (resultSet.getBoolean("F.XUNICAJA")) {
      addBodyColumn(resultSet, "UNICAJA", createFormat(resultSet, 4));
    }
    if (resultSet.getBoolean("F.XUNIDADES")) {
      addBodyColumn(resultSet, "UNIDADES", createFormat(resultSet, 6));
      unitsTotal = resultSet.getBoolean("F.XTOTUNIDADES");
    }
    // MEDIDA is shown only together with the UNIDADES column.
    if (resultSet.getBoolean("F.XUNIDADES") && resultSet.getBoolean("F.XMEDIDA"))
      lineTable.addColumn("MEDIDA", FontStyle.CODE, resultSet.getString("F.MEDIDA")
          , new TextColumn(owner.context.getMeasureWeight()));
    addBodyExtras(resultSet, lineTable);
    addBodyColumn(resultSet, "PRECIO", createNumberFormat(resultSet, 6, -1, true));

    if (discount != null)
      lineTable.addColumn("DESCUENTO", resultSet.getString("F.DESCUENTO"), "10+20+30",
          Alignment.RIGHT);
    addBodyColumn(resultSet, "NETO", createNumberFormat(resultSet, 7, 2, true));
    addBodyColumns(resultSet, lineTable);
    lineTable.addColumn("IMPORTE", resultSet.getString("F.IMPORTE"), amountFormat);
    addBodyColumn(resultSet, "IVAPOR", quantityFormat);
  }

  /**
   * Naming rule: field FOO is shown only if F.XFOO is true, with F.FOO as its caption, e.g. PRECIO
   * uses F.XPRECIO and F.PRECIO.
   */
  protected void addBodyColumn(SQLQuery resultSet, String field, ColumnFormat format) {
    if (resultSet.getBoolean("F.X" + field))
      lineTable.addColumn(field, resultSet.getString("F." + field), format);
  }

  private void initPaymentInfo(SQLQuery resultSet) {
    paymentInfo = new FieldSource(FontStyle.TABLE);
    addPaymentField(resultSet, paymentInfo, "FORMAPAGO");
    addPaymentField(resultSet, paymentInfo, "DFPAGO");
    addPaymentField(resultSet, paymentInfo, "BANCO");
    addPaymentField(resultSet, paymentInfo, "REPRESENTANTE");
    addPaymentField(resultSet, paymentInfo, "ATRANSPORTE");
    addPaymentField(resultSet, paymentInfo, "BULTOS");
  }

  /**
   * Same F.X/F. rule as addBodyColumn, with a colon appended to the caption.
   */
  private void addPaymentField(SQLQuery resultSet, FieldSource graphicViewer, String field) {
    if (resultSet.getBoolean("F.X" + field))
      graphicViewer.addField(field, resultSet.getString("F." + field) + ":");
  }

  /**
   * area is the laid-out left info panel. The tax table takes all but the bottom 31 units. The
   * retention tables sit in that strip under BASE, IVAPOR and IVAIMP; their cell x is relative to
   * the table, hence left + rect.x.
   */
  private void initTaxTables(SQLQuery rs, Rectangle area) {
    int left = area.x;
    int top = area.y;
    int width = area.width;
    int height = area.height;
    int retentionHeight = 31;

    taxTable = new KeyValueTable(left, top, width, height - retentionHeight,
        FontStyle.TABLE);
    taxTable.addColumn("BASE", rs.getString("F.BASE"), baseFormat);
    taxTable.addColumn("IVAPOR", rs.getString("F.IVAPOR"), quantityFormat);
    taxTable.addColumn("IVAIMP", rs.getString("F.IVAIMP"), amountFormat);
    taxTable.addColumn("RECPOR", rs.getString("F.RECPOR"), quantityFormat);
    taxTable.addColumn("RECIMP", rs.getString("F.RECIMP"), amountFormat);
    taxTable.layout();
    footerPanel.add(taxTable.build());

    Rectangle rect = taxTable.getCellBounds("BASE");
    retBaseTable = new KeyValueTable(left + rect.x, top + height -
        retentionHeight, rect.width, retentionHeight, FontStyle.TABLE);
    retBaseTable.addColumn("RETBASE", rs.getString("F.RETBASE"), baseFormat);
    retBaseTable.layout();
    footerPanel.add(retBaseTable.build());

    rect = taxTable.getCellBounds("IVAPOR");
    retPorTable = new KeyValueTable(left + rect.x, top + height - retentionHeight,
        rect.width, retentionHeight, FontStyle.TABLE);
    retPorTable.addColumn("RETPOR", rs.getString("F.RETPOR"), quantityFormat);
    retPorTable.layout();
    footerPanel.add(retPorTable.build());

    rect = taxTable.getCellBounds("IVAIMP");
    retImpTable = new KeyValueTable(left + rect.x, top + height - retentionHeight,
        rect.width, retentionHeight, FontStyle.TABLE);
    retImpTable.addColumn("RETIMP", rs.getString("F.RETIMP"), amountFormat);
    retImpTable.layout();
    footerPanel.add(retImpTable.build());

    // The total bar starts at the RECPOR column and runs to the right edge, e.g. area x=40, y=600,
    // width 500, height 120 with RECPOR at 300 give a bar at (340,689) that is 200 wide.
    int totalLeft = left + taxTable.getCellBounds("RECPOR").x;
    int totalTop = top + height - retentionHeight;
    int totalWidth = width - taxTable.getCellBounds("RECPOR").x;
    String left1 = " " + rs.getString("F.TOTALF") + " ";
    String right1 = " " + rs.getString("F.TOTPAG") + " ";

    totalPanel = new Bounds(footerPanel.getBounds());
    int barHeight = taxTable.getRowHeight();

    // Área del total de la factura:
    TextBlock txtS = new TextBlock(totalLeft, totalTop, totalWidth, barHeight,
        left1, FontStyle.TOTAL);
    totalPanel.add(new BarShape(txtS.getBounds(), Fonts.defaultColor(), Fonts.defaultStroke()));
    totalPanel.add(txtS);
    // White value box directly under the caption bar, one unit taller than it.
    totalLineRect = new Rectangle(totalLeft, totalTop + barHeight, totalWidth,
        barHeight + 1);
    totalPanel.add(new BarShape(totalLineRect, Color.white, Fonts.defaultStroke()));

    // Área del total de la factura dividido en dos:
    splitTotalPanel = new Bounds(footerPanel.getBounds());

    // The split gives the left part the extra unit: width 200 yields 101 and 99, width 201 yields
    // 101 and 100, and the two always sum to totalWidth.
    TextBlock left2 = new TextBlock(totalLeft, totalTop, totalWidth / 2 + 1,
        barHeight, left1, FontStyle.BODY);
    TextBlock right2 = new TextBlock(totalLeft + totalWidth / 2 + 1, totalTop,
        totalWidth - totalWidth / 2 - 1, barHeight, right1, FontStyle.BODY);

    splitTotalPanel.add(new BarShape(left2.getBounds(),
        Fonts.defaultColor(), Fonts.defaultStroke()));
    splitTotalPanel.add(new BarShape(right2.getBounds(),
        Fonts.defaultColor(), Fonts.defaultStroke()));
    splitTotalPanel.add(left2);
    splitTotalPanel.add(right2);

    // Cajas con relleno blanco:
    leftTotalRect = new Rectangle(totalLeft, totalTop + barHeight, totalWidth /
        2 + 1, barHeight + 1);
    rightTotalRect = new Rectangle(totalLeft + totalWidth / 2 + 1, totalTop +
        barHeight, totalWidth - totalWidth / 2 - 1, barHeight + 1);

    splitTotalPanel.add(new BarShape(leftTotalRect, Color.white, Fonts.defaultStroke()));
    splitTotalPanel.add(new BarShape(rightTotalRect, Color.white, Fonts.defaultStroke()));
  }


  private void addFooterNotes(StackBox page, SQLQuery resultSet) {
    // Each non-null footer text adds a one-unit spacer and a block 19 high; PIE2 is drawn in the
    // default color.
    String s = resultSet.getString("F.PIE1");
    TextBlock note;
    if (s != null) {
      note = new TextBlock(s, FontStyle.FOOTER);
      page.addSpacer(1);
      page.add(note, 19);
    }
    s = resultSet.getString("F.PIE2");
    if (s != null) {
      note = new TextBlock(s, FontStyle.FOOTER, Fonts.defaultColor());
      page.addSpacer(1);
      page.add(note, 19);
    }
  }

  //--- Bloque del resguardo ---
  private void initAddressBlock(SQLQuery resultSet, LayoutBox area) {
    if (area == null) return;

    Rectangle stripRect = area.getBounds();
    addressRect = stripRect;

    // The slip is laid out in a space 136 high whose width keeps the strip's aspect ratio, using
    // integer division: a 700×120 strip gives 700*136/120 = 793.
    addressSize = new Dimension();
    addressSize.height = 136;
    addressSize.width = stripRect.width * addressSize.height /
        stripRect.height;
    addressBlock = new PageFrame(addressRect, addressSize);

    LayoutBox letterhead = createLetterhead(resultSet, true);
    LayoutBox numberBlock = new LayoutBox();
    LayoutBox dateBlock = new LayoutBox();
    LayoutBox totalBlock = new LayoutBox();
    LayoutBox dueBlock = new LayoutBox();

    StackBox leftBlock = new StackBox(false);
    StackBox blocks = new StackBox(false);

    addressLayout = new BorderedBox();
    addressLayout.setBorder(2, 2, 2, 2);
    addressLayout.setMargin(1, 7, 0, 7);
    addressLayout.setCorner(10, 10);
    addressLayout.setBackground(Fonts.defaultBackground());

    addressInfo = new FieldSource();
    addPaymentField(resultSet, addressInfo, "TELEFONO");
    addPaymentField(resultSet, addressInfo, "CLIENTE");
    addPaymentField(resultSet, addressInfo, "FORMAPAGO");
    addPaymentField(resultSet, addressInfo, "REPRESENTANTE");
    addPaymentField(resultSet, addressInfo, "COMISION");
    addPaymentField(resultSet, addressInfo, "ATRANSPORTE");

    StackBox leftStrip = new StackBox(true);
    leftBlock.add(numberBlock, -1);
    leftBlock.add(dateBlock, -2);
    leftBlock.add(totalBlock, -1);

    blocks.add(addressLayout, -1);
    blocks.addSpacer(5);
    blocks.add(addressInfo, -1);

    leftStrip.add(leftBlock, 25);
    leftStrip.add(dueBlock, 25);
    leftStrip.addSpacer(5);
    leftStrip.add(blocks, -1);

    StackBox timbre = new StackBox(0, 0, addressSize.width, addressSize.height,
        false);
    timbre.add(letterhead, 80);
    timbre.addSpacer(5);
    timbre.add(leftStrip, -1);
    timbre.layout();

    // Read after timbre.layout(), so these bounds are in the 136-high slip space, not in page
    // coordinates.
    invoiceNumberRect = numberBlock.getBounds();
    dateRect = dateBlock.getBounds();
    totalRect = totalBlock.getBounds();
    dueRect = dueBlock.getBounds();

    // Each box gets its caption from F.FACTURA, F.FECHA, F.TOTALF or F.VENCIMIENTO.
    addAddressField(invoiceNumberRect, resultSet, "FACTURA");
    addAddressField(dateRect, resultSet, "FECHA");
    addAddressField(totalRect, resultSet, "TOTALF");
    addAddressField(dueRect, resultSet, "VENCIMIENTO");

    addressBlock.add(timbre.build());
  }

  private void addAddressField(Rectangle area, SQLQuery resultSet, String field) {
    TextBlock txtField = new TextBlock(area,
        resultSet.getString("F." + field)
        , FontStyle.ADDRESS, null, Color.black, Fonts.defaultStroke());
    txtField.setAlignment(Alignment.LEFT, VerticalAlignment.TOP);
    addressBlock.add(txtField);
  }

  /**
   * Returns a new, empty frame with the slip's rectangle and virtual size; both are null unless
   * initAddressBlock built a slip.
   */
  final PageFrame createAddressBlock() {
    return new PageFrame(addressRect, addressSize);
  }

  //--- Auxiliares para el formateado de campos ---
  private DecimalColumn createNumberFormat(SQLQuery resultSet, int width, int decimals,
      boolean excelCompatible) {
    DecimalColumn number = new DecimalColumn(width, decimals, excelCompatible);
    number.setDecimalComma(resultSet.getBoolean("F.COMADECIMAL"));
    return number;
  }

  protected DecimalColumn createFormat(SQLQuery resultSet, int length) {
    // Scaled format built from owner.context, with the decimal comma taken from F.COMADECIMAL like
    // the fixed formats.
    DecimalColumn format = ColumnFactory.newScaledField(length, owner.context);
    format.setDecimalComma(resultSet.getBoolean("F.COMADECIMAL"));
    return format;
  }

  private DateColumn createDateField(SQLQuery resultSet, String field) {
    // Pattern from F.<field>, language from F.LENGUAJE.
    return new DateColumn(resultSet.getString("F." + field)
        , resultSet.getString("F.LENGUAJE"));
  }

  /**
   * Margins are applied once: by the page when there is no background image, otherwise by the
   * content shifted in createBody.
   */
  final PageBox createPage() {
    return backgroundImage == null ? new PageBox(pageSize, pageMargins) :
        new PageBox(pageSize);
  }

  /**
   * Empty hook called just before the PRECIO column.
   */
  protected void addBodyExtras(SQLQuery resultSet, KeyValueTable tabla) {}

  /**
   * Empty hook called between the NETO and IMPORTE columns.
   */
  protected void addBodyColumns(SQLQuery resultSet, KeyValueTable tabla) {}
}
