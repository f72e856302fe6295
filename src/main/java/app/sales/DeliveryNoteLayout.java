/*
 * Builds the printable layout of one delivery note from a single settings row of an SQLQuery. The
 * constructor reads flags and texts, nests boxes into StackBoxes, lays them out, and keeps the
 * results in bodyPanel and pagePanel. When F.TIPO is "N" it adds a header table plus delivery,
 * payment and signature blocks. Otherwise the page height is halved and placeholder boxes stand in
 * their place; their laid-out rectangles are stored in the Rectangle fields. Order matters:
 * loadFields runs first, buildLineTable sets hasAmountColumn before the delivery blocks read it,
 * and body.layout() must run before any getBounds call. Images are cached in
 * context.groupSettings.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;

public class DeliveryNoteLayout {
  private Dimension pageSize;
  private Insets margins;
  
  /**
   * Height given to the signature area under the line table. It stays 0 in the non-"N" layout
   * without an amount column, and then no signature row is laid out.
   */
  int signHeight;
  FontStyle observationFont;
  
  String deliveryNote;
  String mailText;
  String discount;
  String date;
  String customer;
  String pageNumber;
  
  String fiscalAddress;
  String orders;
  String orderPosition;
  
  String sum;
  String sumFollows;
  String commercialDiscount;
  String specialDiscount;
  String paymentDiscount;
  String carriageCost;
  String packagingCost;
  String observations;
  String copies;
  
  String taxBase;
  String vatAmount;
  String surchargeAmount;
  String totalGross;
  
  /**
   * True only when F.TIPO equals "N". It selects between the two layouts in the constructor,
   * createBodyBox and createHeaderBlock.
   */
  protected boolean isNormalType;

  /**
   * Set by buildLineTable from whether the IMPORTE column was added. The delivery blocks, the
   * signature area and signHeight all read it afterwards.
   */
  protected boolean hasAmountColumn;
  protected boolean vatIncluded;
  protected boolean decimalComma;
  protected boolean colorOriginal;
  protected boolean colorCopy;
  protected boolean duplex;
  protected boolean economyMode;
  protected boolean groupTotals;
  protected boolean boxTotals;
  protected boolean unitTotals;
  
  protected boolean showPhone;
  protected boolean showReference;
  protected boolean showRoute;
  protected boolean showAgency;
  protected boolean showCarriage;
  protected boolean showPackages;
  protected boolean showWeight;
  protected boolean showVolume;
  protected boolean showPaymentForm;
  protected boolean showPaymentNote;
  
  protected String phone;
  protected String reference;
  protected String route;
  protected String agency;
  protected String carrier;
  protected String packages;
  protected String weight;
  protected String volume;
  
  /**
   * The same formatter is shared by the IVAPOR line column and the IVAPOR and RECPOR summary
   * columns. Its decimal-comma setting is copied from decimalComma when it is created.
   */
  AmountFormatter vatField;
  AmountFormatter baseField;
  AmountFormatter percentField;
  DateFormatter dateFormatter;
  
  /**
   * Null when the row has no F.IMAGENFONDO key. When set, the body is offset by the margins and
   * createPrintArea builds the PageBox without margins.
   */
  private BackgroundImage backgroundImage;
  
  BorderedBox headerBox;
  BorderedBox totalBox;
  BorderedBox signatureBox;
  
  KeyValueTable headerTable;
  KeyValueTable lineTable;
  KeyValueTable summaryTable;
  
  FieldSource deliveryBlock;
  FieldSource secondDeliveryBlock;
  
  /**
   * Body content built by the constructor. With a background image it is a panel of the full print
   * bounds holding the image first and the body after it.
   */
  Bounds bodyPanel;
  /**
   * Overlays placed after layout, such as the signature area, the summary table and the signature
   * captions. It shares bodyPanel's bounds.
   */
  Bounds pagePanel;

  /**
   * Rectangles from topLeftArea to bottomRightArea are set only in the non-"N" layout. extraArea1
   * to extraArea4 are set only when it also has an amount column.
   */
  Rectangle topLeftArea;
  Rectangle topRightArea;
  Rectangle bottomLeftArea;
  Rectangle bottomRightArea;
  Rectangle extraArea1;
  Rectangle extraArea2;
  Rectangle extraArea3;
  Rectangle extraArea4;

  /**
   * Supplies the image cache groupSettings and the parameters used for the measure column and
   * scaled fields.
   */
  final DeliveryNoteReport2 context;

  
  protected DeliveryNoteLayout(DeliveryNoteReport2 context, Rectangle printBounds, 
        SQLQuery q) {
    this.context = context;

    // Runs first because later steps read discount, decimalComma, the formatters and the show
    // flags.
    loadFields(q);
    loadBackgroundImage(printBounds, q);
    createHeaderBox();
    
    // These placeholder boxes stay null in the "N" layout, where the header table is used instead.
    StackBox extraColumns = null;
    LayoutBox topLeftBox = null;
    LayoutBox topRightBox = null;
    LayoutBox bottomLeftBox = null;
    LayoutBox bottomRightBox = null;
    
    if (isNormalType) {
      buildHeaderTable(q);
    }
    else {
      // Four empty LayoutBoxes of size -1. Their rectangles become topLeftArea through
      // bottomRightArea once the body is laid out.
      extraColumns = new StackBox(false);
      extraColumns.add(topLeftBox = new LayoutBox(), -1);
      extraColumns.add(topRightBox = new LayoutBox(), -1);
      extraColumns.add(bottomLeftBox = new LayoutBox(), -1);
      extraColumns.add(bottomRightBox = new LayoutBox(), -1);
    }

    // Must come before addDeliveryFields and the signature area, since it sets hasAmountColumn.
    buildLineTable(q);
    
    if (isNormalType) {
      deliveryBlock = new FieldSource(FontStyle.DETAIL);
      addDeliveryFields(q, deliveryBlock);
  
      signatureBox = createSignatureBox();
      
      if (hasAmountColumn) {
        secondDeliveryBlock = new FieldSource(FontStyle.DETAIL);
        addPaymentFields(q, secondDeliveryBlock);
      }
    }

    StackBox headerRow = new StackBox(false);
    headerRow.add(createHeaderBlock(q), -1);
    headerRow.addGap();
    headerRow.add(headerBox, -1);
    
    LayoutBox extraArea1Box = null;
    LayoutBox extraArea2Box = null;
    LayoutBox extraArea3Box = null;
    LayoutBox extraArea4Box = null;
    StackBox signatureArea = new StackBox(false);
    
    if (isNormalType) {
      StackBox signatureRow;
      
      // Two rows: the delivery block (80) beside the signature box, and an empty extraArea2Box
      // (95) beside the payment block. extraArea2Box later receives the summary table.
      if (hasAmountColumn) {
        signatureRow = new StackBox(true);
        signatureRow.add(deliveryBlock, 80);
        signatureRow.add(signatureBox, -1);
    
        extraArea2Box = new LayoutBox();
    
        StackBox secondSignatureRow = new StackBox(true);
        secondSignatureRow.add(extraArea2Box, 95);
        secondSignatureRow.add(secondDeliveryBlock, -1);
        
        signatureArea.add(signatureRow, -7);
        signatureArea.add(secondSignatureRow, -8);
      }
      else {
        signatureArea.add(deliveryBlock, -1);
        signatureArea.add(signatureBox, -1);
      }
    }
    else if (hasAmountColumn) {
      signatureArea.add(extraArea1Box = new LayoutBox(), -1);
      signatureArea.add(extraArea2Box = new LayoutBox(), -1);
      signatureArea.add(extraArea3Box = new LayoutBox(), -1);
      signatureArea.add(extraArea4Box = new LayoutBox(), -1);
    }

    StackBox body = createBodyBox(printBounds, q);
    // Header row height is 110 in the "N" layout and 90 otherwise.
    body.add(headerRow, isNormalType ? 110 : 90);
    body.addGap();
    

    if (isNormalType) {
      // The header table gets one unit plus two of its row heights.
      body.add(headerTable, 1 + headerTable.getRowHeight() * 2);
      body.addGap();
    }
    else {
      // The placeholder stack gets one NORMAL row height, followed by a 5-unit spacer.
      body.add(extraColumns, KeyValueTable.rowHeight(FontStyle.NORMAL));
      body.addSpacer(5);
    }

    body.add(lineTable, -1);
    addFooterLines(body, q);
    // Layout must happen here, before build() and before lineTable.getBounds() is read for the
    // signature row.
    body.layout();
    
    ReportBase.applyFont(lineTable, observationFont);
    
    // Without an image the built body is itself the panel. With one, the image is added before the
    // body inside a panel of the full print bounds.
    if (backgroundImage == null)
      bodyPanel = (Bounds) body.build();
    else {
      bodyPanel = new Bounds(printBounds);
      bodyPanel.add(backgroundImage);
      bodyPanel.add(body.build());
    }

    // 141 for two signature rows, 80 for one. The non-"N" layout with an amount column gets one
    // NORMAL row, and otherwise signHeight stays 0.
    if (isNormalType) {
      signHeight = hasAmountColumn ? 141 : 80;
    }
    else if (hasAmountColumn)
      signHeight = KeyValueTable.rowHeight(FontStyle.NORMAL);

    StackBox deliveryRow;
    
    // The signature area is laid inside the line table's own rectangle, after a spacer, so it
    // takes no extra body height. With signHeight 0 the signature area is never laid out.
    if (signHeight > 0) {
      deliveryRow = new StackBox(lineTable.getBounds(), true);
      deliveryRow.addSpacer(-1);
      deliveryRow.add(signatureArea, signHeight);
      deliveryRow.layout();
    }

    pagePanel = new Bounds(bodyPanel.getBounds());
    
    if (isNormalType) {
      pagePanel.add(signatureArea.build());

      // Needs pagePanel to exist and extraArea2Box to have been laid out just above.
      if (hasAmountColumn)
        addSummaryFields(q, extraArea2Box.getBounds());
      
      // Two cells cover the same signature box rectangle: the F.RECIBIDO caption with a colon at
      // top left, and F.FIRMA at bottom right.
      Cell signCell = signatureBox.toTextBox();
      signCell.setAlignment(Alignment.LEFT, VerticalAlignment.TOP);
      signCell.setText(q.getString("F.RECIBIDO") + ":");
      pagePanel.add(signCell);
      signCell = signatureBox.toTextBox();
      signCell.setAlignment(Alignment.RIGHT, VerticalAlignment.BOTTOM);
      signCell.setText(q.getString("F.FIRMA"));
      pagePanel.add(signCell);
    }
    else {
      // Copies the laid-out rectangles of the placeholders, which are only non-null in this
      // layout.
      topLeftArea = topLeftBox.getBounds();
      topRightArea = topRightBox.getBounds();
      bottomLeftArea = bottomLeftBox.getBounds();
      bottomRightArea = bottomRightBox.getBounds();
      
      if (hasAmountColumn) {
        extraArea1 = extraArea1Box.getBounds();
        extraArea2 = extraArea2Box.getBounds();
        extraArea3 = extraArea3Box.getBounds();
        extraArea4 = extraArea4Box.getBounds();
      }
    }
  }
    
  private void loadFields(SQLQuery q) {
    // discount stays null unless F.XDESCUENTO is true, and a null discount leaves out the
    // DESCUENTO line column.
    if (q.getBoolean("F.XDESCUENTO"))
      discount = q.getString("F.DESCUENTO");

    orderPosition = q.getString("F.PEDIDOSPOS");
    orders = q.getString("F.PEDIDOS");

    isNormalType = q.get("F.TIPO").equals("N");
    deliveryNote = q.getString("F.ALBARAN");
    mailText = q.getString("F.MAILTEXT");
    date = q.getString("F.FECHA");
    customer = q.getString("F.CLIENTE");
    pageNumber = q.getString("F.PAGINA");
    sumFollows = q.getString("F.SUMAYSIGUE");
    
    vatIncluded = q.getBoolean("F.IVAINCL");
    sum = q.getString("F.SUMA");
    commercialDiscount = q.getString("F.DTOCOM");
    specialDiscount = q.getString("F.DTOESP");
    paymentDiscount = q.getString("F.DTOPPAG");
    carriageCost = q.getString("F.PORTES");
    packagingCost = q.getString("F.EMBALAJES");
    
    // Null unless F.XDIRFISCAL is true.
    fiscalAddress = q.getBoolean("F.XDIRFISCAL") ? q.getString("F.DIRFISCAL")
        : null;

    dateFormatter = new DateFormatter(q.getString("F.FFECHA"), q
        .getString("F.LENGUAJE"));

    economyMode = q.getBoolean("F.AHORRAR");
    // Must be read before the createNumberField calls below, because each formatter copies it when
    // created.
    decimalComma = q.getBoolean("F.COMADECIMAL");
    vatField = createNumberField(2, -1, false);
    baseField = createNumberField(9, 2, true);
    percentField = createNumberField(14, 4, true);
    // Lets percentages print without decimals when they have none.
    percentField.setMinDecimals(0);
    observationFont = BaseForm2.parseFont(q.getString("F.FONTOBSERV"));

    observations = q.getString("F.OBSERV");
    copies = q.getString("F.COPIA");

    taxBase = q.getString("F.BASE");
    vatAmount = q.getString("F.IVAIMP");
    surchargeAmount = q.getString("F.RECIMP");
    totalGross = q.getString("F.TOTALB");
    
    showPhone = q.getBoolean("F.XTELEFONO");
    showReference = q.getBoolean("F.XREFERENCIA");
    showRoute = q.getBoolean("F.XRUTA");
    showAgency = q.getBoolean("F.XAGENCIA");
    showCarriage = q.getBoolean("F.XTPORTES");
    showPackages = q.getBoolean("F.XBULTOS");
    showWeight = q.getBoolean("F.XPESO");
    showVolume = q.getBoolean("F.XVOLUMEN");
    showPaymentForm = q.getBoolean("F.XFORMAPAGO");
    showPaymentNote = q.getBoolean("F.XFPOBSERV");
    
    phone = q.getString("F.TELEFONO");
    reference = q.getString("F.REFERENCIA");
    route = q.getString("F.RUTA");
    agency = q.getString("F.AGENCIA");
    carrier = q.getString("F.TPORTES");
    packages = q.getString("F.BULTOS");
    weight = q.getString("F.PESO");
    volume = q.getString("F.VOLUMEN");
    
    duplex = q.getBoolean("F.DUPLEX");
    colorOriginal = q.getBoolean("F.COLORORG");
    colorCopy = q.getBoolean("F.COLORCOP");
    
  }
  
  /**
   * Leaves backgroundImage null when the row has no image key.
   */
  private void loadBackgroundImage(Rectangle bounds, SQLQuery q) {
    ImageData imageData = loadImage(q, "F.IMAGENFONDO", "IF.IMAGEN");
    
    if (imageData != null)
      backgroundImage = new BackgroundImage(bounds, imageData);
  }

  
  private StackBox createBodyBox(Rectangle printBounds, SQLQuery q) {
    // For example, print bounds of 600 by 1000 give a page of 600 by 500 in the non-"N" layout.
    pageSize = new Dimension(printBounds.width, printBounds.height);
    
    if (!isNormalType)
      pageSize.height = pageSize.height / 2;
    
    margins = new Insets(
        Fonts.scale(q.getInt("F.PAGMARSUP")), 
        Fonts.scale(q.getInt("F.PAGMARIZQ")), 
        Fonts.scale(q.getInt("F.PAGMARINF")), 
        Fonts.scale(q.getInt("F.PAGMARDER")));

    Rectangle bounds = new Rectangle(pageSize);
    
    // The origin moves to the margins only with a background image, because then the PageBox has
    // no margins. Without an image the PageBox carries the margins and the bounds start at 0,0.
    if (backgroundImage != null) {
      bounds.x = margins.left;
      bounds.y = margins.top;
    }
    
    // For example, a width of 600 with left and right margins of 20 and 30 leaves 550.
    bounds.width -= margins.left + margins.right;
    bounds.height -= margins.top + margins.bottom;
    
    return new StackBox(bounds, true);
  }


  private LayoutBox createHeaderBlock(SQLQuery q) {
    ImageData imageData = loadImage(q, "F.LOGOTIPO", "L.IMAGEN");
    String title = null;

    // The title appears only in the "N" layout and only when F.XTITULO is true.
    if (isNormalType && q.getBoolean("F.XTITULO"))
      title = q.getString("F.TITULO");
    
    String letterheadTop = q.getString("M.MEMBRETN");
    String letterheadBottom = q.getString("M.MEMBRETR");
    
    return new Letterhead(letterheadTop, letterheadBottom, imageData, title);
  }
  
  
  /**
   * Returns null when the key column is null. Otherwise the image is decoded once per key from the
   * blob column and stored in context.groupSettings, so later notes with the same key reuse it.
   */
  private ImageData loadImage(SQLQuery q, String keyName, String fieldName) {
    Integer key = q.getInteger(keyName);
    
    if (key == null)
      return null;
      
    ImageData imageData = (ImageData) context.groupSettings.get(key);
    
    if (imageData == null) {
      byte[] buffer = (byte[]) q.get(fieldName);
      imageData = new ImageData(buffer);
      context.groupSettings.put(key, imageData);
    }
    
    return imageData;
  }
  
  
  private void createHeaderBox() {
    headerBox = new BorderedBox();
    headerBox.setBorder(2, 2, 2, 2);
    headerBox.setMargin(4, 7, 4, 7);
    headerBox.setCorner(10, 10);
    headerBox.setFont(Fonts.boxStyle());
  }

  
  /**
   * Fixed columns are ALBARAN, FECHA and PAGINA. Supplier, tax id and phone are added only when
   * their flags are set. addHeaderFields lets a subclass insert columns after FECHA.
   */
  private void buildHeaderTable(SQLQuery q) {
    headerTable = new KeyValueTable();
    
    headerTable.addColumn("ALBARAN", q.getString("F.ALBARAN"), "1234-WW.123456",
        Alignment.CENTER, VerticalAlignment.CENTER);
    headerTable.addColumn("FECHA", q.getString("F.FECHA"), -1,
        Alignment.CENTER, VerticalAlignment.CENTER);
    // Formats the date column with the language and format read in loadFields.
    headerTable.setRowValue("FECHA", dateFormatter);

    addHeaderFields(headerTable);
    
    if (q.getBoolean("F.XPROVEEDOR"))
      headerTable.addColumn("PROVEEDOR", FontStyle.CODE, q.getString("F.PROVEEDOR"),
          new TextFormat(15), Alignment.CENTER, VerticalAlignment.CENTER);
    
    if (q.getBoolean("F.XDNICIF"))
      headerTable.addColumn("DNICIF", q.getString("F.DNICIF"),
          new TextFormat(15), Alignment.CENTER, VerticalAlignment.CENTER);
    
    if (showPhone)
      headerTable.addColumn("TELEFONO", FontStyle.DETAIL, phone, createWideText(),
          Alignment.CENTER, VerticalAlignment.CENTER);

    headerTable.addColumn("PAGINA", FontStyle.DETAIL, q.getString("F.PAGINA"),
        "123  /  123", Alignment.CENTER, VerticalAlignment.CENTER);
  }

  
  /**
   * Format of the phone column; it is protected so a subclass can change it.
   */
  protected TextFormat createWideText() {
    return new TextFormat(21);
  }
  
  
  /**
   * Each of F.PIE1 and F.PIE2 is added only when non-null, as a 1-unit spacer and a block 19 high.
   * The second block uses the fill style.
   */
  private void addFooterLines(StackBox box, SQLQuery q) {
    TextBlock footer;
    String text;
    
    text = q.getString("F.PIE1");
    
    if (text != null) {
      footer = new TextBlock(text, FontStyle.NORMAL);
      box.addSpacer(1);
      box.add(footer, 19);
    }
    
    text = q.getString("F.PIE2");
    
    if (text != null) {
      footer = new TextBlock(text, FontStyle.NORMAL, Fonts.fillStyle());
      box.addSpacer(1);
      box.add(footer, 19);
    }
  }
  
  
  private void buildLineTable(SQLQuery q) {
    lineTable = new KeyValueTable(FontStyle.DETAIL);
    // Header row shows only when F.PAUTADO is true.
    lineTable.setHeaderVisible(q.getBoolean("F.PAUTADO"));
    lineTable.setTransparent(true);

    if (q.getBoolean("F.XARTICULO"))
      lineTable.addColumn("ARTICULO", FontStyle.CODE, q.getString("F.ARTICULO"),
          new TextFormat(15));

    lineTable.addColumn("NOMBRE", q.getString("F.CONCEPTO"), -1);
    
    // ARTSERIE, and SUREFERENCIA below, need both their X and Y flags.
    if (q.getBoolean("F.XARTSERIE") && q.getBoolean("F.YARTSERIE"))
      lineTable.addColumn("ARTSERIE", FontStyle.CODE, q.getString("F.ARTSERIE"),
          new TextFormat(15));

    if (q.getBoolean("F.XUBICACION"))
      lineTable.addColumn("UBICACION", FontStyle.CODE, q.getString("F.UBICACION"),
          new TextFormat(10));

    if (q.getBoolean("F.XSUREFERENCIA") && q.getBoolean("F.YSUREFERENCIA"))
      lineTable.addColumn("SUREFERENCIA", FontStyle.CODE, q.getString("F.SUREFERENCIA"),
          new TextFormat(15));

    if (q.getBoolean("F.XGRUPO")) {
      addLineField(q, "GRUPO", new IntegerFormat(4));
      // The totals flags for group, boxes and units are read only when their column is enabled,
      // and otherwise stay false.
      groupTotals = q.getBoolean("F.XTOTGRUPO");
    }

    if (q.getBoolean("F.XCAJAS")) {
      addLineField(q, "CAJAS", new IntegerFormat(6));
      boxTotals = q.getBoolean("F.XTOTCAJAS");
    }

    if (q.getBoolean("F.XUNICAJA"))
      addLineField(q, "UNICAJA", createNumericField(4));

    if (q.getBoolean("F.XUNIDADES")) {
      addLineField(q, "UNIDADES", createNumericField(6));
      unitTotals = q.getBoolean("F.XTOTUNIDADES");
    }

    // MEDIDA appears only together with UNIDADES.
    if (q.getBoolean("F.XUNIDADES") && q.getBoolean("F.XMEDIDA"))
      lineTable.addColumn("MEDIDA", FontStyle.CODE, q.getString("F.MEDIDA"),
          new TextFormat(context.parameters.getMeasureWeight()));

    // Subclass hook, placed after the quantity columns and before PRECIO.
    addLineExtras(q, lineTable);
    addLineField(q, "PRECIO", createNumberField(6, -1, true));

    if (discount != null)
      lineTable.addColumn("DESCUENTO", q.getString("F.DESCUENTO"), "10+20+30",
          Alignment.RIGHT);

    addLineField(q, "NETO", createNumberField(7, 2, true));
    addLineField(q, "IMPORTE", createNumberField(8, 2, true));
    addLineField(q, "IVAPOR", vatField);
    
    // True exactly when F.XIMPORTE added the IMPORTE column.
    hasAmountColumn = lineTable.hasRow("IMPORTE");
  }
  
  
  /**
   * The flag and caption columns are built from the name. For example, "NETO" checks F.XNETO and
   * takes its caption from F.NETO.
   */
  protected void addLineField(SQLQuery q, String name, ColumnFormat format) {
    if (q.getBoolean("F.X" + name))
      lineTable.addColumn(name, q.getString("F." + name), format);
  }

  
  protected void addDeliveryFields(SQLQuery q, FieldSource block) {
    addDeliveryField(q, block, "RUTA");
    addDeliveryField(q, block, "AGENCIA");
    addDeliveryField(q, block, "TPORTES");
    
    // With an amount column, packages, weight and volume are each tried in turn. Without one, at
    // most the first of them whose show flag is set is added, followed by REPRESENTANTE and
    // REFERENCIA, which otherwise go to the payment block.
    if (hasAmountColumn) {
      addDeliveryField(q, block, "BULTOS");
      addDeliveryField(q, block, "PESO");
      addDeliveryField(q, block, "VOLUMEN");
    }
    else {
      if (showPackages)
        addDeliveryField(q, block, "BULTOS");
      else if (showWeight)
        addDeliveryField(q, block, "PESO");
      else if (showVolume) 
        addDeliveryField(q, block, "VOLUMEN");

      addDeliveryField(q, block, "REPRESENTANTE");
      addDeliveryField(q, block, "REFERENCIA");
    }
  }
  
  
  private BorderedBox createSignatureBox() {
    BorderedBox box = new BorderedBox();
    box.setMargin(1, 5, 3, 3);
    box.setFont(Fonts.boxStyle());
    return box;
  }
 
  
  /**
   * The summary table fills the area except its last row. That row is split at the x of the RECPOR
   * cell into a shaded label on the left and totalBox on the right. For example, with y 100,
   * height 60 and row height 15, the table is 45 high and the total row starts at 145.
   */
  private void addSummaryFields(SQLQuery q, Rectangle area) {
    int x = area.x;
    int y = area.y;
    int width = area.width;
    int height = area.height;
    
    int rowHeight = KeyValueTable.rowHeight(FontStyle.NORMAL);

    summaryTable = new KeyValueTable(x, y, width, height - rowHeight);

    summaryTable.addColumn("BASE", taxBase, baseField);
    summaryTable.addColumn("IVAPOR", q.getString("F.IVAPOR"), vatField);
    summaryTable.addColumn("IVAIMP", vatAmount, baseField);
    summaryTable.addColumn("RECPOR", q.getString("F.RECPOR"), vatField);
    summaryTable.addColumn("RECIMP", surchargeAmount, baseField);
    summaryTable.layout();
    pagePanel.add(summaryTable.build());

    int width2 = summaryTable.getCellBounds("RECPOR").x;
    Cell label = new Cell(x, y + height - rowHeight, width2, rowHeight,
        FontStyle.NORMAL);
    label.setAlignment(Alignment.RIGHT, VerticalAlignment.CENTER);
    label.setText((Object) (totalGross + ":  "));
    totalBox = new BorderedBox(x + width2, y + height - rowHeight, width
        - width2, rowHeight);
    totalBox.setAlignment(Alignment.CENTER, VerticalAlignment.CENTER);
    totalBox.setFont(FontStyle.TOTAL);
    // The bar is added before the label so the label is drawn over it.
    pagePanel.add(new BarShape(label.getBounds(), Fonts.fillStyle(), Fonts.lineStyle()));

    pagePanel.add(label);
    pagePanel.add(totalBox.build());
  }
  
  
  protected void addPaymentFields(SQLQuery q, FieldSource block) {
    addDeliveryField(q, block, "REPRESENTANTE");
    addDeliveryField(q, block, "FORMAPAGO");
    addDeliveryField(q, block, "REFERENCIA");
  }
  
    
  /**
   * Adds the F.<name> text with a colon, only when F.X<name> is true.
   */
  protected void addDeliveryField(SQLQuery q, FieldSource block, String name) {
    if (q.getBoolean("F.X" + name))
      block.addField(name, q.getString("F." + name) + ":"); 
  }
  
  
  private AmountFormatter createNumberField(int digits, int decimals,
      boolean minusOk) {
    
    AmountFormatter field = new AmountFormatter(digits, decimals, minusOk);
    field.setDecimalComma(decimalComma);
    return field;
  }


  /**
   * Scaled through context.parameters, unlike createNumberField.
   */
  protected AmountFormatter createNumericField(int digits) {
    AmountFormatter field = ScaledNumberField.newScaledField(digits,
        context.parameters);
    field.setDecimalComma(decimalComma);
    return field;
  }
  
    
  /**
   * The page gets margins only without a background image, because with one the body bounds are
   * already offset by them.
   */
  final PageBox createPrintArea() {
    return backgroundImage == null ? new PageBox(pageSize, margins)
        : new PageBox(pageSize);
  }

  
  /** can be overriden by subclasses */
  protected void addHeaderFields(KeyValueTable table) {
  }

  
  /** can be overriden by subclasses */
  protected void addLineExtras(SQLQuery q, KeyValueTable table) {
  }
  
  
}
