package app.sales;

/** Filtro para el listado de trazabilidad. */
class TraceabilityFilter extends FilterDialog {
	
	/** Código del artículo de búsqueda. */
	private TextField articleField;
	
	/** Nombre del artículo de búsqueda. */
	private TextField descriptionField;
	
	/** Serie del artículo a buscar. */
	private TextField serieField;
	
	final TraceabilityReport report;
	
	/**
	 * Crea un filtro para el listado de trazabilidad.
	 * @param parent el informe asociado
	 */
	TraceabilityFilter(TraceabilityReport parent) {
		super(parent);
		report = parent;
		articleField = new TextField(15);
		descriptionField = new TextField(45);
		serieField = new TextField(15);
		initFields();
		buildFilterPanel();
	}

	/** Inicializa los componentes del formulario. */
	private void initFields() {
		FieldMap f = getFieldMap();
		f.put("ARTICULO", articleField);
		f.put("NOMBRE", descriptionField);
		f.put("ARTSERIE", serieField);
		linkLookup(articleField, descriptionField,
				"ARTICULOS", "Artículo");
		FieldMap f2 = new FieldMap();
		// The series lookup reads the current article code through a method reference, so it
		// always uses the article being edited.
		f2.put("ARTICULO", articleField::getObject);
		f2.put("SERIE", serieField);
		linkSubLookup("SERIE", f2, "ARTSERIES");
		// Both the article and the series are required before the filter can be run.
		setRequired(articleField, "Artículo");
		setRequired(serieField, "Serie");
	}
	
	/** Compone la ventana de filtro. */
	private void buildFilterPanel() {
		FormPanel2 ff = new FormPanel2();
		ff.addFieldPair("Artículo:", articleField, descriptionField);
		ff.addField("Serie:", serieField);
		ff.addField("Destino:", report.createDestinationField(true));
		getContentPane().add(ff);
	}
	
}

/* TraceabilityFilter */
