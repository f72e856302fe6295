/*
 * Computes where each receipt field sits on a fixed 550 by 240 page and builds the static content
 * drawn for each receipt: letterhead, field labels, locality, signature, the bordered sender box
 * and the copy label. The constructor reads the parameters, nests StackBox containers, lays them
 * out once, and then reads the resulting rectangles. The page sources use those rectangles and
 * layoutManager afterwards. The account, clauses and client rectangles stay null unless their X
 * flags are set, and ReceiptDataPage checks for that null.
 */
package app.sales;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;

/** Apariencia de los recibos: descripción de las posiciones de los campos. */
class ReceiptLayout {

  final ReceiptReportDef owner;

  private Dimension pageSize;
  String clausulasText;
  String amountText;
  String amountWordsText;
  String amountWordsNegText;
  int linesPerPage;
  private int lineSpacing;
  boolean colorOriginal;
  boolean colorCopy;
  boolean duplex;
  /**
   * Holds the static drawing for one receipt, which ReceiptContinuationPage adds to every row it
   * builds.
   */
  Bounds layoutManager;

  BorderedBox clientBox;
  BorderedBox senderBox;

  Rectangle documentRect;
  private Rectangle localityRect;
  Rectangle amountRect;
  Rectangle dateRect;
  Rectangle dueDateRect;
  Rectangle amountWordsRect;
  private Rectangle payMethodRect;
  private Rectangle addressRect;
  Rectangle clausulasRect;
  Rectangle accountRect;
  Rectangle clientRect;
  private Rectangle signatureRect;
  TextBlock copyLabel;

  AmountFormatter amountFormat;
  DateFormatter dateFormat;

