/*
 * Grid-and-form panel listing the clients assigned to a customer type, stored in CLITIPOS under
 * the key TIPO,CLIENTE. The constructor binds the fields and builds the grid. buildEditor then
 * stacks that grid above a form where a client code is typed and its name is looked up from
 * CLIENTES.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

class ClientTypesPanel extends BaseAccessPanel {

	private TextField clientCode = new NumberField(6);
	private TextField clientName = new TextField(40);
	final CatalogTypesPanel owner;
	
	ClientTypesPanel(CatalogTypesPanel owner) {
		super(owner,"CLITIPOS","Clientes");
		this.owner = owner;
		bindFields();
		buildGrid();
	}
	
	private void bindFields() {
		FieldMap fields = getParams();
		fields.add("TIPO");
		fields.put("CLIENTE",clientCode);
		setKeyFields("TIPO,CLIENTE");
		setInsertable(false);
		// Reads owner.typesPanel, so the owner must create its type form before constructing this
		// panel.
		setParent(owner.typesPanel);
		Lookups.bindLookup(this,clientCode,clientName,"CLIENTES","Cliente");
	}

	private void buildGrid() {
		ColumnSet columns = createGrid(9);
		columns.setPrimaryKey("TIPO");
		columns.addColumn("CLIENTE"," Cliente ",6,"TIPO,CLIENTE");
		columns.addLabeled(labelFor(clientName),"Nombre",40);
	}
	
	final JComponent buildEditor() {
		FormPanel form = new FormPanel();
		form.setBorder(new FormBorder());
		form.addRow("Cliente:",clientCode);
		form.addRow("Nombre:",clientName,new JLabel(AppIcons.SEARCH));
		owner.setComponents(new JComponent[] { clientCode });
		JPanel pane = new JPanel(new BorderLayout());
		pane.add(getGrid(),BorderLayout.CENTER);
		pane.add(form,BorderLayout.SOUTH);
		return pane;
	}
}
