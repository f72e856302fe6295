/*
 * Edits a client's classification rows in CLITIPOS as a detail of the parent frame's header panel,
 * linked on CODIGO. Each row is keyed by client and type, and the type code is looked up in
 * TIPOSCLI to show its name. buildPanel lays out the row table above a small entry form.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

class ClientTypeForm
extends BaseAccessPanel
{
  private TextField type = new TextField(10);
  private TextField typeName = new TextField(39);
  final ContractFrame parent;

  ClientTypeForm(ContractFrame parent) {
    super(parent, "CLITIPOS","Clasificación");
    this.parent = parent;
    if (!getApplication().getPermissions().canModify("CLIENTES")) { setEditEnabled(false); setInsertEnabled(false); }
    initFields();
  }

  private void initFields() {
    // Record's data
    FieldMap rec = getRecord();
    // CLIENTE is a column but not bound to a field; it forms part of the key with TIPO.
    rec.addColumn("CLIENTE");
    rec.bind("TIPO",type);
    setKeyFields("CLIENTE,TIPO");
    // Mestre
    setMaster(parent.headerPanel,"CODIGO");
    // Links the type code to its TIPOSCLI name, which the table's second column also shows through
    // the lookup column.
    linkTitledLookup(type,typeName,"TIPOSCLI","Tipos");
    ColumnSet cols = getTable();
    cols.addColumnWithOrder("TIPO","Tipo",10,"CLIENTE,TIPO");
    cols.addTextColumn(getLookupColumn(typeName),"Nombre",40);
  }

  final JComponent buildPanel() {
    FormPanel2 form = new FormPanel2();
    form.setBorder(new FormBorder()) ;
    form.appendField("Tipo:",type);
    form.appendIcon(AppIcons.LOOKUP);
    // Registers the type field with the parent frame, which receives it as a one-element array.
    parent.registerFields(new JComponent[]{ type });
    form.appendField("  Nombre:",typeName);
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(getTable(),"Center");
    panel.add(form,"South");
    return panel;
  }

}
