/*
 * Edits a transport agency, an ATRANSPORTES row keyed by CODIGO, and its two print format codes.
 * The agency code is a creditor of type "A": lookups check it against ACREEDORES and fill its name
 * from CONTACTOS. Each format code gets its text from its own table. The constructor sets up
 * fields and lookups before the layout.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ConstantValueHolder;

class TransportAgencyPanel extends BaseForm {
private TextField agencyCode;
private TextField contactName;
private TextField bultoFormat, bultoFormatText;
private TextField ordenFormat, ordenFormatText;
final TransportAgencyWindow owner;

TransportAgencyPanel(TransportAgencyWindow window) {
super(window, "ATRANSPORTES", "Agencias de transporte");
 this.owner = window;
agencyCode = new NumberField(window.context.getCodeLength());
contactName = new TextField(40);

bultoFormat = new NumberField(2);
bultoFormatText = new TextField(40);
ordenFormat = new NumberField(2);
ordenFormatText = new TextField(40);

k(false);
setupColumns();
buildLayout();
}

private void setupColumns() {
FieldMap fields = getFieldMap();
fields.put("CODIGO", agencyCode);
fields.put("FORATBUL", bultoFormat);
fields.put("FORATORD", ordenFormat);
setKeyFields("CODIGO");

// The constant type "A" is shared by both maps, so the ACREEDORES and CONTACTOS lookups match only
// agency-type rows.
ConstantValueHolder agencyType = new ConstantValueHolder("A");
FieldMap creditorFields = new FieldMap();
creditorFields.put("CODIGO", agencyCode);
creditorFields.put("TIPO", agencyType);
addLookup("CODIGO", creditorFields, "ACREEDORES");

FieldMap contactFields = new FieldMap();
contactFields.put("TIPO", agencyType);
contactFields.put("CODIGO", agencyCode);
contactFields.put("NOMBREF", contactName);
addLookup("TIPO,CODIGO", contactFields, "CONTACTOS", "Acreedor");
addLookup("CODIGO", creditorFields, "ACREEDORES", "CODIGO", contactFields, "ATRANSPORTES");

// Each format code is looked up in its own table, FORATBULTOS for package labels and FORATORDENES
// for delivery orders, to fill its text.
addNameLookup(bultoFormat, bultoFormatText, "FORATBULTOS", "Formato Etiqueta Bulto");
addNameLookup(ordenFormat, ordenFormatText, "FORATORDENES", "Formato Orden Entrega");
}

private void buildLayout() {
FormPanel2 agencyForm = new FormPanel2();
agencyForm.setBorder(new FormBorder());
agencyForm.addRow("Acreedor:", agencyCode, contactName);

FormPanel2 formatForm = new FormPanel2();
formatForm.setBorder(new FormBorder("Formatos"));
formatForm.addRow("Etiqueta Bulto:", bultoFormat, bultoFormatText);
formatForm.addRow("Orden Entrega:", ordenFormat, ordenFormatText);
formatForm.append(AppIcons.t);

owner.setFocusOrder(new JComponent[]{ordenFormat});

JPanel panel = new JPanel(new BorderLayout());
panel.add(agencyForm, BorderLayout.NORTH);
panel.add(formatForm, BorderLayout.CENTER);
getContentPanel().add(panel);
}
}
