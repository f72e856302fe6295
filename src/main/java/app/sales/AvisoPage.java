/*
 * Edits one notice, an AVISOS row keyed by year and number, and acts as the master form of
 * AvisosWindow. setupFields binds the columns, adds lookups that check the client and operator
 * codes and fill their names from CLIENTES, OPERARIOS, CONTACTOS and DEPARTAMENTOS, and sets
 * defaults and two validations. update refuses any change other than status to a notice stored as
 * finished. buildLayout assembles the header, the status line and tabs that embed the follow-up
 * and jobs panels, and openFromRecord pre-fills a NewJobDialog from the loaded notice. Fields read
 * by AvisoLinePage, NewJobDialog and StatusLabelListener are package-visible.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.HashSet;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lib.util.ConstantValueHolder;
import lib.util.DefaultChainedValueHolder;
import lib.util.MutableValueHolder;
import lib.util.ObjectHolder;
import lib.util.XDate;
import lib.util.XTime;

class AvisoPage extends BaseForm {
NumberField year = new NumberField(4);
NumberField number = new NumberField(6);
private DateField date = new DateField();
private TimeField time = new TimeField();
private TextField user = new TextField(15);
TextField clientCode;
private TextField clientNameShort;
private TextField clientPhone;
TextField departmentCode;
private TextField departmentName;
private TextField operatorCode;
private TextField operatorName;
private TextField projectCode;
private TextField projectName;
/**
 * Filled with OPERARIOS.ACTIVO by the operator lookup and read only by the operator validation.
 */
private MutableValueHolder activeFlag;
private TextField endDate;
ChoiceField status;
CheckBox noBill;
private TextAreaPanel notes;
/**
 * Created the first time openFromRecord needs it and reused after that.
 */
private NewJobDialog newJobDialog;
final AvisosWindow owner;

AvisoPage(AvisosWindow window) {
super(window, "AVISOS", "Avisos");
 this.owner = window;
clientCode = new NumberField(window.context.getCodeLength());
// The name width shrinks as the code width grows, so the two together take 39 columns; a code
// length of 6 gives a name width of 33.
clientNameShort = new TextField(39 - window.context.getCodeLength());
clientPhone = new TextField(15);
departmentCode = new TextField(2);
departmentName = new TextField(30);
operatorCode = new NumberField(window.context.getCodeLength());
operatorName = new TextField(40);

projectCode = new NumberField(6);
projectName = new TextField(40);
activeFlag = new MutableValueHolder();
endDate = new DateField();
status = new ChoiceField("Situación");
noBill = new CheckBox("No facturar");
notes = new TextAreaPanel();

q(true);

fillStatusOptions();

setupFields();
}

private void fillStatusOptions() {
// The list is cleared first, so running this again does not duplicate options.
status.clear();
// The codes "0" to "3" are the SITUACION values that afterSave, update, the end date check and the
// list column in AvisosWindow also test.
status.addOption("Pendiente", "0");
status.addOption("Leído", "1");
status.addOption("En curso", "2");
status.addOption("Finalizado", "3");
}

private void setupFields() {
FieldMap fields = getFieldMap();
fields.put("ANYO", year);
fields.put("NUMERO", number);
fields.put("FECHA", date);
fields.put("HORA", time);
fields.put("USUARIO", user);
fields.put("CLIENTE", clientCode);
fields.put("DEPARTAMENTO", departmentCode);
fields.put("OPERARIO", operatorCode);
fields.put("PROYECTO", projectCode);
fields.put("SITUACION", status);
fields.put("FECHAFIN", endDate);
fields.put("NOFACTFIN", noBill);
fields.put("OBSERV", notes);
setKeyFields("ANYO,NUMERO");

setSearchColumnNames("ANYO,NUMERO,FECHA,SITUACION");

// The constant type "C" joins client codes to client rows in CONTACTOS; it is replaced by "O" for
// the operator lookups below.
ConstantValueHolder type = new ConstantValueHolder("C");
FieldMap m = new FieldMap();
m.put("CODIGO", clientCode);
m.put("TIPO", type);
m.add("IVA");
addLookup("CODIGO", m, "CLIENTES", "Cliente");

m = new FieldMap();
m.put("TIPO", type);
m.put("CODIGO", clientCode);
m.put("NOMBREF", clientNameShort);
m.put("TELEFONO1", clientPhone);
addLookup("TIPO,CODIGO", m, "CONTACTOS");
addLookup("CODIGO", m, "CLIENTES", "CLIENTE");

type = new ConstantValueHolder("O");
m = new FieldMap();
m.put("CODIGO", operatorCode);
m.put("TIPO", type);
m.put("ACTIVO", activeFlag);
m.put("DEPARTAMENTO", new DefaultChainedValueHolder(departmentCode));
addLookup("CODIGO", m, "OPERARIOS", "Operario");

m = new FieldMap();
m.put("TIPO", type);
m.put("CODIGO", operatorCode);
m.put("NOMBREF", operatorName);
addLookup("TIPO,CODIGO", m, "CONTACTOS");
addLookup("CODIGO", m, "OPERARIOS", "OPERARIO");

addLookup("CODIGO", new FieldMap(departmentCode, departmentName), "DEPARTAMENTOS", "DEPARTAMENTO", "Departamento");
bindLookup(projectCode, projectName, "PROYECTOS", "Proyecto");

// The default year comes from the session's year for today's date, and bindYear below ties the
// year to the date field.
setDefault(year, Integer.valueOf(owner.context.getYear(new XDate())));
setDefault(date, XDate.CURRENT);
setDefault(time, XTime.CURRENT);
keepValue(departmentCode);
// The user defaults to the session's user and is disabled next, so it cannot be typed over.
setDefault((ObjectHolder)user, (Object)getContext().getSessionInfo().getUser());
setEnabled(user, false);

setRequired(clientCode, "Cliente");
setRequired(departmentCode, "Departamento");

owner.context.bindYear(this, year, date);

// An operator whose ACTIVO flag is false is rejected only in the state isNewRecord() reports; a null flag
// is accepted.
addValidation(operatorCode, () -> {
Boolean activo = (Boolean)activeFlag.getObject();
if (activo != null && !activo && isNewRecord()) {
throw rethrow(new SQLException("El operario no está en activo."));
}
});

// A notice set to Finalizado ("3") without an end date gets today's date filled in instead of
// being rejected.
addValidation(endDate, () -> {
String situacion = (String)status.getObject();
if (endDate.getObject() == null && "3".equals(situacion)) {
endDate.setObject(new XDate());
}
});
}

