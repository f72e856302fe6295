package app.sales;

import java.sql.PreparedStatement;

import javax.swing.JComponent;

import lib.util.XArray;
import lombok.SneakyThrows;

/**
 * Diálogo "Generar albarán de compra" de los presupuestos.
 *
 * <p>Genera un albarán de compra ({@code COMALBARANES}) a partir de las líneas
 * seleccionadas. El proveedor es obligatorio.</p>
 */
class PurchaseDeliveryNoteDialog extends DocumentLinesDialog {
	private TextField supplierField;
	private TextField supplierNameField;

	final QuoteBasePanel parent;

	PurchaseDeliveryNoteDialog(final QuoteBasePanel panel) {
		super(panel, "Generar albar\u00e1n de compra", true, true);
		this.parent = panel;
		// The supplier code length follows the session's code length, as in the order dialog.
		supplierField = new NumberField(parent.appSession.getCodeLength());
		supplierNameField = new TextField(40);
		this.number = new TextField(15, true);
		this.newCheck = new CheckBox("Nuevo albar\u00e1n");
		setupFields();
		buildPanel();
	}

	@Override
	protected void setupFields() {
		super.setupFields();
		BindingHelper.bindTableField(this, supplierField, supplierNameField,
				"PROVEEDORES", "Proveedor");
		setRequired(supplierField, "Proveedor");

		setRequired(date, "Fecha");
		// The warehouse defaults to the one in the user's settings.
		setDefault(warehouse, parent.session.getSettings().getWarehouse());

		final FieldMap fm = new FieldMap();
		fm.bind("PROVEEDOR", supplierField);
		fm.bind("FECHA", date);
        fm.bind("NUMERO", number);
		// Supplier, date and number must not already exist in COMALBARANES.
		checkUnique("PROVEEDOR,FECHA,NUMERO", fm, "COMALBARANES");
	}

	@Override
	protected JComponent createHeader() {
		final FormPanel p = new FormPanel();
		p.setBorder(new FormBorder());
		p.addRow("Proveedor:", supplierField, supplierNameField); p.newLine();
		p.addField("Fecha:", date); p.newLine();
		p.addField("N\u00famero:", number); p.newLine();
		p.addField("", newCheck);
		return p;
	}

	/** El proveedor es el primer campo del diálogo. */
	@Override
	public JComponent getDefaultFocus() {
		return supplierField;
	}

	/**
	 * Genera el albarán de compra con las líneas seleccionadas
	 * ({@code COMALBARANES}) y lo abre al terminar.
	 */
	@Override
	@SneakyThrows
	public void save() {
		// Arguments after the quote key: supplier, date, number, new flag, then the selected line
		// keys.
		try (final PreparedStatement ps = parent.prepareMenuStatement("COMALBARANES")) {
			final XArray r = parent.buildMenuArray(ps);
			r.add(supplierField.getObject());
			r.add(date.getObject());
			r.add(number.getObject());
			r.add(newCheck.getObject());
			r.add(collectLineKeys());
			// Only the first result row is read before the generated note is opened.
			ps.executeQuery().next();
			final FieldMap fm = new FieldMap("PROVEEDOR", "FECHA", "NUMERO");
			fm.put("PROVEEDOR", parent.purchaseDeliveryDialog.supplierField.getObject());
			fm.put("FECHA", parent.purchaseDeliveryDialog.date.getObject());
			fm.put("NUMERO", parent.purchaseDeliveryDialog.number.getObject());
			getContext().showRecord("COMALBARANES", fm);
		}
	}

}
