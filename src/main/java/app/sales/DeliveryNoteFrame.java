/*
 * Dialog for entering the date and number of a delivery note while an order is being received.
 * Supplier, supplier name and received total are read-only and are copied from the parent window's
 * header panel on each reset. The constructor registers the dialog as the parent's detail panel
 * and binds date and number as its own fields. It also adds a lookup on date and number against
 * ComAlbaranesPdtesProveedor, filtered by the shown supplier and a null FACFECHA.
 */
package app.sales;

import lib.util.ConstantValueHolder;
import lib.util.XDate;

class DeliveryNoteFrame extends BaseDialog {

	final OrderReceptionWindow parent;
	TextField supplier;
	private TextField supplierName;
	TextField date;
	TextField number;
	private TextField total;
	CheckBox newNote;

	DeliveryNoteFrame(OrderReceptionWindow m, AppContext r) {
		super(r, "Compras - Recepción de pedidos - Albarán");
		parent = m;

		supplier = new NumberField(parent.application.getCompanyCode());
		supplierName = new TextField(40);
		date = new DateField();
		number = new TextField(15, true);
		total = new DecimalField(9, 2);
		newNote = new CheckBox("Nuevo albarán");

		// The reception window reaches this dialog through its detailPanel field.
		m.detailPanel = this;

		// These three fields are for display only; reset() fills them from the header panel
		// instead of the user typing them.
		supplier.setEnabled(false);
		supplierName.setEnabled(false);
		total.setEnabled(false);
		newNote.setSelected(true);

		FieldMap fields = getFields();
		fields.put("FECHA", date);
		fields.put("NUMERO", number);

		// The lookup's own map also holds the supplier, which is not a dialog field, so the
		// supplier narrows the lookup without being edited here.
		FieldMap queryFields = new FieldMap();
		queryFields.put("FACFECHA", new ConstantValueHolder(null)); // not billed
		queryFields.put("PROVEEDOR", supplier);
		queryFields.put("FECHA", date);
		queryFields.put("NUMERO", number);
		addLookup("FECHA,NUMERO", queryFields, "ComAlbaranesPdtesProveedor");

		setDefaultValue(date, XDate.CURRENT);
		setDescription(number, "Número de albarán");

		FormPanel2 form = new FormPanel2();
		form.setBorder(new FormBorder());

		form.addPair("Proveedor:", supplier, supplierName);
		form.addRow("Total recibido:", total);
		form.addSpace(8);

		form.addRow("", newNote);
		form.addRow("Fecha de albarán:", date);
		form.addRow("Nº de albarán:", number);

		getContentPane().add(form);
		initDialog(true);
	}

	@Override
	public void reset() {
		// Values are copied on every reset so that the read-only fields follow whatever order the
		// header panel currently shows. Focus goes to the date before the base reset runs.
		newNote.setSelected(true);
		date.setValue(new XDate());
		number.setValue((Object) null);
		supplier.setValue(parent.headerPanel.supplier.getObject());
		supplierName.setValue(parent.headerPanel.supplierName.getObject());
		total.setValue(parent.headerPanel.total.getObject());
		FormUtils.focus(date);
		super.reset();
	}

}