@Override
public void update() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
// The stored status is tested, not the one on screen. Stored "3" with OBSERV edited gives changed
// fields {OBSERV}, so the record is reloaded and the save fails; changing only the status passes.
if (getCurrentFieldMap().getString("SITUACION").equals("3")) {
// Copying into a HashSet lets SITUACION be removed without touching the collection that
// changedFields returned.
HashSet<String> changedFields = new HashSet<String>(getFieldMap().changedFields(getCurrentFieldMap()));

changedFields.remove("SITUACION");
if (changedFields.size() > 0) {
// Reloading first puts the stored values back on screen before the error is raised.
reloadRecord();

throw rethrow(new SQLException("No se puede modificar el aviso porque está finalizado."));
}
}

super.update();
}

final void buildLayout() {
FormPanel2 headerPanel = new FormPanel2();
headerPanel.setBorder(new FormBorder());
headerPanel.addRow("Año:", year);
headerPanel.addRow(" Nº:");
headerPanel.append(number);
headerPanel.addRow(" Fecha:");
headerPanel.append(date);
headerPanel.append(time);
headerPanel.addRow(" Usuario:");
headerPanel.append(user);
headerPanel.addRow("Cliente:", clientCode, clientNameShort);
headerPanel.append(clientPhone);

FormPanel2 infoPanel = new FormPanel2();
infoPanel.setBorder(new FormBorder());
infoPanel.addGap(2);
infoPanel.addRow("Dirigido a operario:", operatorCode, operatorName);
infoPanel.addRow("''  departamento:", departmentCode, departmentName);
infoPanel.addRow("Proyecto:", projectCode, projectName);

JPanel topPanel = new JPanel(new BorderLayout());
topPanel.add(headerPanel, BorderLayout.NORTH);
topPanel.add(infoPanel, BorderLayout.CENTER);

JLabel endLabel = new JLabel("hasta finalizar");
// The label passes clicks to the noBill checkbox through StatusLabelListener and copies its
// colour, so it reads as part of that checkbox's caption.
setEnabled(endLabel, true);
endLabel.setForeground(noBill.getForeground());
endLabel.addMouseListener(new StatusLabelListener(this));

FormPanel2 statusPanel = new FormPanel2();
statusPanel.setBorder(new FormBorder());
statusPanel.addRow("Fecha fin:");
statusPanel.append(endDate);
statusPanel.addGap(6);
statusPanel.append(noBill);
statusPanel.append(endLabel);

FormUtils.setNextFocus(endDate, new JComponent[]{notes});

JPanel statusLine = new JPanel(new BorderLayout());
statusLine.add(status, BorderLayout.WEST);
statusLine.add(statusPanel, BorderLayout.CENTER);

JPanel boton1td = new JPanel(new BorderLayout());
boton1td.add(topPanel, BorderLayout.WEST);
boton1td.add(statusLine, BorderLayout.CENTER);

TabbedPane tabPanel = new TabbedPane();
tabPanel.addTab("Descripción", notes);
// The follow-up and jobs pages must already exist; AvisosWindow creates them before it calls
// buildLayout.
tabPanel.addTab("Seguimiento", owner.followUp.buildPanel());
tabPanel.addTab("Trabajos", owner.jobs.buildPanel());

getContentPanel().add(boton1td, BorderLayout.NORTH);
getContentPanel().add(tabPanel, BorderLayout.CENTER);
}

@Override
public void openFromRecord() {
// Nothing opens for a new or empty notice or when the user lacks access to TRABAJOS.
if (isNewRecord() || isRecordEmpty() || !getContext().getRights().canAccess("TRABAJOS")) {
return;
}

if (newJobDialog == null) {
newJobDialog = new NewJobDialog(owner);
}

// Since the dialog is reused, each field is set again every time: today's date, the notice's
// operator as manager, and its notes.
newJobDialog.date.setObject((Object)new XDate());
newJobDialog.managerCode.setObject(operatorCode.getObject());
newJobDialog.managerName.setObject(operatorName.getObject());
newJobDialog.notes.setObject(notes.getObject());
newJobDialog.showDialog();
}

// Throws a checked exception without declaring it.
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
throw (T)thrown;
}
}
