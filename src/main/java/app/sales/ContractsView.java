/*
 * Read-only list of a customer's contracts from CONTRATOS, ordered by customer, start date and
 * code. The constructor turns off every edit before defineFields runs. defineFields links the list
 * to the owner's header panel and then calls defineColumns. registerSubset publishes the selected
 * row's CODIGO under CONTRATOS.
 */
package app.sales;

// Lista de contratos del cliente.
class ContractsView extends BaseAccessPanel {

	final ContractFrame owner;

	ContractsView(ContractFrame owner) {
		super(owner, "CONTRATOS", "Ventas - Contratos");
		// owner must be non-null, because defineFields reads owner.headerPanel through it.
		this.owner = owner;
		setInsertAllowed(false);
		setDeleteAllowed(false);
		setUpdateAllowed(false);
		setCopyAllowed(false);
		setReadOnly(true);
		defineFields();
	} //ContractsView

	private void defineFields() {
		FieldMap contracts = getFields();
		contracts.addField("CLIENTE");
		contracts.addField("FECHAINI");
		contracts.addField("CODIGO");
		setOrder("CLIENTE,FECHAINI,CODIGO");
		linkMaster(owner.headerPanel, "CODIGO");
		defineColumns();
	} //defineFields


	private void defineColumns() {
		ColumnSet contracts = getTable();
		contracts.addDateColumn("FECHAINI", "Fecha inicio", "CLIENTE DESC,FECHAINI DESC,CODIGO DESC");
		contracts.addNumberColumn("CODIGO", "N\u00famero", 8);
		contracts.addTextColumn("VENSERIE", "S", 2);
		// FINALIZADO is loaded but hidden; the Sit. column below reads it for each row and shows
		// Fin when it is true and Curso otherwise.
		contracts.addHiddenColumn("FINALIZADO");
		contracts.addTextColumn("Sit.", 5, row -> row.getBoolean("FINALIZADO")?"Fin":"Curso");
		contracts.addWideColumn("REFERENCIA", "Referencia", 20);
		// Adds CONTRATOS_CALCULAR, called with CODIGO and aliased C, to the query source; the
		// C.FACHASTA and C.TOTAL columns that follow are read through that alias.
		contracts.addFrom("CONTRATOS_CALCULAR (CODIGO) C");
		contracts.addDateColumn("C.FACHASTA", "Facturado");
		contracts.addDateColumn("FECHABAJ", "Fecha baja");
		contracts.addDecimalColumn("C.TOTAL", "Total anual", 9, 2);
	} //defineColumns


	@Override public void registerSubset() {
		// Only the key CODIGO is copied from the current fields before it is registered under
		// CONTRATOS.
		FieldMap contracts = new FieldMap("CODIGO");
		contracts.copyValues(getFields());
		getSubsets().register("CONTRATOS", contracts);
	} //registerSubset

} //class ContractsView
