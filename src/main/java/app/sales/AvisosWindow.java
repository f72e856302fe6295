/*
 * A window that holds the notice editor with its follow-up and jobs subpages, plus the static
 * definition of the notice list. The constructor creates AvisoPage first because AvisoLinePage and
 * JobsPage take it as master, then builds the editor's layout, which embeds those two pages'
 * panels. createListDefinition joins clients, departments and operators for display and lookups,
 * and printDocument runs the AvisosPrn report for the loaded notice.
 */
package app.sales;

import java.util.function.Function;

public class AvisosWindow extends BaseWindow {
/**
 * The session every page reaches through owner.context, for the code width and the year of a date.
 */
Session context;
AvisoPage avisosEditor;
AvisoLinePage followUp;
JobsPage jobs;

public AvisosWindow(AppContext context, Session snippets) {
super(context);
b(true);
setResizable(true);

this.context = snippets;

// The order matters: followUp and jobs call setMaster(owner.avisosEditor) in their constructors.
avisosEditor = new AvisoPage(this);
followUp = new AvisoLinePage(this);
jobs = new JobsPage(this);

// buildLayout calls followUp.buildPanel and jobs.buildPanel, so it has to run after both exist.
avisosEditor.buildLayout();
avisosEditor.setMaster((AppSession)null);
}




public static FormDescriptor createListDefinition(AppContext context, Session snippets) {
FormDescriptor list = new FormDescriptor(context, "Avisos", "AVISOS", "ANYO,NUMERO");

list.addSortableColumn("ANYO", "Año", 4, "ANYO,NUMERO");
list.addSortableColumn("NUMERO", "Nº", 6, "ANYO,NUMERO");
list.addSortableDateColumn("FECHA", "Fecha", "FECHA,ANYO,NUMERO");
list.addSortableColumn("USUARIO", "Usuario", 15, "USUARIO,SITUACION,ANYO,NUMERO");

list.addSortableColumn("SITUACION", "", 1, "SITUACION,ANYO,NUMERO");
// Maps the stored code to the labels that AvisoPage.fillStatusOptions uses; any other value shows
// "?".
list.addComputedColumn("Situación", 10, (Function<FieldMap, Object>) (FieldMap row) -> {
String situacion = row.getString("SITUACION");
if ("0".equals(situacion)) {
return "Pendiente";
} else if ("1".equals(situacion)) {
return "Leído";
} else if ("2".equals(situacion)) {
return "En curso";
} else if ("3".equals(situacion)) {
return "Finalizado";
} else {
return "?";
}
});

list.addSortableColumn("CLIENTE", "", snippets.getCodeLength(), "CLIENTE,SITUACION,ANYO,NUMERO");
// The client name needs two joins: CLIENTES supplies TIPO, then CONTACTOS matched on TIPO and code
// supplies NOMBREF.
list.addJoinOrColumn("CLIENTE", "CODIGO", "CLIENTES C");
list.addField("C.TIPO");
list.addJoinOrColumn("C.TIPO,CLIENTE", "TIPO,CODIGO", "CONTACTOS CX");
list.addColumn("CX.NOMBREF", "Cliente", 20);

list.addSortableColumn("DEPARTAMENTO", "D", 2, "DEPARTAMENTO,SITUACION,ANYO,NUMERO");
list.addJoinOrColumn("DEPARTAMENTO", "CODIGO", "DEPARTAMENTOS D");
list.addField("D.NOMBRE");

list.addSortableColumn("OPERARIO", " Operario ", snippets.getCodeLength(), "OPERARIO,SITUACION,ANYO,NUMERO");
list.addJoinOrColumn("OPERARIO", "CODIGO", "OPERARIOS O");
list.addField("O.TIPO");
list.addJoinOrColumn("O.TIPO,OPERARIO", "TIPO,CODIGO", "CONTACTOS OX");
list.addField("OX.NOMBREF");

list.addLookup("C.TIPO,CLIENTE,CX.NOMBREF", "TIPO,CODIGO,NOMBREF", context.findListing("CLIENTES"));
list.addLookup("DEPARTAMENTO", "CODIGO", context.findListing("DEPARTAMENTOS"));
list.addLookup("O.TIPO,OPERARIO,OX.NOMBREF", "TIPO,CODIGO,NOMBREF", context.findListing("OPERARIOS"), "O");

return list;
}




@Override
public void printDocument() {
// There is no report for a new or empty notice.
if (avisosEditor.isNewRecord() || avisosEditor.isRecordEmpty()) {
return;
}

getAppContext().runReport("AvisosPrn", avisosEditor.getFieldMap());
}
}
