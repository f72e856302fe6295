/*
 * Shows one e-mail send log entry as read-only: its code, date, sender, errors and the name of its
 * stored EML file, with the recipient list in a tab. Records come through the procedure
 * FRM_ENVIOMAIL, and new ones cannot be created here. The EML file code lives in one holder shared
 * by the main record and a linked FILES table, and that table supplies the file name. Acting on a
 * non-empty record opens a popup that either runs the ENVIOMAIL process for the record or saves
 * its EML file to disk through a background query.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import lib.util.MutableValueHolder;
import lib.util.XMap;

class MailLogWindow extends BaseForm
{
  private NumberField code;
  private DateField date;
  private TextField email;
  private TextField emlFileName;
  private TextAreaPanel errors;
  private PopupMenu menu;
  final MailModule module;

  MailLogWindow(MailModule parent)
  {
    super(parent,
      "ENVIOMAIL", "Personal - Registro de envíos por e-mail");
    module = parent;

    code = new NumberField(6);
    date = new DateField();
    email = new TextField(40);
    emlFileName = new TextField(80);
    errors = new TextAreaPanel(2, 2);

    setProcedure("FRM_ENVIOMAIL");
    setNewRecordsAllowed(false);
    setReadOnly(true);

    email.setUppercase(false);
    emlFileName.setUppercase(false);

    initFields();
  }

  private void initFields()
  {
    ParamSet params = getRecord();
    ParamSet files;

    params.put("CODIGO", code);
    params.put("FECHA", date);
    params.put("EMAIL", email);
    // emlFile has no visible editor. The same holder is the CODE key of the linked FILES table
    // below, so the file row follows the record's EMLFILE value.
    params.put("EMLFILE", emlFile = new MutableValueHolder());
    params.put("ERRORES", errors);
    setKeyFields("CODIGO");
    addSearchField("CODIGO");

    files = new ParamSet();
    files.put("CODE", emlFile);
    files.put("NAME", emlFileName);
    addLinkedTable("CODE", files, "FILES");

    setEditable(date, false);
    setEditable(email, false);
    setEditable(errors, false);
  }

  /**
   * Declared below initFields but assigned there; Java lets methods use a field before its textual
   * declaration.
   */
  private MutableValueHolder emlFile;

  final void buildLayout()
  {
    FormPanel2 custPanel;
    TabbedPane tabPanel;

    custPanel = new FormPanel2();
    custPanel.setBorder(new FormBorder());
    custPanel.addRow("Código:", code);
    custPanel.addToRow("  Fecha:", date);
    custPanel.addToRow("  Remitente:", email);
    custPanel.addRow("Fichero EML:", emlFileName);

    tabPanel = new TabbedPane();
    // The recipients tab shows the panel of the module's recipients component, so that component
    // must exist when the layout is built.
    tabPanel.addTab("Destinatarios", module.recipients.getPanel());
    tabPanel.addTab("Errores", errors);

    getContentPanel().add(custPanel, BorderLayout.NORTH);
    getContentPanel().add(tabPanel, BorderLayout.CENTER);
  }

  @Override
  public void performAction()
    throws ValidationException, EOFException, FileNotFoundException,
      InterruptedIOException, UnsupportedEncodingException, SocketException
  {
    final String SENDOPTIONLABEL = "Enviar los mensajes pendientes";
    final String SAVEOPTIONLABEL = "Guardar una copia del fichero EML";

    // An empty record has no code to send or fetch, so the action does nothing.
    if (isEmptyRecord())
      return;

    // Mostramos el menú emergente.
    if (menu == null) {
      // The menu is built once on first use and reused on later calls.
      menu = new PopupMenu(getContext(),
        "Personal - Registro de envíos por e-mail - Menú");
      menu.addOption(SENDOPTIONLABEL);
      menu.addOption(SAVEOPTIONLABEL);
    }
    Object option;
    // The returned option is compared with the two labels. Any other result, null included, leaves
    // the record untouched.
    if (SENDOPTIONLABEL.equals(option = menu.showMenu()))
      sendPendingMails();
    else if (SAVEOPTIONLABEL.equals(option))
      saveEmlFile();
  }

  private void sendPendingMails()
  {
    ParamSet params;

    params = new ParamSet("CODIGO");
    // Only the current record's code is passed to the ENVIOMAIL process.
    params.put("CODIGO", code.getObject());
    getContext().runProcess("ENVIOMAIL", params);
  }

  private void saveEmlFile()
    throws ValidationException, EOFException, FileNotFoundException,
      InterruptedIOException, UnsupportedEncodingException, SocketException
  {
    ExportDialog dialog;
    File EMLFile;

    // The stored EML name is offered as the file name, and cancelling the save dialog skips the
    // query entirely.
    dialog = new ExportDialog();
    dialog.setCaption("Guardar fichero EML");
    dialog.setFileName(emlFileName.getStringValue());
    if (!dialog.showSave(getContext()))
      return;
    EMLFile = dialog.getChosenFile();
    // Inside runTask, the lambda captures the chosen file and calls FRM_ENVIOMAIL in GET mode with
    // the code and EMLFILE=true. It moves to the first row and hands that row to
    // SendMailAction.writeEmlFile. Try-with-resources closes the statement.
    runTask(() -> {
      XMap params;
      ResultSet rst;

      params = new XMap();
      params.put("CODIGO", code.getNumber());
      params.put("EMLFILE", true);
      try (PreparedStatement stmt = getConnection().prepareStatement("CALL FRM_ENVIOMAIL (?,?)"))
      {
        stmt.setObject(1, "GET");
        stmt.setObject(2, params);
        rst = stmt.executeQuery();
        rst.next();
        SendMailAction.writeEmlFile(rst, EMLFile);
      }});
  }
}
