/*
 * Builds the edit form for the FORATORDENES records, the layout of the pickup orders. The
 * constructor creates widgets, puts each into the form's field map under its key and lays it out.
 * The static tables of {key, label} pairs drive most of the fields. The header holds the code,
 * name, logo, letterhead, language and printer. Three tabs hold the texts, the sender data and the
 * page options built from those tables.
 */
package app.sales;

import java.awt.BorderLayout;

/**
 * Formato de las órdenes de recogida (FORATORDENES): los textos de cada dato de la orden, los
 * datos del remitente, qué datos se imprimen, la página, el logotipo y el membrete.
 */
class ShippingOrderForm extends BaseForm {

  /**
   * Each row gives a field-map key and its label. texts() turns each row into a 40-character text
   * field labelled with the label plus a colon.
   */
  private static final String[][] TEXTS = { { "TITULO", "Título" }, { "AGENCIA", "Agencia" },
      { "AGTELEFONO", "Teléfono agencia" }, { "AGFAX", "Fax agencia" }, { "FECHA", "Fecha" }, { "PAGINA", "Página" },
      { "REMITENTE", "Remitente" }, { "DESTINOS", "Destinatario" }, { "REFERENCIA", "Referencia" },
      { "BULTOS", "Bultos" }, { "PESO", "Peso" }, { "VOLUMEN", "Volumen" }, { "PORTES", "Portes" },
      { "CONTENIDO", "Contenido" }, { "CONTENIDOV", "Contenido valorado" }, { "TOTBULTOS", "Total bultos" },
      { "TOTPESO", "Total peso" }, { "AGFIRMA", "Firma agencia" }, { "REFIRMA", "Firma remitente" },
      { "COPIA", "Copia" }, { "FFECHA", "Formato de fecha" }, { "OBSERV", "Observaciones" }, { "PIE1", "Pie 1" },
      { "PIE2", "Pie 2" } };
  /**
   * RDOMICILIO2 has an empty label, so texts() labels its row with just ":", under the first
   * address line.
   */
  private static final String[][] SENDER = { { "RNOMBREF", "Nombre fiscal" }, { "RNOMBREC", "Nombre comercial" },
      { "RDOMICILIO", "Domicilio" }, { "RDOMICILIO2", "" }, { "RCPOSTAL", "Cód. postal" },
      { "RPOBLACION", "Población" }, { "RPROVINCIA", "Provincia" }, { "RPAIS", "País" }, { "RTELEFONO", "Teléfono" } };
  /**
   * Each row becomes a check box, with the second element as its text, put in the field map under
   * the first element.
   */
  private static final String[][] CHECKS = { { "XTITULO", "Imprimir el título" },
      { "XAGTELEFONO", "Imprimir el teléfono de la agencia" }, { "XAGFAX", "Imprimir el fax de la agencia" },
      { "XREFERENCIA", "Imprimir la referencia" }, { "XTOTBULTOS", "Imprimir el total de bultos" },
      { "XTOTPESO", "Imprimir el total de peso" }, { "COMADECIMAL", "Coma decimal" }, { "DUPLEX", "Doble cara" },
      { "COLORORG", "Original en color" }, { "COLORCOP", "Copia en color" } };
  /**
   * The page margins, each shown as a 3-digit number field.
   */
  private static final String[][] NUMBERS = { { "PAGMARSUP", "Margen superior" }, { "PAGMARIZQ", "Margen izquierdo" }, { "PAGMARINF", "Margen inferior" },
      { "PAGMARDER", "Margen derecho" } };

  final PickupFormatPanel owner;

  ShippingOrderForm(PickupFormatPanel owner) {
    super(owner, "FORATORDENES", "Formatos de órdenes de recogida");
    this.owner = owner;
    TextField code = new NumberField(2), name = new TextField(40);
    TextField logo = new NumberField(2), logoName = new TextField(30);
    TextField letterhead = new NumberField(2), letterheadName = new TextField(30);
    TextField language = new TextField(2, true), printer = new TextField(40);
    FieldMap fields = getFieldMap();
    fields.put("CODIGO", code);
    fields.put("NOMBRE", name);
    fields.put("LOGOTIPO", logo);
    fields.put("MEMBRETE", letterhead);
    fields.put("LENGUAJE", language);
    fields.put("IMPRESORA", printer);
    // CODIGO is the record's key, and the name must be filled before saving.
    setPrimaryKey("CODIGO");
    setRequired(name, "Nombre");
    // logoName and letterheadName are never put in the field map; they only show the name beside
    // the code.
    addNameLookup(logo, logoName, "LOGOTIPOS", "Logotipo");
    addNameLookup(letterhead, letterheadName, "MEMBRETES", "Membrete");
    FormPanel2 head = new FormPanel2();
    head.setBorder(new FormBorder());
    head.addRow("Código:", code);
    head.addRow("Nombre:", name);
    head.addRow("Logotipo:", logo, logoName);
    head.addRow("Membrete:", letterhead, letterheadName);
    head.addRow("Idioma:", language);
    head.addRow("Impresora:", printer);
    TabbedPane tabs = new TabbedPane();
    tabs.addTab("Textos", texts(fields, TEXTS));
    tabs.addTab("Remitente", texts(fields, SENDER));
    FormPanel2 page = new FormPanel2();
    page.setBorder(new FormBorder());
    // The check boxes go one per row, with no label column, since each carries its own text.
    for (String[] c : CHECKS) {
      CheckBox check = new CheckBox(c[1]);
      fields.put(c[0], check);
      page.addComponentRow(check);
    }
    TextField font = new TextField(30);
    fields.put("FONTOBSERV", font);
    page.addRow("Letra de observaciones:", font);
    for (String[] n : NUMBERS) {
      TextField number = new NumberField(3);
      fields.put(n[0], number);
      page.addRow(n[1] + ":", number);
    }
    tabs.addTab("Página", page);
    // In BorderLayout the header keeps its preferred height, and the tabs take the rest of the
    // window.
    getContentPanel().add(head, BorderLayout.NORTH);
    getContentPanel().add(tabs, BorderLayout.CENTER);
  }

  /**
   * Puts one field per {key, label} row both into the shared field map and onto a new bordered
   * panel, in table order.
   */
  private static FormPanel2 texts(FieldMap fields, String[][] names) {
    FormPanel2 panel = new FormPanel2();
    panel.setBorder(new FormBorder());
    for (String[] t : names) {
      TextField f = new TextField(40);
      fields.put(t[0], f);
      panel.addRow(t[1] + ":", f);
    }
    return panel;
  }
}
