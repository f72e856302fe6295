/*
 * Lists the TRABAJOS rows linked to the current notice through AVIANYO and AVINUMERO, with
 * AvisoPage as master. onRecordLoaded shows the selected job's description, or its notes, in a
 * disabled text area below the grid, and openFromRecord opens that job in the TRABAJOS form.
 */
package app.sales;

import java.util.function.Function;

import javax.swing.JComponent;

import lib.util.ObjectHolder;

class JobsPage extends BaseAccessPanel {
private TextAreaPanel notes = new TextAreaPanel(2, 2);
final AvisosWindow owner;

JobsPage(AvisosWindow window) {
super(window, "TRABAJOS", "Trabajos");
 this.owner = window;
n(false);
l(false);
m(false);
o(false);

q(true);

FieldMap fields = getFieldMap();
fields.add("AVIANYO");
fields.add("AVINUMERO");
fields.add("ANYO");
fields.add("DEPARTAMENTO");
fields.add("NUMERO");
fields.add("SITUACION");
fields.add("DESCRIP");
fields.add("OBSERV");
String key = "AVIANYO,AVINUMERO,ANYO,DEPARTAMENTO,NUMERO";
setKeyFields(key);

setMaster(owner.avisosEditor);

ColumnSet columns = getGrid();
columns.addSortableColumn("ANYO", "Año", 4, key);
columns.addSortableColumn("DEPARTAMENTO", "D", 2, key);
columns.addSortableColumn("NUMERO", "Nº", 6, key);
columns.addDate("FECHA", "Fecha");
columns.addComputedColumn("Descripción", 40, (Function<FieldMap, Object>) (FieldMap row) -> {
// DESCRIP is shown when present and OBSERV otherwise, the same rule onRecordLoaded uses.
return row.isEmpty("DESCRIP") ? row.getString("OBSERV") : row.getString("DESCRIP");
});

// FACANYO is loaded only so the flag below can tell invoiced jobs apart.
columns.addField("FACANYO");
// The flag by status: "0" blank, "1" "*", "2" "F" when FACANYO is set and "X" when it is not, "3"
// "-", anything else "?".
columns.addComputedColumn("F", 1, (Function<FieldMap, Object>) (FieldMap row) -> {
String situacion = row.getString("SITUACION");
if ("0".equals(situacion)) {
return null;
} else if ("1".equals(situacion)) {
return "*";
} else if ("2".equals(situacion)) {
return row.isEmpty("FACANYO") ? "X" : "F";
} else if ("3".equals(situacion)) {
return "-";
} else {
return "?";
}
});

// The area only displays text and defaults to null, so an empty selection shows nothing.
setEnabled(notes, false);
setDefault((ObjectHolder)notes, (Object)null);
}

@Override
public void onRecordLoaded() {
FieldMap fields = getFieldMap();
Object value = fields.isEmpty("DESCRIP") ? fields.getString("OBSERV") : fields.getString("DESCRIP");
notes.setObject(value);
}

final JComponent buildPanel() {
SplitPane split = new SplitPane(true, getGrid(), notes);
split.setResizeWeight(1);
return split;
}

@Override
public void openFromRecord() {
// Only the job's own key (year, department, number) is passed, not the notice key.
FieldMap fields = new FieldMap("ANYO", "DEPARTAMENTO", "NUMERO");
fields.copyFrom(getFieldMap());
getContext().openForm("TRABAJOS", fields);
}
}
