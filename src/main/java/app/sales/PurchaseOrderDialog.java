package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.JComponent;

import lib.util.DefaultChainedValueHolder;
import lib.util.XArray;
import lib.util.XDate;
import lombok.SneakyThrows;

/**
 * Diálogo "Generar pedido de compra" de los presupuestos.
 *
 * <p>Genera un pedido de compra ({@code COMPEDIDOS}) a partir de las líneas
 * seleccionadas.</p>
 */
class PurchaseOrderDialog extends DocumentLinesDialog {
	private TextField supplierField;
	private TextField supplierNameField;
	private TextField yearField;
	private TextField seriesField;

	final QuoteBasePanel parent;

	PurchaseOrderDialog(final QuoteBasePanel panel) {
		// Unlike the delivery note dialog, both flags passed to the base dialog are false here.
		super(panel, "Generar pedido de compra", false, false);
		this.parent = panel;
		this.supplierField = new NumberField(parent.appSession.getCodeLength());
		this.supplierNameField = new TextField(40);
		this.yearField = new NumberField(4, false);
		this.seriesField = new TextField(2);
		this.number = new NumberField(6, false);
		this.newCheck = new CheckBox("Nuevo pedido");
		setupFields();
		buildPanel();
	}

	@Override
	protected void setupFields() {
		super.setupFields();
		// The year defaults from today's date and is then kept linked to the order date.
		setDefault(yearField, parent.appSession.getYear(new XDate()));
		setRequired(seriesField, "Serie");
		setDefault(date, XDate.CURRENT);
		// Enlaza el año con la fecha del pedido.
		parent.appSession.linkYear(this, yearField, date);
		bindSeriesList(seriesField, "COMPEDSER", "Series");

        final FieldMap fm = new FieldMap();
        fm.bind("ANYO", yearField);
        fm.bind("SERIE", seriesField);
        fm.bind("NUMERO", number);
        // Date and supplier are wrapped so that loading an existing order fills them from
        // COMPEDIDOS.
        fm.bind("FPEDIDO", new DefaultChainedValueHolder(date));
        fm.bind("PROVEEDOR", new DefaultChainedValueHolder(supplierField));
        // Year, series and number identify an existing order; checkUnique then rejects a number
        // already in use.
        bindRecordLookup("ANYO,SERIE,NUMERO", fm, "COMPEDIDOS", "Pedido");
        checkUnique("NUMERO", fm, "COMPEDIDOS");
		BindingHelper.bindTableField(this, supplierField, supplierNameField, "PROVEEDORES", "Proveedor");
		setRequired(supplierField, "Proveedor");
	}

	/** Habilita o deshabilita también el proveedor. */
	@Override
	protected void setNewMode(boolean newMode) {
		// The supplier can only be changed for a new order; it may still be null when the base
		// constructor calls this.
		super.setNewMode(newMode);
		if (supplierField != null) {
			supplierField.setEnabled(newMode);
		}
	}

	@Override
	protected void onLinesBuilt() {
		// Lines are loaded per article through PRESUPLIN_COMPEDLIN under alias P.
		this.lines.setProcedure("PRESUPLIN_COMPEDLIN (ANYO,SERIE,NUMERO,ARTICULO)");
		this.lines.setAlias("PRESUPLIN_COMPEDLIN", "P");
	}

	@Override
	protected JComponent createHeader() {
		final FormPanel p = new FormPanel();
		p.setBorder(new FormBorder());
		p.addField("A\u00f1o:", yearField); p.newLine();
		p.addField("S:", seriesField); p.newLine();
		p.addRow("Proveedor", supplierField, supplierNameField); p.newLine();
		p.addField("Fecha:", date); p.newLine();
		p.addField("N\u00ba:", number); p.newLine();
		p.addField("", newCheck);
		return p;
	}

	/** El año es el primer campo de este diálogo. */
	@Override
	public JComponent getDefaultFocus() {
		return yearField;
	}

	/**
	 * Genera el pedido de compra con las líneas seleccionadas
	 * ({@code COMPEDIDOS}) y lo abre al terminar.
	 */
	@Override
	@SneakyThrows
	public void save() {
		// Arguments after the quote key: year, series, number, supplier, date, then the selected
		// line keys.
		try (final PreparedStatement ps = parent.prepareMenuStatement("COMPEDIDOS")) {
			final XArray r = parent.buildMenuArray(ps);
			r.add(yearField.getObject());
			r.add(seriesField.getObject());
			r.add(number.getObject());
			r.add(supplierField.getObject());
			r.add(date.getObject());
			r.add(collectLineKeys());
			// Genera el pedido y devuelve la clave del pedido creado.
			final ResultSet rs=ps.executeQuery();
            // The generated order is opened from the key the procedure returns, not from the
            // dialog fields, which may be empty for a new order.
            rs.next();
			// Abre el pedido generado.
            FieldMap fm= new FieldMap("ANYO","SERIE","NUMERO");
            fm.put("ANYO",rs.getObject("ANYO"));
            fm.put("SERIE",rs.getObject("SERIE"));
            fm.put("NUMERO",rs.getObject("NUMERO"));
            getContext().showRecord("COMPEDIDOS", fm);
		}
	}

}
