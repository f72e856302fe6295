/*
 * Dialog collecting the sales report filters: warehouse, register and a date range. The
 * constructor creates the six fields first, because addFilters and buildForm both use them.
 * addFilters registers four fields under the keys SalesReport.buildQuery reads and wires lookups
 * that fill the name fields. buildForm lays them out with a destination panel.
 */
package app.sales;

class SalesReportCriteria extends BaseDialog2 {
	
	private TextField warehouse;
	private TextField warehouseName;
	private TextField cashRegister;
	private TextField cashRegisterName;
	private TextField dateFrom;
	private TextField dateTo;
		
	final SalesReport owner;

	/**
	 * Constructor.
	 * @param ownerp Propietario.
	 */
	SalesReportCriteria(final SalesReport ownerp)	{
		super(ownerp);
		owner = ownerp;
		warehouse = new NumberField(3);
		warehouseName = new TextField(40);
		cashRegister = new NumberField(2);
		cashRegisterName = new TextField(30);
		dateFrom = new DateField();
		dateTo = new DateField();
		// define filters
		addFilters();
		// build the form
		buildForm();
	}

	/**
	 * Crea los filtros.
	 */
	private void addFilters() {
		// filters
		final FieldMap filters = getFilters();
		// buildQuery ignores CAJA when ALMACEN is empty, and it ignores the dates when ALMACEN is
		// set without CAJA.
		filters.put("ALMACEN", warehouse);
		filters.put("CAJA", cashRegister);
		filters.put("FECHAINI", dateFrom);
		filters.put("FECHAFIN", dateTo);
		// definición de lookups
		addLookup(warehouse, warehouseName, "ALMACENES", "Almacén");

		// Maps CAJASPV columns to the form fields. The key lookup on ALMACEN and NUMERO together
		// fills cashRegisterName.
		final FieldMap assocs = new FieldMap();
		assocs.put("ALMACEN", warehouse);
		assocs.put("NUMERO", cashRegister);
		assocs.put("NOMBRE", cashRegisterName);
		addKeyLookup("ALMACEN,NUMERO", assocs, "CAJASPV", "Caja");
		addReference("NUMERO", assocs, "CAJASPV");
	}

	/**
	 * Crea el formulario.
	 */
	private void buildForm() {
 		final FormPanel2 form = new FormPanel2();
 		form.addRow("Almacén:", warehouse, warehouseName);
 		form.addRow("Caja:", cashRegister, cashRegisterName);
 		form.addField("Fecha Inicio:", dateFrom);
 		form.addLabel("  Fin:");
 		form.append(dateTo);
 		form.addGap(4);
 		form.addField("Destino:", owner.createDestinationPanel(true));
 		getContentPane().add(form);
	}
}