  // Constructor
  ReceiptLayout(ReceiptReportDef owner, FieldMap params) {
    this.owner = owner;
    pageSize = new Dimension(550, 240);
    readParams(params);
    Letterhead letterhead = buildLetterhead(params);
    LayoutBox documentLayout = new LayoutBox();
    LayoutBox localityLayout = new LayoutBox();
    LayoutBox amountLayout = new LayoutBox();
    LayoutBox dateLayout = new LayoutBox();
    LayoutBox dueDateLayout = new LayoutBox();
    LayoutBox amountWordsLayout = new LayoutBox();
    LayoutBox payMethodLayout = new LayoutBox();
    LayoutBox addressLayout = new LayoutBox();
    LayoutBox clausulasLayout = null;
    LayoutBox accountLayout = null;
    LayoutBox clientLayout = null;
    LayoutBox signatureLayout = new LayoutBox();
    // These three boxes exist only when their flags are set, so the footer takes one of four
    // shapes below.
    if (params.getBoolean("XCUENTA")) {
      accountLayout = new LayoutBox();
    }
    if (params.getBoolean("XCLAUSULAS")) {
      clausulasLayout = new LayoutBox();
    }
    if (params.getBoolean("XCLIENTE")) {
      clientLayout = new LayoutBox();
    }
    StackBox topRow = new StackBox(false);
    topRow.add(documentLayout, -1);
    topRow.add(localityLayout, -1);
    topRow.add(amountLayout, -1);
    StackBox dateRow = new StackBox(false);
    dateRow.add(dateLayout, -1);
    dateRow.add(dueDateLayout, -1);
    StackBox payRow = new StackBox(true);
    payRow.add(payMethodLayout, -11);
    payRow.addSpacer(5);
    payRow.add(addressLayout, -12);
    StackBox footer = new StackBox(true);
    if (clausulasLayout != null) {
      footer.add(clausulasLayout, 25);
    }
    // Account alone or client alone fill the row; when both are set they share a horizontal row;
    // when neither is set the footer holds only clauses and the signature.
    if (accountLayout != null && clientLayout == null) {
      footer.add(accountLayout, 25);
    } else if (accountLayout == null && clientLayout != null) {
      footer.add(clientLayout, 25);
    } else if (accountLayout != null && clientLayout != null) {
      StackBox accountClientRow = new StackBox(false);
      accountClientRow.add(accountLayout, -25);
      accountClientRow.add(clientLayout, -10);
      footer.add(accountClientRow, 25);
    }
    footer.addSpacer(5);
    footer.add(signatureLayout, -1);
    StackBox leftStack = new StackBox(false);
    leftStack.add(payRow, -5);
    leftStack.addSpacer(5);
    leftStack.add(footer, -4);
    StackBox bodyStack = new StackBox(true);
    bodyStack.add(topRow, 25);
    bodyStack.add(dateRow, 25);
    bodyStack.add(amountWordsLayout, 25);
    bodyStack.addSpacer(5);
    bodyStack.add(leftStack, -1);
    StackBox root = new StackBox(0, 0, pageSize.width, pageSize.height, false);
    root.add(letterhead, 80);
    root.addSpacer(5);
    root.add(bodyStack, -1);
    // Must run before any getBounds call, because the rectangles are only known after layout.
    root.layout();

    documentRect = documentLayout.getBounds();
    localityRect = localityLayout.getBounds();
    amountRect = amountLayout.getBounds();
    dateRect = dateLayout.getBounds();
    dueDateRect = dueDateLayout.getBounds();
    amountWordsRect = amountWordsLayout.getBounds();
    payMethodRect = payMethodLayout.getBounds();
    addressRect = addressLayout.getBounds();
    signatureRect = signatureLayout.getBounds();
    // Created after layout and before any addTextField call, since those add into it; the
    // letterhead is added first.
    layoutManager = new Bounds(pageSize);
    layoutManager.add(letterhead.build());
    addTextField(documentRect, params, "DOCUMENTO");
    addTextField(localityRect, params, "LOCALIDAD");
    addTextField(dateRect, params, "FECHADOC");
    addTextField(dueDateRect, params, "FECHAVEN");
    addTextField(payMethodRect, params, "DOMIPAGO");
    if (accountLayout != null) {
      accountRect = accountLayout.getBounds();
      addTextField(accountRect, params, "CUENTA");
    }
    if (clausulasLayout != null) {
      clausulasRect = clausulasLayout.getBounds();
      addTextField(clausulasRect, params, "CLAUSULAS");
    }
    if (clientLayout != null) {
      clientRect = clientLayout.getBounds();
      addTextField(clientRect, params, "CLIENTE");
    }
    addSignature(params);
    // The client box starts one regular ascent below the pay method rectangle top, leaving that
    // field's label visible above it.
    clientBox = new BorderedBox(payMethodRect.x,
        payMethodRect.y + FontStyle.REGULAR.getAscent(),
        payMethodRect.width,
        payMethodRect.height - FontStyle.REGULAR.getAscent());
    clientBox.setMargin(0, 9, 0, 7);
    senderBox = new BorderedBox(addressRect);
    senderBox.setBorder(2, 2, 2, 2);
    senderBox.setMargin(1, 7, 0, 7);
    senderBox.setCorner(10, 10);
    senderBox.setBackground(Fonts.backgroundColor());
    layoutManager.add(senderBox.build());
    String localityText = params.getString("LOCALIDADV");
    if (localityText != null) {
      // The same half-line offset used by ReceiptDataPage.addTextCell, so the locality value sits
      // below its label.
      int localityOffset = 1 + (FontStyle.REGULAR.getAscent() + FontStyle.REGULAR.getDescent()) / 2;
      layoutManager.add(new TextBlock(
          localityRect.x,
          localityRect.y + localityOffset,
          localityRect.width,
          localityRect.height - localityOffset,
          localityText, FontStyle.SMALL, null, Color.black));
    }
    // Must come last, because the label's rectangle uses dateRect, dueDateRect and payMethodRect.
    addCopyLabel(params);
  }

