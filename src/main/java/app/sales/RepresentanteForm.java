/*
 * Maintains sales representatives on top of a contact form: commissions, zone chief, outgoing
 * e-mail settings and signature, and a web shop password with an order series. initForm runs from
 * the constructor only when initialize is true and adds required fields, defaults, relations and a
 * validator. agregarCampos maps the stored columns, and crearPestanas builds the tabs, two of
 * which come from the parent window. WEBPASS is loaded through its own relation and kept out of
 * the field map. cargarDatos shows it masked, and confirmarCambios and guardar compare the screen
 * value with that mask.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lib.util.ConstantValueHolder;
import lib.util.MutableValueHolder;
import lib.util.ObjectEquality;

/**
 * Ventana de mantenimiento de la tabla REPRESENTANTES.
 */
public class RepresentanteForm extends ContactForm {

  /**
   * Both commissions are required and default to zero in initForm, even when crearPanelDatos hides
   * them.
   */
  private TextField comision = new DecimalField(4, 2, false);
  private TextField comisionJefeZona = new DecimalField(4, 2, false);
  private TextField jefeZona, jefeZonaNombre, mailBcc;
  private TextField mailSmtp, mailPort, mailUser;
  private PasswordField mailPass;
  private TextAreaPanel mailFirma;
  private ChoiceField mailSecur;
  private CheckBox mailTrust;
  private CheckBox permitirAcceso;
  /**
   * webPass receives REPRESENTANTES.WEBPASS through the relation in configurarTienda. savedWebPass
   * is the reference for changes: "*" for an existing password, null for none, or the plain value
   * after a save.
   */
  private MutableValueHolder webPass;
  private Object savedWebPass;
  private PasswordField webPassField;
  private TextField pedSerie, pedSerieNombre;

  private PopupMenu menu;

  final SupplierCommissionsWindow parentForm;

  /**
   * Fields that depend on the parent context are built here, after parentForm is set. With
   * initialize false, initForm is not run and the form has no relations or validators until it is.
   */
  protected RepresentanteForm(SupplierCommissionsWindow parent, boolean initialize) {
    super(parent, false);
    parentForm = parent;
    // The zone chief code width follows the code length configured in the parent's context.
    jefeZona = new NumberField(parentForm.context.getCodeLength());
    jefeZonaNombre = new TextField(40);
    mailBcc = new EmailField(this, "e-mail CCO");
    mailSmtp = new TextField(40);
    mailPort = new NumberField(5);
    mailUser = new TextField(40);
    // Turns off upper-casing for the SMTP user name.
    mailUser.setUppercase(false);
    mailPass = new PasswordField(40);
    mailFirma = new TextAreaPanel();
    mailSecur = new ChoiceField(false);
    mailTrust = new CheckBox("Verificar certificado");
    permitirAcceso = new CheckBox("Permitir acceso");
    webPass = new MutableValueHolder();
    webPassField = new PasswordField(15);
    pedSerie = new TextField(2);
    pedSerieNombre = new TextField(30);
    setFormKey("FRM_REPRESENTANTES");
    // No security is stored as null, TLS as "T" and SSL as "S".
    mailSecur.addChoice("Ninguna", null);
    mailSecur.addChoice("TLS", "T");
    mailSecur.addChoice("SSL", "S");
    // Ticking the box enables the password field. Every click on the box also clears the typed
    // password, so re-enabling starts from an empty field.
    permitirAcceso.addItemListener(evt -> setComponentEnabled(webPassField, permitirAcceso.isSelected()));
    permitirAcceso.addActionListener(evt -> webPassField.setValue(null));
    if (initialize) {
      initForm();
    }
  }

  @Override
  protected void initForm() {
    super.initForm();
    setRequired(comision, "Comisi\u00f3n");
    setRequired(comisionJefeZona, "Comisi\u00f3n como jefe de zona");
    setDefaultValue(comision, Numbers.ZERO);
    setDefaultValue(comisionJefeZona, Numbers.ZERO);
    setComponentEnabled(tabbedPane, true);
    configurarRelaciones();
    configurarTienda();
  }

  /* Aqu\u00ed comienza la parte del c\u00f3digo dedicada a inicializar las relaciones. */

