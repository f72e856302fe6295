/*
 * Builds the maintenance form for the FORAVISOS table. A header holds code, name, logo,
 * letterhead, language and printer. Two tabs follow: one has a text field for each printed label,
 * the other has page check boxes and margins. Every field is registered in the form's field map
 * under its column name, and CODIGO is the key.
 */
package app.sales;

/**
 * Formatos de impresión de avisos (FORAVISOS): los textos de cada dato del aviso, el logotipo y
 * el membrete, los márgenes de la página y la impresora.
 */
public class NoticeFormsForm extends BaseForm2 {

  /** The labels that the notice prints before each of its data. */
  private static final String[][] LABELS = { { "TIPO", "Tipo" }, { "CLIENTE", "Cliente" }, { "AVISO", "Aviso" },
      { "FECHA", "Fecha" }, { "USUARIO", "Usuario" }, { "OPERARIO", "Operario" }, { "TELEFONO", "Teléfono" },
      { "COPIA", "Copia" }, { "FFECHA", "Formato de fecha" }, { "OBSERV", "Observaciones" }, { "PIE1", "Pie 1" },
      { "PIE2", "Pie 2" } };

  public NoticeFormsForm(AppContext context) {
    super(context, "Formatos de avisos");
    // Code, logo and letterhead take up to two digits; the lookups below fill the name fields
    // beside logo and letterhead.
    TextField code = new NumberField(2), name = new TextField(40);
    TextField logo = new NumberField(2), logoName = new TextField(30);
    TextField letterhead = new NumberField(2), letterheadName = new TextField(30);
    TextField language = new TextField(2, true), printer = new TextField(40);
    BaseForm form = new BaseForm(this, "FORAVISOS", "Formatos de avisos");
    FieldMap fields = form.getFields();
    // Each key is a FORAVISOS column name, and the field put under it holds that column's value.
    fields.put("CODIGO", code);
    fields.put("NOMBRE", name);
    fields.put("LOGOTIPO", logo);
    fields.put("MEMBRETE", letterhead);
    fields.put("LENGUAJE", language);
    fields.put("IMPRESORA", printer);
    form.setPrimaryKey("CODIGO");
    // The name must be filled in; the code is the record's primary key.
    form.setRequired(name, "Nombre");
    form.addNameLookup(logo, logoName, "LOGOTIPOS", "Logotipo");
    form.addNameLookup(letterhead, letterheadName, "MEMBRETES", "Membrete");
    FormPanel2 head = new FormPanel2();
    head.setBorder(new FormBorder());
    head.addRow("Código:", code);
    head.addRow("Nombre:", name);
    head.addRow("Logotipo:", logo, logoName);
    head.addRow("Membrete:", letterhead, letterheadName);
    head.addRow("Idioma:", language);
    head.addRow("Impresora:", printer);
    FormPanel2 texts = new FormPanel2();
    texts.setBorder(new FormBorder("Textos"));
    // One text field for each LABELS pair: the first element is the column, the second the
    // caption. A new label needs only a new pair in the array.
    for (String[] label : LABELS) {
      TextField f = new TextField(30);
      fields.put(label[0], f);
      texts.addRow(label[1] + ":", f);
    }
    FormPanel2 page = new FormPanel2();
    page.setBorder(new FormBorder("Página"));
    // Each page flag is a check box stored under its column, one per row.
    for (String[] check : new String[][] { { "XUSUARIO", "Imprimir el usuario" }, { "COLORORG", "Original en color" },
        { "COLORCOP", "Copia en color" }, { "DUPLEX", "Doble cara" } }) {
      CheckBox c = new CheckBox(check[1]);
      fields.put(check[0], c);
      page.addComponentRow(c);
    }
    for (String[] margin : new String[][] { { "PAGMARSUP", "Margen superior" }, { "PAGMARIZQ", "Margen izquierdo" },
        { "PAGMARINF", "Margen inferior" }, { "PAGMARDER", "Margen derecho" } }) {
      // Each margin takes up to three digits.
      TextField m = new NumberField(3);
      fields.put(margin[0], m);
      page.addRow(margin[1] + ":", m);
    }
    TabbedPane tabs = new TabbedPane();
    tabs.addTab("Textos", texts);
    tabs.addTab("Página", page);
    // The header sits at the top and the tabs fill the rest of the content panel.
    form.getContentPanel().add(head, java.awt.BorderLayout.NORTH);
    form.getContentPanel().add(tabs, java.awt.BorderLayout.CENTER);
  }

  public static FormDescriptor listing(AppContext context) {
    // Lists FORAVISOS records under the same title as the form.
    return new FormDescriptor(context, "Formatos de avisos", "FORAVISOS", 2, 40);
  }
}
