package app.sales;

/**
 * Filtro del informe de desfase de unidades en recepción de pedidos.
 */
class DiscrepancyFilterPanel extends FilterDialog {

	/** Código de serie del pedido */
	private TextField sSerieCode = new TextField(2);

	/** Nombre de la serie del pedido */
	private TextField sSerieName = new TextField(30);

	/** Código del proveedor */
	private TextField sProviderCode;

	/** Nombre del proveedor */
	private TextField sProviderName;

	/** Inicio del rango en fecha de pedido */
	private TextField fInitialDate;

	/** Fin del rango en fecha de pedido */
	private TextField fFinalDate;

	/** Desfase */
	private ChoiceField fDiscrepancy;

	final DiscrepancyReport owner;

	/** Crear el filtro */
	DiscrepancyFilterPanel(DiscrepancyReport dlgOwner) {
		super (dlgOwner);
		owner = dlgOwner;
		sProviderCode = new NumberField(owner.userContext.providerCodeLength());
		sProviderName = new TextField(40);
		fInitialDate = new DateField();
		fFinalDate = new DateField();
		fDiscrepancy = new ChoiceField(false);
		fDiscrepancy.addChoice("Faltas", "F");
		fDiscrepancy.addChoice("Sobras", "S");
		fDiscrepancy.add("Todos", null);
		addParameters();
		buildLayout();
	}
	
	/** Incorporar los controles al panel */
	private void buildLayout() {
		FormPanel2 filter = new FormPanel2();
		filter.addPair("Serie:",sSerieCode,sSerieName);
		filter.addPair("Proveedor:",sProviderCode,sProviderName);
		filter.addRow("Fecha de pedido inicio:",fInitialDate);
		filter.addLabel("  Fin:");
		filter.addComponent(fFinalDate);
		filter.addRow("Desfase:",fDiscrepancy);
		getContentPane().add(filter);
	}

	/** Añadir parámetros de filtrado */
	private void addParameters() {
		FieldMap p = getParameters();
		p.put("SERIE", sSerieCode);
		p.put("PROVEEDOR", sProviderCode);
		p.put("P.NOMBRE", sProviderName);
		p.put("FECHAINI", fInitialDate);
		p.put("FECHAFIN", fFinalDate);
		p.put("DESFASE", fDiscrepancy);
		linkLookup(sSerieCode,sSerieName,"COMPEDSER","Serie");
		BindingHelper.bindLookup(this,sProviderCode,sProviderName,"PROVEEDORES","Proveedor");
	}

}
