/*
 * Builds, once per packing list, the page layout from format columns of the first query row: page
 * size and margins, letterhead, header labels, detail columns and footer lines. The constructor
 * stacks the letterhead and labels into a header box, places it above the detail table in the page
 * body, adds footer lines, and builds the whole into footerPage for the background page.
 * PackingListPage reads the flags, formatters and detailTable while filling pages, and createPage
 * gives every page the same size and margins.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;

// Immutable data for all pages
//
class PrintLayoutConfig {

  private Dimension pageSize;
  private Insets margins;
  /**
   * Also decide whether PackingListPage fills the ALBARAN and FACTURA header fields.
   */
  boolean showAlbaran, showFactura;
  FieldSource headerLabels;
  KeyValueTable detailTable;
  /**
   * Set only by the two addDetailColumn helpers, so BULTO and MEDIDA never count; the first is
   * SUREFERENCIA, ARTICULO or CONCEPTO.
   */
  String
    firstColumnKey,
    lastColumnKey;
  DateFormatter dateFormat;
  AmountFormatter numberFormat;
  String
    pageTitle,
    articleSeriesLabel;
  private String observationFont;
  String
    observation,
    volumeLabel;
  /**
   * economyMode drops the blank separator lines between detail entries; colorMode is added to each
   * background page.
   */
  boolean
    economyMode,
    colorMode;
  Bounds footerPage;
  final PackingListDataSource owner;

  PrintLayoutConfig(final PackingListDataSource owner, final SQLQuery q) {
    this.owner = owner;

    // These load headerLabels and detailTable, which the boxes below stack, so they must run
    // first.
    loadFormat(q);
    loadHeaderLabels(q);
    loadDetailColumns(q);

    final StackBox header = new StackBox(false);

    header.add(createHeader(q), -1);
    header.addGap();
    header.add(this.headerLabels, -1);

    final StackBox page = createBodyBox(q);
    page.add(header, 115);
    page.addGap();
    page.add(this.detailTable, -1);

    addFooterLines(page, q);
    page.layout();

    // Detail rows are printed in the observation font taken from the format.
    ReportBase.setFont(this.detailTable, BaseForm2.parseFont(this.observationFont));

    this.footerPage = (Bounds) page.build();
  }

  private StackBox createBodyBox(final SQLQuery q) {
    // page layout sizes
    this.pageSize = new Dimension(owner.getPageSize().width, owner.getPageSize().height);
    // Insets takes top, left, bottom and right, matching PAGMARSUP, PAGMARIZQ, PAGMARINF and
    // PAGMARDER, each converted with Fonts.toUnits.
    this.margins = new Insets(
      Fonts.toUnits(q.getInt("F.PAGMARSUP")),
      Fonts.toUnits(q.getInt("F.PAGMARIZQ")),
      Fonts.toUnits(q.getInt("F.PAGMARINF")),
      Fonts.toUnits(q.getInt("F.PAGMARDER"))
    );
    // available body area
    final Rectangle bodyArea = new Rectangle(this.pageSize);
    // E.g. a width of 2100 with left 100 and right 150 margins leaves 1850 for the body.
    bodyArea.width -= this.margins.left + this.margins.right;
    bodyArea.height -= this.margins.top + this.margins.bottom;
    // initialize the page body
    return new StackBox(bodyArea, true);
  }

  private void loadFormat(final SQLQuery q) {
    this.pageTitle = q.getString("F.PAGINA");
    this.observationFont = q.getString("F.FONTOBSERV");
    this.observation = q.getString("F.OBSERV");
    this.colorMode = q.getBoolean("F.COLOR");
    this.economyMode = q.getBoolean("F.AHORRAR");
    this.volumeLabel = q.getString("F.VOLUMEN");
    // articleSeriesLabel stays null unless enabled, and readDetailRow then leaves out the series
    // line.
    if (q.getBoolean("F.XARTSERIE"))
      this.articleSeriesLabel = q.getString("F.ARTSERIE");

    this.dateFormat = new DateFormatter(q.getString("F.FFECHA"), q.getString("F.LENGUAJE"));
    this.numberFormat = new AmountFormatter(9, 3);
    this.numberFormat.setDecimalComma(q.getBoolean("F.COMADECIMAL"));
  }

  private LayoutBox createHeader(final SQLQuery q) {
    // logo
    ImageData image = null;
    final byte[] imageData = (byte[]) q.get("L.IMAGEN");
    // The logo is created only when the query returns image bytes.
    if (imageData != null)
      image = new ImageData(imageData);

    // title
    String title = null;
    if (q.getBoolean("F.XTITULO"))
      title = q.getString("F.TITULO");

    final String headerLeft = q.getString("M.MEMBRETN");
    final String headerRight = q.getString("M.MEMBRETR");

    // letterhead
    return new Letterhead(headerLeft, headerRight, image, title);
  }

  private void loadHeaderLabels(final SQLQuery q) {
    this.showAlbaran = q.getBoolean("F.XALBARAN");
    this.showFactura = q.getBoolean("F.XFACTURA");
    this.headerLabels = new FieldSource();
    if (this.showAlbaran)
      addHeaderLabel(this.headerLabels, q, "ALBARAN");
    if (this.showFactura)
      addHeaderLabel(this.headerLabels, q, "FACTURA");
    addHeaderLabel(this.headerLabels, q, "FECHA");
    addHeaderLabel(this.headerLabels, q, "CLIENTE");
    // NOMBREC gets an empty label; PackingListPage fills it only when C.NOMBREC has a value.
    this.headerLabels.add("NOMBREC", "");
    addHeaderLabel(this.headerLabels, q, "REFERENCIA");
    addHeaderLabel(this.headerLabels, q, "ATRANSPORTE");
    addHeaderLabel(this.headerLabels, q, "BULTOS");
    addHeaderLabel(this.headerLabels, q, "PESO");
  }

  private void addHeaderLabel(final FieldSource headerLabels, final SQLQuery q, final String qname) {
    // The label is format column "F." plus the name and a colon, e.g. ALBARAN reads F.ALBARAN.
    headerLabels.add(qname, q.getString("F." + qname) + ":");
  }

  private void loadDetailColumns(final SQLQuery q) {
    this.detailTable = new KeyValueTable();
    this.detailTable.setHeaderVisible(q.getBoolean("F.PAUTADO"));
    // The sample text sizes the column for the widest "B - F" range.
    this.detailTable.addColumn("BULTO", q.getString("F.BULTO"), new TextFormat("1234 - 1234"), Alignment.RIGHT);

    if (q.getBoolean("F.XSUREFERENCIA"))
      addDetailColumnStyled("SUREFERENCIA", FontStyle.SMALL, q.getString("F.SUREFERENCIA"), new TextFormat(15));
    if (q.getBoolean("F.XARTICULO"))
      addDetailColumnStyled("ARTICULO", FontStyle.SMALL, q.getString("F.ARTICULO"), new TextFormat(15));

    addDetailColumn("CONCEPTO", q.getString("F.CONCEPTO"), -1);
    addOptionalColumn(q, "CAJAS", new IntegerFormat(6));
    addOptionalColumn(q, "UNIDADES", quantityFormat(q));

    // MEDIDA is shown only when units are shown too, sized from the profile's maximum length.
    if (q.getBoolean("F.XUNIDADES") && q.getBoolean("F.XMEDIDA"))
      this.detailTable.addColumn("MEDIDA", FontStyle.SMALL,
        q.getString("F.MEDIDA"), new TextFormat(owner.owner.profile.getMaxLength()));
  }

  private void addDetailColumn(final String key, final String text, final int minWidth) {
    if (this.firstColumnKey == null)
      this.firstColumnKey = key;
    this.lastColumnKey = key;
    this.detailTable.addColumn(key, text, minWidth);
  }

  private void addDetailColumnStyled(final String key, final FontStyle style, final String text, final ColumnFormat format) {
    if (this.firstColumnKey == null)
      this.firstColumnKey = key;
    this.lastColumnKey = key;
    this.detailTable.addColumn(key, style, text, format);
  }

  private void addOptionalColumn(final SQLQuery q, final String qname, final ColumnFormat format) {
    // E.g. CAJAS is added when F.XCAJAS is true, captioned from F.CAJAS.
    if (q.getBoolean("F.X" + qname))
      addDetailColumnStyled(qname, FontStyle.NORMAL, q.getString("F." + qname), format);
  }

  private void addFooterLines(final StackBox page, final SQLQuery q) {
    final String line1 = q.getString("F.PIE1");
    // Each footer line present adds a spacer and a text block below the detail table.
    if (line1 != null) {
      final TextBlock text = new TextBlock(line1, FontStyle.NORMAL);
      page.addSpacer(1);
      page.add(text, 19);
    }
    final String line2 = q.getString("F.PIE2");
    if (line2 != null) {
      final TextBlock text = new TextBlock(line2, FontStyle.NORMAL, Fonts.defaultFont());
      page.addSpacer(1);
      page.add(text, 19);
    }
  }

  private AmountFormatter quantityFormat(final SQLQuery q) {
    final AmountFormatter s = ScaledNumberField.newScaledField(6, owner.owner.profile);
    s.setDecimalComma(q.getBoolean("F.COMADECIMAL"));
    return s;
  }

  // creates an empty page box with all configured layout sizes
  final PageBox createPage() {
    return new PageBox(this.pageSize, this.margins);
  }

}
