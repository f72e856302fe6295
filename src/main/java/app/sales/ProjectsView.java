/*
 * Read-only list of a customer's projects from PROYECTOS, linked to the header panel by CODIGO and
 * sorted by customer and code. registerSubset publishes the selected project's CODIGO under
 * PROYECTOS.
 */
package app.sales;

// Lista de proyectos del cliente.
class ProjectsView extends BaseAccessPanel {

	final ContractFrame owner;

	ProjectsView(ContractFrame owner) {
		super(owner, "PROYECTOS", "Proyectos");
		this.owner = owner;
		setInsertAllowed(false);
		setDeleteAllowed(false);
		setUpdateAllowed(false);
		setCopyAllowed(false);
		setReadOnly(true);
		defineFields();
	} //ProjectsView

	// Campos.
	private void defineFields() {
		FieldMap projects = getFields();
		projects.addField("CLIENTE");
		projects.addField("CODIGO");
		setOrder("CLIENTE,CODIGO");
		// Links the list to owner.headerPanel through CODIGO.
		linkMaster(owner.headerPanel, "CODIGO");
		defineColumns();
	} //defineFields

	// Columnas.
	private void defineColumns() {
		ColumnSet projects = getTable();
		// The code column carries the sort key in descending form.
		projects.addNumberColumn("CODIGO", "C\u00f3digo", 8, "CLIENTE DESC,CODIGO DESC");
		projects.addTextColumn("NOMBRE", "Descripci\u00f3n", 40);
		projects.addWideColumn("OBSERV", "Observaciones", 30);
	} //defineColumns


	@Override public void registerSubset() {
		// The registered subset holds only CODIGO.
		FieldMap projects = new FieldMap("CODIGO");
		projects.copyValues(getFields());
		getSubsets().register("PROYECTOS", projects);
	} //registerSubset

} //class ProjectsView