  private void configurarRelaciones() {
    // Receives the chosen chief's own JEFEZONA through the first relation. The validator below
    // reads it.
    final MutableValueHolder jefeZonaValue = new MutableValueHolder();
    // The constant TIPO "R" is part of the CONTACTOS key used to fetch the chief's name.
    ConstantValueHolder tipo = new ConstantValueHolder("R");
    FieldMap fields = new FieldMap();
    fields.put("CODIGO", jefeZona);
    fields.put("TIPO", tipo);
    fields.put("JEFEZONA", jefeZonaValue);
    addRelation("CODIGO", fields, "REPRESENTANTES");
    fields = new FieldMap();
    fields.put("TIPO", tipo);
    fields.put("CODIGO", jefeZona);
    fields.put("NOMBREF", jefeZonaNombre);
    // The CONTACTOS relation fills the chief's name from the key TIPO,CODIGO. The same field map
    // is then registered as dependent on REPRESENTANTES.
    addCheckedRelation("TIPO,CODIGO", fields, "CONTACTOS", "Jefe de zona");
    addDependentRelation("CODIGO", fields, "REPRESENTANTES");
    // no se puede asignar un representante como jefe de s\u00ed mismo,
    // ni tampoco un jefe de zona que a su vez tenga
    // jefe de zona
    addValidator(jefeZona, () -> {
      try {
        Object code = jefeZona.getObject();
        if (code != null) {
          if (code.equals(codeField.getObject())) {
            throw new SQLException("El jefe de zona no puede ser é"
                    + "l mismo.");
          } else {
            if (jefeZonaValue.getObject() != null) {
              throw new SQLException("El jefe de zona "
                      + jefeZona.getObject() + " no es v\u00e1lido.");
            }
          }
        }
      } catch (Throwable thrown) {
        throw sneakyThrow(thrown);
      }
    });
  }

  private void configurarTienda() {
    FieldMap fields = new FieldMap();
    // A second relation on this representative's own code loads WEBPASS into webPass, apart from
    // the columns mapped in agregarCampos.
    fields.put("CODIGO", codeField);
    fields.put("WEBPASS", webPass);
    addRelation("CODIGO", fields, "REPRESENTANTES");
    setDefaultValue(webPassField, "");
    // The password field starts empty and disabled and the access box unchecked. The item listener
    // set in the constructor enables the field when the box is ticked.
    setComponentEnabled(webPassField, false);
    setDefaultValue(permitirAcceso, Boolean.FALSE);
    setComponentEnabled(permitirAcceso, true);
    addLookup(pedSerie, pedSerieNombre, "VENPEDSER", "Serie de pedidos");
  }

  /* Aqu\u00ed finaliza la parte del c\u00f3digo dedicada a inicializar las relaciones. */

  /* Aqu\u00ed comienza la parte del c\u00f3digo dedicada a construir la ventana. */

  @Override
  protected void agregarCampos(FieldMap campos) {
    // WEBPASS is absent from this map; guardar writes it separately with updateColumn.
    super.agregarCampos(campos);
    campos.put("COMISION", comision);
    campos.put("COMISIONJ", comisionJefeZona);
    campos.put("JEFEZONA", jefeZona);
    campos.put("MAILBCC", mailBcc);
    campos.put("MAILSMTP", mailSmtp);
    campos.put("MAILPORT", mailPort);
    campos.put("MAILSECUR", mailSecur);
    campos.put("MAILTRUST", mailTrust);
    campos.put("MAILUSER", mailUser);
    campos.put("MAILPASS", mailPass);
    campos.put("MAILFIRMA", mailFirma);
    campos.put("PEDSERIE", pedSerie);
  }

  @Override
  protected void crearPestanas() {
    parentForm.registerComponents(new JComponent[]{comision});
    tabbedPane.addTab("General", createGeneralPanel());
    tabbedPane.addTab("Gesti\u00f3n", crearPanelGestion());
    tabbedPane.addTab("Comisi\u00f3n", parentForm.commissionsTab.getPanel());
    tabbedPane.addTab("Seguim.", parentForm.commissionsManager.getPanel());
    tabbedPane.addTab("Observ.", observationsPanel);
    tabbedPane.addTab("Docs.", createDocumentsPanel());
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(createHeaderPanel(), BorderLayout.NORTH);
    panel.add(tabbedPane, BorderLayout.CENTER);
    getContentPanel().add(panel);
  }

  /* Pesta\u00f1a de gesti\u00f3n */

  private JComponent crearPanelGestion() {
    TabbedPane pestanas = new TabbedPane();
    pestanas.addTab(" Datos ", crearPanelDatos());
    pestanas.addTab("Env\u00edo e-mail", crearPanelEmail());
    pestanas.addTab("Firma e-mail", crearPanelFirma());
    return pestanas;
  }

