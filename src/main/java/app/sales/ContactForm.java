/*
 * Builds the sales representative form. The master record is REPRESENTANTES, keyed by CODIGO, and
 * a CONTACTOS detail keyed by TIPO and CODIGO holds the contact data, with TIPO fixed to "R". The
 * constructor builds the controls and the header, and initForm binds and lays them out. Because
 * initForm runs only when initialize is true, a subclass can first build its own controls and then
 * call it. agregarCampos, crearPestanas and createGeneralPanel are the steps a subclass overrides
 * to add its columns and tabs.
 */
package app.sales;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ConstantValueHolder;

/**
 * Ficha de un representante: sus datos de contacto (CONTACTOS de tipo R) y los de REPRESENTANTES,
 * ligados por el código. The subclass adds its own columns and tabs.
 */
public class ContactForm extends BaseForm {

  /**
   * Not final or set inline, because its width comes from the environment's code length, which is
   * read in the constructor.
   */
  protected TextField codeField;
  protected TextField fiscalName = new TextField(40), tradeName = new TextField(40);
  protected TextField address = new TextField(40), postalCode = new TextField(8, true);
  protected TextField city = new TextField(40), province = new TextField(40);
  protected TextField phone = new TextField(15), email = new TextField(40);
  protected NifField taxId = new NifField();
  protected TextAreaPanel observationsPanel = new TextAreaPanel();
  protected TabbedPane tabbedPane = new TabbedPane();
  /** The panel of the header fields. */
  protected final JPanel mainPanel;

  /**
   * With initialize false, nothing is bound or laid out until initForm is called; without that
   * call the form has no fields and no content.
   */
  protected ContactForm(Object owner, boolean initialize) {
    super(owner, "REPRESENTANTES", "Representantes");
    codeField = new NumberField(FormSupport.contextOf(owner).getEnvironment().getCodeLength());
    FormPanel2 header = new FormPanel2();
    header.setBorder(new FormBorder());
    header.addRow("Código:", codeField);
    header.addRow("Nombre fiscal:", fiscalName);
    header.addRow("''  Comercial:", tradeName);
    // Kept in a field so that createHeaderPanel returns this same header every time.
    mainPanel = header;
    if (initialize)
      initForm();
  }

  protected void initForm() {
    FieldMap fields = getFieldMap();
    // Runs before setKeyFields, so an override of agregarCampos must still put CODIGO, or the key
    // names a column that is not in the map.
    agregarCampos(fields);
    setKeyFields("CODIGO");
    FieldMap contact = new FieldMap();
    // The detail row always gets TIPO "R", and it shares codeField with the master, so the contact
    // is found by the representative's code.
    contact.bind("TIPO", new ConstantValueHolder("R"));
    contact.bind("CODIGO", codeField);
    contact.bind("NOMBREF", fiscalName);
    contact.bind("NOMBREC", tradeName);
    contact.bind("DOMICILIO", address);
    contact.bind("CPOSTAL", postalCode);
    contact.bind("POBLACION", city);
    contact.bind("PROVINCIA", province);
    contact.bind("TELEFONO1", phone);
    contact.bind("EMAIL", email);
    contact.bind("DNICIF", taxId);
    contact.bind("OBSERV", observationsPanel);
    addDetailTable("TIPO,CODIGO", contact, "CONTACTOS");
    setRequired(fiscalName, "Nombre fiscal");
    crearPestanas();
  }

  /** The columns of REPRESENTANTES. */
  protected void agregarCampos(FieldMap campos) {
    campos.put("CODIGO", codeField);
    // TIPO is also stored in REPRESENTANTES as the constant "R", the same as in the contact row.
    campos.put("TIPO", new ConstantValueHolder("R"));
  }

  /** Lays out the header and the tabs. */
  protected void crearPestanas() {
    tabbedPane.addTab("General", createGeneralPanel());
    tabbedPane.addTab("Observ.", observationsPanel);
    // The header goes north and the tabs take the centre, so only the tabs grow with the window.
    JPanel panel = new JPanel(new java.awt.BorderLayout());
    panel.add(createHeaderPanel(), java.awt.BorderLayout.NORTH);
    panel.add(tabbedPane, java.awt.BorderLayout.CENTER);
    getContentPanel().add(panel);
  }

  @Override
  protected JPanel createHeaderPanel() {
    // Returns the panel built in the constructor rather than a new one.
    return mainPanel;
  }

  protected JComponent createGeneralPanel() {
    FormPanel2 form = new FormPanel2();
    form.setBorder(new FormBorder());
    form.addRow("Domicilio:", address);
    form.addRow("Cód. postal:", postalCode);
    form.addRow("Población:", city);
    form.addRow("Provincia:", province);
    form.addRow("Teléfono:", phone);
    form.addRow("E-mail:", email);
    form.addRow("NIF:", taxId);
    return form;
  }

  /** Saves the record. */
  public void guardar() throws ValidationException, java.io.EOFException, java.io.FileNotFoundException,
      java.io.InterruptedIOException, java.io.UnsupportedEncodingException, java.net.SocketException {
    try {
      save();
    } catch (java.sql.SQLException e) {
      // Only SQL errors are turned into a ValidationException, which keeps only the message; the
      // I/O exceptions pass through unchanged.
      throw new ValidationException(e.getMessage());
    }
  }
}
