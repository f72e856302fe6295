package app.sales;

import java.awt.BorderLayout;

/**
 * Ficha de una empresa (EMPRESAS): su código y su nombre, con sus ejercicios debajo.
 */
class CompanyEditor extends BaseForm {

  final CompanyModule owner;

  CompanyEditor(CompanyModule owner) {
    super(owner, "EMPRESAS", "Empresas");
    this.owner = owner;
    FieldMap fields = getFieldMap();
    fields.put("CODIGO", owner.code);
    fields.put("NOMBRE", owner.name);
    setKeyFields("CODIGO");
    setRequired(owner.name, "Nombre");
    FormPanel2 panel = new FormPanel2();
    panel.setBorder(new FormBorder());
    panel.addRow("Código:", owner.code);
    panel.addRow("Nombre:", owner.name);
    getContentPanel().add(panel, BorderLayout.NORTH);
  }

  /** Shows a record, or an empty one ready to be filled in when there is none. */
  void setRecord(FormRecord record) {
    if (record == null)
      newRecord();
    else
      showRecord(record);
  }

  /** Puts the input in the code of the company. */
  void activate() {
    owner.code.requestFocusInWindow();
  }
}
