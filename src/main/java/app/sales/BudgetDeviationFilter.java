/*
 * Builds the filter dialog for the budget deviation report. It binds six input fields to the
 * filter map under the keys the report's createQuery reads, adds lookups for a budget and a
 * project, and lays the fields out together with the owner's output choice.
 */
package app.sales;

//	FILTRO DEL INFORME DE DESVIACIONES PRESUPUESTARIAS

class BudgetDeviationFilter extends FilterDialog
{
	//	Campos del formulario
	
	private TextField
		yearField = new NumberField(4),
		seriesField = new TextField(2, true),
		numberField = new NumberField(6),
		projectField = new NumberField(6),
		projectNameField = new TextField(40);
	/**
	 * Sort choice stored under ORDEN as C for code or N for name; createQuery passes it as the
	 * fifth argument.
	 */
	private ChoiceField orderField = new ChoiceField(false);
	
	
	//	Objeto dueño
	
	final BudgetDeviationReport owner;


	//	CONSTRUCTOR
	
	BudgetDeviationFilter(BudgetDeviationReport nt)
	{
		super(nt);
		owner = nt;
		orderField.clear();
		orderField.addOption("Código", "C");
		orderField.addOption("Nombre", "N");
		addFilterFields();
		buildLayout();
	}
	
	
	//	Añade los campos del filtro
	
	private void addFilterFields()
	{
	FieldMap filters = fieldMap();
		filters.bind("PRESANYO", yearField);
		filters.bind("PRESSERIE", seriesField);
		filters.bind("PRESNUMERO", numberField);
		filters.bind("PROYECTO", projectField);
		filters.bind("NOMBRE", projectNameField);
		filters.bind("ORDEN", orderField);
	FieldMap map = new FieldMap();
		map.bind("ANYO", yearField);
		map.bind("SERIE", seriesField);
		map.bind("NUMERO", numberField);
		// The budget lookup matches three fields at once, so this separate map renames them to the
		// key columns of PRESUPUESTOS.
		bindLookup("ANYO,SERIE,NUMERO", map, "PRESUPUESTOS", "Presupuesto");
		bindLookup(projectField, projectNameField, "PROYECTOS", "Proyecto");
	}


	//	Genera el diálogo
	
	private void buildLayout()
	{
	FormPanel2 panel = new FormPanel2();
		panel.addPair("Presupuesto:", yearField, seriesField);
		panel.addField(numberField);
		panel.addPair("Proyecto:", projectField, projectNameField);
		panel.addSpace(4);
		panel.addRow("", orderField);
		panel.addSpace(4);
		panel.addRow("", owner.outputChoice(true));
		getContentPane().add(panel);
	}
}