  // Carga propiedades desde el registro.
  private void readParams(FieldMap params) {
    // Both page sources print this many receipt rows per page.
    linesPerPage = params.getInt("PAGFILAS");
    lineSpacing = Fonts.spacing(params.getInt("PAGSEPAR"));
    clausulasText = params.getString("CLAUSULASV");
    amountText = params.getString("IMPORTE");
    amountWordsText = params.getString("IMPTXT");
    amountWordsNegText = params.getString("IMPTXTN");
    // Nine integer digits, two decimals and grouping, with COMADECIMAL passed to setCommaDecimal.
    amountFormat = createAmountFormat(params, 9, 2, true);
    dateFormat = createDateFormat(params);
    colorOriginal = params.getBoolean("COLORORG");
    colorCopy = params.getBoolean("COLORCOP");
    duplex = params.getBoolean("DUPLEX");
  }

  // Construye el membrete.
  private Letterhead buildLetterhead(FieldMap params) {
    ImageData image = null;
    byte[] bytes = (byte[]) params.getObject("L.IMAGEN");
    if (bytes != null) {
      image = new ImageData(bytes);
    }
    String topText = params.getString("M.MEMBRETN");
    String bottomText = params.getString("M.MEMBRETR");
    return new Letterhead(topText, bottomText, image);
  }

  // Añade un campo de texto alineado en la parte superior izquierda.
  private void addTextField(Rectangle rectangle, FieldMap params, String key) {
    TextBlock block = new TextBlock(
        rectangle,
        params.getString(key),
        FontStyle.REGULAR, null, Color.black, Fonts.bodyFont());
    block.setAlignment(Alignment.LEFT, VerticalAlignment.TOP);
    layoutManager.add(block);
  }

  // Añade la imagen de la firma.
  private void addSignature(FieldMap params) {
    // Si tiene texto, reducir el tamaño a fin de dejar sitio para él.
    String signature = params.getString("FIRMA");
    byte[] imageBytes = (byte[]) params.getObject("F.IMAGEN");
    if (imageBytes != null) {
      Rectangle rectangle = new Rectangle(signatureRect);
      if (signature != null) {
        // The float sum is truncated back into the int height; with ascent 8 and descent 3, a
        // height of 40 becomes 30.5 and then 30.
        rectangle.height -= FontStyle.SMALL.getAscent() + FontStyle.SMALL.getDescent() / 2f;
      }
      ImageData image = new ImageData(imageBytes);
      layoutManager.add(new BackgroundImage(rectangle, image));
    }
    // The caption uses the full signature rectangle, aligned to its bottom, so it sits below the
    // shrunk image.
    if (signature != null) {
      TextBlock caption = new TextBlock(
          signatureRect,
          params.getString("FIRMA"),
          FontStyle.SMALL, null, Color.black);
      caption.setAlignment(Alignment.CENTER, VerticalAlignment.BOTTOM);
      layoutManager.add(caption);
    }
  }

  // Impresión de copia.
  private void addCopyLabel(FieldMap params) {
    // The COPIA label spans from the date field to the right edge of the due date. Its
    // bottom edge is at payMethodRect.y plus half that rectangle's height.
    copyLabel = ReportBase.createLabel(
        new Rectangle(
        dateRect.x,
        dateRect.y,
        (dueDateRect.x + dueDateRect.width) - dateRect.x,
        (payMethodRect.y + payMethodRect.height / 2) - dateRect.y),
        params.getString("COPIA"),
        FontStyle.BOLD);
  }

  Row createLine(int lineIndex) {
    // Called once per printed row by both page sources, with an index below linesPerPage.
    return new Row(owner.getFonts(), pageSize, linesPerPage, 1, 0, lineSpacing, lineIndex);
  }

  // Crea un objeto para formatear importes monetarios.
  private AmountFormatter createAmountFormat(FieldMap params, int integerDigits, int decimalPlaces,
      boolean useGrouping) {

    AmountFormatter format = new AmountFormatter(integerDigits, decimalPlaces, useGrouping);
    format.setCommaDecimal(params.getBoolean("COMADECIMAL"));
    return format;
  }

  // Crea un objeto para formatear fechas.
  private DateFormatter createDateFormat(FieldMap params) {
    return new DateFormatter(params.getString("FFECHA"), params.getString("LENGUAJE"));
  }
}
