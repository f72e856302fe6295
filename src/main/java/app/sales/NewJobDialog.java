/*
 * A dialog that collects a date, a responsible operator and notes for a new job created from the
 * notice open in AvisosWindow. AvisoPage fills its fields and shows it. accept opens the TRABAJOS
 * module and hands these values, with the notice's department, client, year and number, to
 * fillForm.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import lib.util.ConstantValueHolder;
import lib.util.ObjectHolder;
import lib.util.XDate;

public class NewJobDialog extends BaseDialog {
DateField date = new DateField();
TextField managerCode, managerName;
TextAreaPanel notes;
final AvisosWindow owner;

protected NewJobDialog(AvisosWindow window) {
this(window, true);
}

/**
 * When lazy is false, the constructor leaves buildContent uncalled.
 */
protected NewJobDialog(AvisosWindow window, boolean lazy) {
super(window.getAppContext(), "Avisos - Nuevo trabajo");
 this.owner = window;

managerCode = new NumberField(window.context.getCodeLength());
managerName = new TextField(40);
notes = new TextAreaPanel(6, 70);

setResizable(true);

if (lazy) {
buildContent();
}
}





protected void buildContent() {
setDefaultValue(date, XDate.CURRENT);
registerField((ObjectHolder)managerCode);

FieldMap m = new FieldMap();
m.put("TIPO", new ConstantValueHolder("O"));
m.put("CODIGO", managerCode);
m.put("NOMBREF", managerName);
addLookup("TIPO,CODIGO", m, "CONTACTOS");
// The name comes from CONTACTOS rows of type "O", and the code is linked to OPERARIOS.
linkExisting("CODIGO", m, "OPERARIOS");

JPanel notePanel = new JPanel(new BorderLayout());
notePanel.setBorder(new EmptyBorder(0, 2, 1, 1));
notePanel.add(new JLabel(" Observaciones:"), BorderLayout.NORTH);
notePanel.add(notes, BorderLayout.CENTER);

JPanel panel = new JPanel(new BorderLayout());
panel.add(buildHeaderPanel(), BorderLayout.NORTH);
panel.add(notePanel, BorderLayout.CENTER);
getContentPane().add(panel);
}

protected FormPanel2 buildHeaderPanel() {
FormPanel2 panel = new FormPanel2();
panel.setBorder(new FormBorder());
panel.addRow("Fecha:", date);
panel.addRow("Responsable:", managerCode, managerName);
return panel;
}

@Override
public void accept() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
XDate fecha = date.getDate();
// The job's period is the session year of the chosen date, which can differ from the notice's
// year.
Integer periodo = owner.context.getYear(fecha);
String departmentCode = owner.avisosEditor.departmentCode.getString();

// The returned module is cast to JobWindow, so TRABAJOS has to open as that window type.
JobWindow w = (JobWindow)getContext().openModule("TRABAJOS");
w.fillForm(
periodo,
departmentCode,
fecha,
(Integer)owner.avisosEditor.clientCode.getObject(),
(Integer)owner.avisosEditor.year.getObject(),
(Integer)owner.avisosEditor.number.getObject(),
(Integer)managerCode.getObject(),
(String)notes.getObject());
// What the values handed over select is read, as typing them does (the client's payment terms, which the save requires).
w.form.refreshDefaults();
}
}
