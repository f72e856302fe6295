/*
 * Edits one collection-letter format record. A two-digit code and a name identify the record.
 * Optional logo and letterhead references point at other tables. The remaining fields hold
 * captions, date patterns, footers, the body text and print settings that make up the format. The
 * constructor first creates every editor and binds it to a column of the inherited record from
 * getRecord. It then declares keys, searches, references and required fields that name those same
 * editors and columns, then seeds defaults, and lays out the tabs only after all of that is done.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lib.util.ObjectHolder;

class CollectionLetterDialog extends BaseForm
{
  private TextField code;
  private TextField name;
  private TextField logo;
  private TextField logoPath;
  private TextField letterhead;
  private TextField letterheadPath;
  private TextField date;
  private TextField town;
  private TextField total;
  private TextField page;
  private TextField document;
  private TextField documentDate;
  private TextField dueDate;
  private TextField amount;
  private TextField status;
  private TextField language;
  private TextField dateFormat;
  private TextField effectDateFormat;
  private TextAreaPanel text;
  private TextAreaPanel footer1;
  private TextAreaPanel footer2;
  private ChoiceField decimalComma;
  private TextField printer;
  private TextField marginTop;
  private TextField marginLeft;
  private TextField marginBottom;
  private TextField marginRight;
  private CheckBox duplex;
  private CheckBox colorOriginal;
  final CollectionLetterWindow window;

  CollectionLetterDialog(CollectionLetterWindow parent)
  {
    // The form code passed here is the same string that CollectionLetterWindow.createMenuEntry
    // uses.
    super(parent,
      "FORCOBROSCARTA", "Formatos de cartas de cobros");
    window = parent;

    // The code and the logo and letterhead references use NumberField(2), while the path fields
    // that accompany logo and letterhead are free text.
    code = new NumberField(2);
    name = new TextField(40);
    logo = new NumberField(2);
    logoPath = new TextField(40);
    letterhead = new NumberField(2);
    letterheadPath = new TextField(40);
    date = new TextField(30);
    town = new TextField(30);
    total = new TextField(30);
    page = new TextField(30);
    document = new TextField(30);
    documentDate = new TextField(30);
    dueDate = new TextField(30);
    amount = new TextField(30);
    status = new TextField(30);
    language = new TextField(2);
    dateFormat = new TextField(30);
    effectDateFormat = new TextField(30);
    text = new  TextAreaPanel();
    footer1 = new TextAreaPanel();
    footer2 = new TextAreaPanel();
    decimalComma = new ChoiceField(false);
    printer = new TextField(30);
    // Margins are in millimetres, as the border of the margins panel states, and their starting
    // values come from configureEditors.
    marginTop = new NumberField(3, false);
    marginLeft = new NumberField(3, false);
    marginBottom = new NumberField(3, false);
    marginRight = new NumberField(3, false);
    duplex = new CheckBox("Dúplex");
    colorOriginal = new CheckBox("Logotipo en color");

    // After clearChoices the choice holds exactly these two options, and the stored value is a
    // Boolean: 'Coma' stores TRUE and 'Punto' stores FALSE.
    decimalComma.clearChoices();
    decimalComma.addChoice("Coma", Boolean.TRUE);
    decimalComma.addChoice("Punto", Boolean.FALSE);

    // Record binding, lookup rules and defaults are all applied before buildContentPanel places
    // the editors on screen.
    bindRecord(getRecord());
    configureLookups();
    configureEditors();

    getContentPanel().add(buildContentPanel());
  }

  /**
   * Maps each record column name to the editor that shows and edits it. logoPath and
   * letterheadPath are not mapped here; they appear only as the second argument to addReference in
   * configureLookups.
   */
  private void bindRecord(final ParamSet params)
  {
    params.put("CODIGO", code);
    params.put("NOMBRE", name);
    params.put("FECHA", date);
    params.put("LOCALIDAD", town);
    params.put("TOTAL", total);
    params.put("PAGINA", page);
    params.put("TEXTO", text);
    params.put("DOCUMENTO", document);
    params.put("FECHADOC", documentDate);
    params.put("FECHAVEN", dueDate);
    params.put("IMPORTE", amount);
    params.put("SITUACION", status);
    params.put("LOGOTIPO", logo);
    params.put("MEMBRETE", letterhead);
    params.put("LENGUAJE", language);
    params.put("FFECHA", dateFormat);
    params.put("FFECHAEF", effectDateFormat);
    params.put("COMADECIMAL", decimalComma);
    params.put("PIE1", footer1);
    params.put("PIE2", footer2);
    params.put("IMPRESORA", printer);
    params.put("DUPLEX", duplex);
    params.put("PAGMARSUP", marginTop);
    params.put("PAGMARIZQ", marginLeft);
    params.put("PAGMARINF", marginBottom);
    params.put("PAGMARDER", marginRight);
    params.put("COLORORG", colorOriginal);
  }

  /**
   * CODIGO is the record key, and records can be searched by code or by name. Each addReference
   * pairs a numeric field with its path field against a table (LOGOTIPOS, MEMBRETES) under a
   * caption. Name, town and text are marked required, each with a caption of its own.
   */
  private void configureLookups()
  {
    setKeyFields("CODIGO");
    addSearchField("CODIGO");
    addSearchField("NOMBRE");
    addReference(logo, logoPath, "LOGOTIPOS", "Logotipo");
    addReference(letterhead, letterheadPath, "MEMBRETES", "Membrete");
    setRequired(name, "Nombre");
    setRequired(town, "Localidad");
    setRequired(text, "Texto");

  }

  /**
   * The caption fields default to Spanish label text, the language to es, and the two date
   * patterns to a long form and a numeric form. The explicit casts select the setDefault overload
   * that takes an ObjectHolder and an Object; the margin calls use another overload. The
   * decimal-comma and colour-logo options start as TRUE through setInitialValue rather than
   * setDefault.
   */
  private void configureEditors()
  {
    setDefault((ObjectHolder) date, (Object) "Fecha");
    setDefault((ObjectHolder) total, (Object) "Total");
    setDefault((ObjectHolder) page, (Object) "Página");
    setDefault((ObjectHolder) document, (Object) "Documento");
    setDefault((ObjectHolder) documentDate, (Object) "Fecha de documento");
    setDefault((ObjectHolder) dueDate, (Object) "Fecha de vencimiento");
    setDefault((ObjectHolder) amount, (Object) "Importe");
    setDefault((ObjectHolder) status, (Object) "Situación");
    setDefault((ObjectHolder) language, (Object) "es");
    // The quoted 'de' is literal text that sits between the day, month and year parts of the
    // pattern.
    setDefault((ObjectHolder) dateFormat, (Object) "d 'de' MMMMMMMMMM 'de' yyyy");
    setDefault((ObjectHolder) effectDateFormat, (Object) "dd-MM-yyyy");
    setInitialValue(decimalComma, Boolean.TRUE);
    Insets margins;
    // The default margins come back as an Insets. Each side is converted on its own by
    // Fonts.toMillimeters and boxed as an Integer for the numeric margin fields.
    margins = Fonts.getDefaultMargins();
    setDefault(marginTop, Integer.valueOf(Fonts.toMillimeters(margins.top)));
    setDefault(marginLeft, Integer.valueOf(Fonts.toMillimeters(margins.left)));
    setDefault(marginBottom, Integer.valueOf(Fonts.toMillimeters(margins.bottom)));
    setDefault(marginRight, Integer.valueOf(Fonts.toMillimeters(margins.right)));
    setInitialValue(colorOriginal, Boolean.TRUE);
  }

  /**
   * Header strip shown above the tabs, holding the key field and the name.
   */
  private FormPanel2 buildHeaderPanel()
  {
    FormPanel2 panel = new FormPanel2();
    panel.setBorder(new FormBorder());
    panel.addCompact("Código:", code);
    panel.addCompact("  Nombre:", name);
    return panel;
  }

  /**
   * Data tab: logo and letterhead as code-plus-path pairs, then the captions for date, town, total
   * and page, then the per-document captions. Gaps of 4 separate the three groups.
   */
  private FormPanel2 buildDataPanel()
  {
    FormPanel2 panel = new FormPanel2();
    panel.setBorder(new FormBorder());
    panel.addPairRow("Logotipo:", logo, logoPath);
    panel.addPairRow("Membrete:", letterhead, letterheadPath);
    panel.addGap(4);
    panel.addRow("Fecha:", date);
    panel.addRow("Localidad:", town);
    panel.addRow("Total:", total);
    panel.addRow("Página:", page);
    panel.addGap(4);
    panel.addRow("Documento:" , document);
    panel.addRow("Fecha de documento:", documentDate);
    panel.addRow("Fecha de vencimiento:", dueDate);
    panel.addRow("Importe:", amount);
    panel.addRow("Situación:", status);
    return panel;
  }

  /**
   * Despite its name, this builds the whole 'Márgenes y localización' tab: the printer with
   * duplex, the four margins, the locale settings and the colour-logo option, all stacked in a
   * SplitPanel. The margins appear on screen in the order top, bottom, left, right.
   */
  private JPanel buildMarginsPanel()
  {
    SplitPanel panel;
    FormPanel2 parametersPanel;
    FormPanel2 marginsPanel;
    FormPanel2 localePanel;
    FormPanel2 optionsPanel;

    parametersPanel = new FormPanel2();
    parametersPanel.setBorder(new FormBorder());
    parametersPanel.addRow("Impresora por defecto:", printer);
    parametersPanel.appendComponent(duplex);

    marginsPanel = new FormPanel2();
    marginsPanel.setBorder(new FormBorder("Márgenes (milímetros)"));
    marginsPanel.addCompact("Superior:", marginTop);
    marginsPanel.addCompact(" Inferior:", marginBottom);
    marginsPanel.addCompact(" Izquierdo:", marginLeft);
    marginsPanel.addCompact(" Derecho:", marginRight);

    localePanel = new FormPanel2();
    localePanel.setBorder(new FormBorder("Localización"));
    localePanel.addRow("Lenguaje:", language);
    localePanel.addRow("Formato de fecha:", dateFormat);
    localePanel.addRow("Formato de fecha de efectos:", effectDateFormat);
    localePanel.addRow("Coma decimal:", decimalComma);

    optionsPanel = new FormPanel2();
    optionsPanel.setBorder(new FormBorder());
    optionsPanel.addComponentRow(colorOriginal);

    panel = new SplitPanel(true);
    panel.add(parametersPanel);
    panel.add(marginsPanel);
    panel.add(localePanel);
    panel.add(optionsPanel, 1);
    return(panel);
  }

  /**
   * Each footer text area sits under its own label in a BorderLayout panel. The two panels share a
   * SplitPane with a resize weight of 0.5.
   */
  private JComponent buildFooterPanel()
  {
    JPanel footer1Panel;
    JPanel footer2Panel;
    SplitPane footersPanel;

    footer1Panel = new JPanel(new BorderLayout());
    footer1Panel.setBorder(new FormBorder());
    footer1Panel.add(new JLabel("Pie 1:"), BorderLayout.NORTH);
    footer1Panel.add(footer1, BorderLayout.CENTER);

    footer2Panel = new JPanel(new BorderLayout());
    footer2Panel.setBorder(new FormBorder());
    footer2Panel.add(new JLabel("Pie 2:"), BorderLayout.NORTH);
    footer2Panel.add(footer2, BorderLayout.CENTER);

    footersPanel = new SplitPane(true, footer1Panel, footer2Panel);
    footersPanel.setResizeWeight(0.5);

    return(footersPanel);
  }

  /**
   * A header panel sits on top and four tabs sit below it. The body text area goes straight into
   * the 'Texto' tab without a wrapping panel.
   */
  private JComponent buildContentPanel()
  {
    JPanel recordPanel;
    JPanel contentPanel;
    TabbedPane recordTabs;

    recordTabs = new TabbedPane();
    recordTabs.addTab("Datos", buildDataPanel());
    recordTabs.addTab("Márgenes y localización", buildMarginsPanel());
    recordTabs.addTab("Pies", buildFooterPanel());
    recordTabs.addTab("Texto", text);

    recordPanel = new JPanel(new BorderLayout());
    recordPanel.add(buildHeaderPanel(), BorderLayout.NORTH);
    recordPanel.add(recordTabs, BorderLayout.CENTER);

    contentPanel = recordPanel;

    return(contentPanel);
  }
}
