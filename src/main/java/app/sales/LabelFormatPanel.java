/*
 * Edits FORARTICETIQ rows, each describing how article labels are printed. A row covers which data
 * items appear, the expiry caption and date pattern, the decimal separator, the paper size,
 * margins and label grid in millimetres, and CSV file and program settings. The constructor
 * configures the switch and text areas, maps every field to its column, sets the key, search and
 * required rules, applies defaults, and finally adds the tabbed layout to the content panel.
 * Default paper size and margins come from Fonts.getPageSize and Fonts.getPageMargins, converted
 * to millimetres.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lib.util.ObjectHolder;

class LabelFormatPanel extends BaseForm {
  private TextField labelCode = new NumberField(2);

  private TextField labelName = new TextField(40);

  /**
   * Holds the caption text for the expiry item. It is laid out after the Caducidad checkbox and
   * defaults to "Caducidad".
   */
  private TextField expiryDate = new TextField(30);

  private CheckBox nameLabel = new CheckBox("Nombre");

  private CheckBox codeLabel = new CheckBox("Código");

  private CheckBox serialLabel = new CheckBox("Serie");

  private CheckBox codeBarLabel = new CheckBox("Código de barras del código");

  private CheckBox serialBarLabel = new CheckBox("Código de barras de la serie");

  private CheckBox priceLabel = new CheckBox("Precio");

  private CheckBox expiryLabel = new CheckBox("Caducidad");

  private CheckBox notesLabel = new CheckBox("Observaciones");

  private CheckBox specificFormatLabel = new CheckBox("Formato específico");

  /**
   * Selects the decimal separator: Coma carries true and Punto carries false, and new rows start
   * on Coma.
   */
  private ChoiceField decimalSwitch = new ChoiceField(false);

  private TextField expiryFormatField = new TextField(30);

  private TextField printerField = new TextField(30);

  /**
   * The paper and margin values are in millimetres, as the border title of the print tab states.
   */
  private TextField paperWidth = new NumberField(3, false);

  private TextField paperHeight = new NumberField(3, false);

  private TextField marginTop = new NumberField(3, false);

  private TextField marginLeft = new NumberField(3, false);

  private TextField marginBottom = new NumberField(3, false);

  private TextField marginRight = new NumberField(3, false);

  /**
   * The label grid per page defaults to 3 rows by 3 columns, with a gap of 10 between labels in
   * each direction.
   */
  private TextField rowCount = new NumberField(3, false);

  private TextField columnCount = new NumberField(3, false);

  private TextField labelGapHorizontal = new NumberField(3, false);

  private TextField labelGapVertical = new NumberField(3, false);

  private TextAreaPanel csvFileField = new TextAreaPanel();

  private TextAreaPanel csvProgramField = new TextAreaPanel();

  final LabelFormatFrame frame;

  LabelFormatPanel(LabelFormatFrame frame) {
    super(frame, "FORARTICETIQ", "Formatos de etiquetas de artículos");
    this.frame = frame;
    // The expiry date pattern is SimpleDateFormat's, where case counts (dd day, DD day of the year).
    this.expiryFormatField.setUppercase(false);
    this.decimalSwitch.setHorizontal();
    this.decimalSwitch.addOption("Coma", Boolean.valueOf(true));
    this.decimalSwitch.addOption("Punto", Boolean.valueOf(false));
    this.csvFileField.onSelectionChanged(true);
    this.csvFileField.setKeepCaret(false);
    this.csvProgramField.onSelectionChanged(true);
    this.csvProgramField.setKeepCaret(false);
    // The mapping comes before the rules and defaults, so every field they name is already in the
    // map.
    addFields(getFieldMap());
    initValidation();
    initDefaults();
    // The layout is built last, after all fields are configured.
    getContentPanel().add(buildMainPanel());
  }

  /**
   * Maps 27 editors, each to its own column. The eight X-prefixed columns back the item checkboxes
   * on the Datos tab.
   */
  private void addFields(FieldMap l) {
    l.put("CODIGO", this.labelCode);
    l.put("NOMBRE", this.labelName);
    l.put("CADUCIDAD", this.expiryDate);
    l.put("XNOMBRE", this.nameLabel);
    l.put("XCODIGO", this.codeLabel);
    l.put("XSERIE", this.serialLabel);
    l.put("XCBCODIGO", this.codeBarLabel);
    l.put("XCBSERIE", this.serialBarLabel);
    l.put("XCADUCIDAD", this.expiryLabel);
    l.put("XPRECIO", this.priceLabel);
    l.put("XOBSERV", this.notesLabel);
    l.put("ESPECIFICO", this.specificFormatLabel);
    l.put("CSVFILE", this.csvFileField);
    l.put("CSVEXEC", this.csvProgramField);
    l.put("COMADECIMAL", this.decimalSwitch);
    l.put("FFECHACAD", this.expiryFormatField);
    l.put("IMPRESORA", this.printerField);
    l.put("PAGANCHURA", this.paperWidth);
    l.put("PAGALTURA", this.paperHeight);
    l.put("PAGMARSUP", this.marginTop);
    l.put("PAGMARIZQ", this.marginLeft);
    l.put("PAGMARINF", this.marginBottom);
    l.put("PAGMARDER", this.marginRight);
    l.put("PAGFILAS", this.rowCount);
    l.put("PAGCOLUMNAS", this.columnCount);
    l.put("PAGSEPHTAL", this.labelGapHorizontal);
    l.put("PAGSEPVERT", this.labelGapVertical);
  }

  private void initValidation() {
    setKeyColumns("CODIGO");
    // Two separate calls make both CODIGO and NOMBRE searchable.
    addSearchColumns("CODIGO");
    addSearchColumns("NOMBRE");
    setRequired(this.labelName, "Nombre");
  }

  private void initDefaults() {
    // Seven of the item checkboxes start ticked; expiryLabel and specificFormatLabel get no
    // initial value here.
    setDefaultValue((ObjectHolder) this.expiryDate, (Object) "Caducidad");
    setInitialValue(this.nameLabel, Boolean.valueOf(true));
    setInitialValue(this.codeLabel, Boolean.valueOf(true));
    setInitialValue(this.serialLabel, Boolean.valueOf(true));
    setInitialValue(this.codeBarLabel, Boolean.valueOf(true));
    setInitialValue(this.serialBarLabel, Boolean.valueOf(true));
    setInitialValue(this.priceLabel, Boolean.valueOf(true));
    setInitialValue(this.notesLabel, Boolean.valueOf(true));
    setInitialValue(this.decimalSwitch, Boolean.valueOf(true));
    setInitialValue(this.expiryFormatField, "dd-MM-yyyy");
    // If the page size converts to 210 by 297 mm, for example, those become the default width and
    // height.
    Dimension size = Fonts.getPageSize();
    setDefaultValue(this.paperWidth, Integer.valueOf(Fonts.toMillimeters(size.width)));
    setDefaultValue(this.paperHeight, Integer.valueOf(Fonts.toMillimeters(size.height)));
    Insets insets = Fonts.getPageMargins();
    setDefaultValue(this.marginTop, Integer.valueOf(Fonts.toMillimeters(insets.top)));
    setDefaultValue(this.marginLeft, Integer.valueOf(Fonts.toMillimeters(insets.left)));
    setDefaultValue(this.marginBottom, Integer.valueOf(Fonts.toMillimeters(insets.bottom)));
    setDefaultValue(this.marginRight, Integer.valueOf(Fonts.toMillimeters(insets.right)));
    setDefaultValue(this.rowCount, Integer.valueOf(3));
    setDefaultValue(this.columnCount, Integer.valueOf(3));
    setDefaultValue(this.labelGapHorizontal, Integer.valueOf(10));
    setDefaultValue(this.labelGapVertical, Integer.valueOf(10));
  }

  private FormPanel2 buildCodePanel() {
    FormPanel2 f = new FormPanel2();
    f.setBorder(new FormBorder());
    f.addInline("Código:", this.labelCode);
    f.addInline("  Nombre:", this.labelName);
    return f;
  }

  /**
   * Gaps divide the checkboxes into groups: name; code with its barcode; serial with its barcode;
   * price; expiry followed by its caption field; and notes.
   */
  private JComponent buildDataTab() {
    FormPanel2 f = new FormPanel2();
    f.setBorder(new FormBorder());
    f.addWide(this.nameLabel);
    f.addGap(6);
    f.addWide(this.codeLabel);
    f.addWide(this.codeBarLabel);
    f.addGap(6);
    f.addWide(this.serialLabel);
    f.addWide(this.serialBarLabel);
    f.addGap(6);
    f.addWide(this.priceLabel);
    f.addGap(6);
    f.addWide(this.expiryLabel);
    f.addLabel(":");
    f.addComponent(this.expiryDate);
    f.addGap(6);
    f.addWide(this.notesLabel);
    return f;
  }

  /**
   * The printer field sits on top, with the paper settings to the west and the label grid settings
   * in the centre.
   */
  private JPanel buildPrintTab() {
    FormPanel2 f1 = new FormPanel2();
    f1.setBorder(new FormBorder());
    f1.addLabeled("Impresora por defecto:", this.printerField);
    FormPanel2 f2 = new FormPanel2();
    f2.setBorder(new FormBorder("Configuración del papel (milímetros)"));
    f2.addRow("Anchura y altura: ", this.paperWidth, this.paperHeight);
    f2.addRow("Márgenes superior e inferior: ", this.marginTop, this.marginBottom);
    f2.addRow("Márgenes izquierdo y derecho: ", this.marginLeft, this.marginRight);
    FormPanel2 f3 = new FormPanel2();
    f3.setBorder(new FormBorder("Configuración de etiquetas"));
    f3.addRow("Filas y columnas: ", this.rowCount, this.columnCount);
    f3.addRow("Separación htal. y vert: ", this.labelGapHorizontal, this.labelGapVertical);
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(f1, "North");
    panel.add(f2, "West");
    panel.add(f3, "Center");
    return panel;
  }

  private FormPanel2 buildFormatTab() {
    FormPanel2 f = new FormPanel2();
    f.setBorder(new FormBorder());
    f.addLabeled("Decimales:", this.decimalSwitch);
    f.addLabeled("Formato de fecha de caducidad:", this.expiryFormatField);
    return f;
  }

  /**
   * Stacks the specific-format checkbox above the two captioned CSV text areas.
   */
  private JComponent buildOtherTab() {
    FormPanel2 f = new FormPanel2();
    f.setBorder(new FormBorder());
    f.addWide(this.specificFormatLabel);
    SplitPanel panel = new SplitPanel(true);
    panel.add(f);
    panel.add(new JLabel(" Archivo CSV:"));
    panel.add(this.csvFileField, 1);
    panel.add(new JLabel(" Programa CSV:"));
    panel.add(this.csvProgramField, 1);
    return panel;
  }

  /**
   * The second tab stacks the print settings above the format settings. The code and name strip
   * sits outside the tabs, so it stays visible whichever tab is open.
   */
  private JComponent buildMainPanel() {
    JPanel p1 = new JPanel(new BorderLayout());
    p1.add(buildPrintTab(), "North");
    p1.add(buildFormatTab(), "Center");
    TabbedPane tabs = new TabbedPane();
    tabs.addTab("Datos", buildDataTab());
    tabs.addTab("Márgenes y localización", p1);
    tabs.addTab("Otros datos", buildOtherTab());
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(buildCodePanel(), "North");
    panel.add(tabs, "Center");
    return panel;
  }
}