  private JComponent crearPanelDatos() {
    FormPanel2 datos = new FormPanel2();
    datos.setBorder(new FormBorder());
    // Commission fields are shown only when the parent allows viewing commissions. They stay
    // mapped and required either way.
    if (parentForm.canViewCommissions()) {
      datos.addRowWithText("Comisi\u00f3n:", comision, "%");
      datos.addLabeledField("  Comisi\u00f3n como jefe de zona:",
              comisionJefeZona);
      datos.addText("%");
    }
    datos.addRow("Jefe de zona:", jefeZona, jefeZonaNombre);
    // no se muestran los datos de la tienda web si la funci\u00f3n no est\u00e1 activada
    if (!parentForm.entity.getSettings().isWebEnabled()) {
      return datos;
    }
    FormPanel2 web = new FormPanel2();
    web.setBorder(new FormBorder());
    web.addRowWithText("Tienda web - Contrase\u00f1a:", webPassField, " ");
    web.addComponent(permitirAcceso);
    web.addRow("Serie de pedidos:", pedSerie, pedSerieNombre);
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(datos, BorderLayout.NORTH);
    panel.add(web, BorderLayout.CENTER);
    return panel;
  }

  private JComponent crearPanelEmail() {
    FormPanel2 form = new FormPanel2();
    form.setBorder(new FormBorder());
    form.addLine("e-mail CCO:", mailBcc);
    form.addGap(4);
    form.addLine("Servidor SMTP:", mailSmtp);
    form.addLine("Puerto:", mailPort);
    form.addText("(en blanco equivale al predeterminado)");
    form.addGap(4);
    form.addRowWithText("Seguridad:", mailSecur, " ");
    form.addComponent(mailTrust);
    form.addGap(4);
    form.addLine("Usuario:", mailUser);
    form.addLine("Clave:", mailPass);
    String parrafo = " " + "Configuraci\u00f3n del env\u00edo de e-mail:";
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(new JLabel(parrafo), BorderLayout.NORTH);
    panel.add(form, BorderLayout.CENTER);
    return panel;
  }

  private JComponent crearPanelFirma() {
    String parrafo = " " + "Firma de los mensajes:";
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(new JLabel(parrafo), BorderLayout.NORTH);
    panel.add(mailFirma, BorderLayout.CENTER);
    return panel;
  }

  /* Aqu\u00ed finaliza la parte del c\u00f3digo dedicada a construir la ventana. */

  /* Aqu\u00ed comienza la parte del c\u00f3digo dedicada a guardar. */

  @Override
  public void cargarDatos() {
    // la contrase\u00f1a puede ser nula; si no lo es, s\u00f3lo se muestra enmascarada
    Object pass = webPass.getObject();
    // Any non-null password ticks the box and shows as "*". savedWebPass keeps the same mask, so
    // only edits made after loading count as changes.
    permitirAcceso.setSelected(pass != null);
    savedWebPass = pass != null ? "*" : null;
    webPassField.setValue(savedWebPass);
  }

  @Override
  public boolean confirmarCambios() {
    // An untouched "*" with the box ticked counts as unchanged. Example: saved "*" with the box
    // then unticked gives null, which differs from "*", so passChanged is true.
    boolean passChanged = !ObjectEquality.isEqual(obtenerPassTienda(), savedWebPass);
    // Read-only forms, and forms with no changes and an unchanged password, return true without
    // asking.
    if (!isReadOnly() && (isModified() || passChanged)) {
      StringBuilder msg = new StringBuilder();
      if (isModified() && passChanged) {
        msg.append("Ha realizado cambios en los datos y ha ");
        msg.append("modificado la contrase\u00f1a para la tienda web.\n");
      } else if (isModified()) {
        msg.append("Ha realizado cambios en los datos.\n");
      } else {
        assert passChanged;
        msg.append("Ha modificado la contrase\u00f1a para la tienda web.\n");
      }
      msg.append("\u00bfDesea guardar estos cambios?");
      return Dialogs.confirm(getApplication(), getDialogTitle(), msg.toString(), "S\u00ed", "No",
              Dialogs.QUESTION);
    } else {
      return true;
    }
  }

