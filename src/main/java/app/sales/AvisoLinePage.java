/*
 * Edits the follow-up lines (AVISOSLIN rows) of the notice loaded in the owning window's
 * AvisoPage, which is set as master so each line belongs to that notice's year and number. The
 * constructor creates the fields, then setupFields binds them to columns with defaults, required
 * checks and name lookups, and setupColumns declares the grid. AvisoPage calls buildPanel to place
 * the grid above a small detail form. After each saved line, afterSave moves a notice still in
 * status "0" to "1" in the database, in the editor field and in the editor's current record.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.XDate;
import lib.util.XTime;

class AvisoLinePage extends BaseAccessPanel {
private TextField date = new DateField();
private TextField time = new TimeField();
private TextField operatorCode;
private TextField operatorName;
private TextField conceptCode;
private TextField conceptName;
private TextAreaPanel notes;
/**
 * Gives access to the notice editor, which is this page's master, and to the session that sets the
 * operator code width.
 */
final AvisosWindow owner;

AvisoLinePage(AvisosWindow window) {
super(window, "AVISOSLIN", "Seguimiento");
 this.owner = window;

operatorCode = new NumberField(window.context.getCodeLength());
operatorName = new TextField(35);

conceptCode = new NumberField(3);
conceptName = new TextField(25);

notes = new TextAreaPanel(2, 2);

setupFields();
setupColumns();
}

private void setupFields() {
FieldMap fields = getFieldMap();
fields.add("ANYO");
fields.add("NUMERO");
fields.add("LINEA");
fields.put("OPERARIO", operatorCode);
fields.put("FECHA", date);
fields.put("HORA", time);
fields.put("SEGTIPO", conceptCode);
fields.put("OBSERV", notes);
setKeyFields("ANYO,NUMERO,LINEA");

// The window creates avisosEditor before this page, so the master exists when it is set here.
setMaster(owner.avisosEditor);

setDefault(date, XDate.CURRENT);
setDefault(time, XTime.CURRENT);

setRequired(operatorCode, "Operario");
BindingHelper.bind(this, operatorCode, operatorName, "OPERARIOS", "Operario");

bindLookup(conceptCode, conceptName, "SEGTIPOS", "Concepto");
}

private void setupColumns() {
ColumnSet columns = createGrid(7);
columns.a(4);
// The sort order lists the newest notice first, then its newest dates and lines.
columns.addJoinOrColumn("FECHA", "Fecha", "ANYO DESC,NUMERO DESC,FECHA DESC,LINEA DESC");
columns.addColumn("OPERARIO", " Operario ", owner.context.getCodeLength());
columns.addColumn("SEGTIPO", " C. ", 3);
columns.addField("OBSERV");

columns.addComputedColumn("Descripción", 40, (Function<FieldMap, Object>) (FieldMap fields) -> fields.getString("OBSERV"));
}

final JComponent buildPanel() {
FormPanel form = new FormPanel();
form.setBorder(new FormBorder());
form.addRow("Fecha:", date, time);
form.addRow("Operario:", operatorCode, operatorName);
form.addRow("Concepto:", conceptCode, conceptName);

JPanel panel = new JPanel(new BorderLayout());
panel.add(form, BorderLayout.NORTH);
panel.add(notes, BorderLayout.CENTER);

SplitPane split = new SplitPane(true, getGrid(), panel);
split.setResizeWeight(1);

return split;
}

@Override
public void afterSave() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
try {
super.afterSave();

// Only a notice still in "0" (Pendiente) changes; a notice in any other status keeps it when a
// line is added.
if (((String)owner.avisosEditor.status.getObject()).equals("0")) {
try (PreparedStatement pst = getConnection().prepareStatement("UPDATE AVISOS SET SITUACION='1' WHERE ANYO=? AND NUMERO=?")) {
pst.setObject(1, owner.avisosEditor.year.getObject());
pst.setObject(2, owner.avisosEditor.number.getObject());

// Zero updated rows means no AVISOS row had that year and number; raising an error stops the
// editor from showing a status the database does not hold.
if (pst.executeUpdate() == 0) {
throw new SQLException();
}
}

// The field and the current record are both set so they agree; AvisoPage.update compares them to
// find which fields changed.
owner.avisosEditor.status.setObject((Object)"1");
owner.avisosEditor.getCurrentFieldMap().put("SITUACION", "1");
}
} catch (Throwable e) {
throw rethrow(e);
}
}

// Throws a checked exception without declaring it.
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
throw (T)thrown;
}
}
