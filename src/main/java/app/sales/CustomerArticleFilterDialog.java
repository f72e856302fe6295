/*
 * Builds the client filter for the customer article report: the code and name fields are
 * registered in the dialog's field map, bound as a lookup pair and laid out above the report's
 * destination choice.
 */
package app.sales;

import javax.swing.border.EmptyBorder;

class CustomerArticleFilterDialog extends FilterDialog {
	TextField clientCode;
	private TextField clientName;
	final CustomerArticleReport report;

	CustomerArticleFilterDialog(CustomerArticleReport report) {
		super (report);
		this.report=report;
		clientCode=new NumberField(report.session.getCodeLength());
		clientName=new TextField(40);
		initFilters();
		buildLayout();
	}

	private void initFilters() {
		FieldMap fields=getFieldMap();
		
		// "CLIENTE" is the key that createQuery binds and the page header prints; "NOMBRE" only
		// feeds that header line.
		fields.put ("CLIENTE", clientCode);
		fields.put ("NOMBRE", clientName);
		
		BindingHelper.bindLookup(this, clientCode, clientName, "CLIENTES", "Cliente");
		setLabel(clientCode, "Cliente");
	}
	
	private void buildLayout() {
		FormPanel2 form=new FormPanel2();
		
		form.setBorder(new EmptyBorder(4, 4, 4, 4));
		
		form.addPair("Cliente:", clientCode, clientName);
		form.addSpacing(4);
		form.addRow("Destino:", report.createDestination(true));

		getContentPane().add(form);
	}
}
