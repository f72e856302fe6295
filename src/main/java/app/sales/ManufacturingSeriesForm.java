/*
 * Edits a manufacturing series row in FABSERIES: code, mandatory name, finished and raw-material
 * warehouses with name lookups, and an automatic flag. The ALMENT, ALMSAL and AUTOMATICA columns
 * it binds are the ones the manufacturing header copies when a series is chosen there.
 */
package app.sales;

import javax.swing.JComponent;

public class ManufacturingSeriesForm extends BaseForm {
	private TextField code = new TextField(2);
	private TextField name = new TextField(30);
	// --- Almacenes
	private TextField warehouseFinished = new NumberField(3);
	private TextField warehouseFinishedName = new TextField(40);
	private TextField warehouseRaw = new NumberField(3);
	private TextField warehouseRawName = new TextField(40);
	private CheckBox automatic = new CheckBox("Fabricación automática");
	final ManufacturingSeriesWindow parent;
	
	protected ManufacturingSeriesForm(ManufacturingSeriesWindow owner, boolean setupPanels) {
		super(owner, "FABSERIES", "Series de fabricación");
		this.parent = owner;
		// With setupPanels false nothing is bound until setupFields is called; createFormPanel can
		// still lay out the fields.
		if (setupPanels) setupFields();
	}
	
	protected void setupFields() {
		fillRecord(getRecord());
		setKeyFields("CODIGO");
		setSearchFields("CODIGO,NOMBRE");
		this.addNameLookup(this.warehouseFinished, this.warehouseFinishedName, "ALMACENES", "Almacén acabados");
		this.addNameLookup(this.warehouseRaw, this.warehouseRawName, "ALMACENES", "Almacén materias primas");
		setMandatory(this.name, "Nombre");
	}
	
	protected void fillRecord(FieldMap r) {
		r.bind("CODIGO", this.code);
		r.bind("NOMBRE", this.name);
		r.bind("ALMENT", this.warehouseFinished);
		r.bind("ALMSAL", this.warehouseRaw);
		r.bind("AUTOMATICA", automatic);
	}
	
	protected FormPanel2 createFormPanel(boolean form) {
		final FormPanel2 p = new FormPanel2();
		p.newRow("Código:", this.code);
		p.addLabel("  Nombre:");
		p.addField(this.name);
		p.addSpacing(2);
		p.addRow("Almacén de acabados:", this.warehouseFinished, this.warehouseFinishedName);
		p.addRow("Almacén de materias primas:", this.warehouseRaw, this.warehouseRawName);
		p.addSpacing(2);
		p.newRow("", automatic);
		// Only with form true does the panel get the form icon and register the checkbox with the
		// owner window.
		if (form) {
			p.addLabel(" ");
			p.addField(AppIcons.FORM);
			parent.registerComponents(new JComponent[] {
				this.automatic
			});
		}
		return p;
	}
}