  @Override
  public void guardar() throws ValidationException, EOFException, FileNotFoundException,
          InterruptedIOException, UnsupportedEncodingException, SocketException {
    // actualizaci\u00f3n del campo REPRESENTANTES.WEBPASS
    Object pass = obtenerPassTienda();
    // The column is written only when the value differs from the reference, so an untouched "*" is
    // never stored as the password.
    if (!ObjectEquality.isEqual(pass, savedWebPass)) {
      updateColumn("WEBPASS", pass);
    }
    // WEBPASS is written before the main save. If super.guardar throws, savedWebPass keeps its old
    // value and the next save writes the password again.
    super.guardar();
    // The plain typed value becomes the reference, so the next save does not write it again.
    savedWebPass = pass;
  }

  private Object obtenerPassTienda() {
    // devuelve null o la contrase\u00f1a introducida
    return permitirAcceso.isSelected() ? webPassField.getValue() : null;
  }

  /* Aqu\u00ed finaliza la parte del c\u00f3digo dedicada a guardar. */

  /* Aqu\u00ed comienza la parte del c\u00f3digo dedicada al men\u00fa. */

  @Override
  public void mostrarMenu() {
    // No menu appears while a row is being edited or the form is read-only.
    if (isEditing() || isReadOnly()) {
      return;
    }
    String probar = "Comprobar el env\u00edo de e-mail";
    String cambiar = "Asignaci\u00f3n de clientes a otro representante";
    // The menu is built once and reused. The chosen option is matched by its label text.
    if (menu == null) {
      menu = new PopupMenu(getApplication(), parentForm.getTitle()
              + " - Men\u00fa");
      menu.addOption(probar);
      menu.addOption(cambiar);
    }
    Object comando = menu.select();
    if (probar.equals(comando)) {
      probarEnvioEmail();
    } else if (cambiar.equals(comando)) {
      reassignCustomers();
    }
  }

  private void probarEnvioEmail() {
    FieldMap campos = new FieldMap();
    // The sender address is taken from email; the test uses the values now on screen, saved
    // or not.
    campos.put("MAILFROM", email);
    campos.put("MAILBCC", mailBcc);
    campos.put("MAILSMTP", mailSmtp);
    campos.put("MAILPORT", mailPort);
    campos.put("MAILSECUR", mailSecur);
    campos.put("MAILTRUST", mailTrust);
    campos.put("MAILUSER", mailUser);
    campos.put("MAILPASS", mailPass);
    // MailTest receives the on-screen fields under the same keys used for storage, plus MAILFROM.
    getApplication().openFunction("MailTest", campos);
  }

  /**
   * Pasa los clientes de este representante al representante cuyo c\u00f3digo se pide.
   */
  private void reassignCustomers() {
    // Nothing happens for a representative without a code, or when the answer is cancelled or
    // blank.
    Object from = codeField.getObject();
    if (from == null) {
      return;
    }
    String to = javax.swing.JOptionPane.showInputDialog(this,
            "C\u00f3digo del representante que recibe los clientes:", parentForm.getTitle(),
            javax.swing.JOptionPane.QUESTION_MESSAGE);
    if (to == null || to.trim().isEmpty()) {
      return;
    }
    runInTransaction(() -> {
      // Integer.valueOf throws NumberFormatException for a non-numeric answer, before any
      // statement runs.
      Integer target = Integer.valueOf(to.trim());
      try (java.sql.PreparedStatement ps = getConnection().prepareStatement(
              "SELECT CODIGO FROM REPRESENTANTES WHERE CODIGO=?")) {
        ps.setObject(1, target);
        // If the target is not in REPRESENTANTES, an SQLException is thrown before any customer is
        // moved.
        if (!ps.executeQuery().next()) {
          throw new SQLException("No existe el representante " + target + ".");
        }
      }
      try (java.sql.PreparedStatement ps = getConnection().prepareStatement(
              "UPDATE CLIENTES SET REPRESENTANTE=? WHERE REPRESENTANTE=?")) {
        ps.setObject(1, target);
        ps.setObject(2, from);
        // count is the number of customers moved. For example, 12 customers of this representative
        // report 12.
        int count = ps.executeUpdate();
        Dialogs.showMessage(this, parentForm.getTitle(), "Clientes asignados al representante "
                + target + ": " + count + ".", "Aceptar", Dialogs.INFO);
      }
    });
  }

  /* Aqu\u00ed finaliza la parte del c\u00f3digo dedicada al men\u00fa. */

  // relanza la excepci\u00f3n sin tener que declararla
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The unchecked cast lets a checked exception pass out as if unchecked. The RuntimeException
    // return type lets callers write throw sneakyThrow(...).
    throw (T) thrown;
  }

}
