/*
 * Read-only list of jobs from TRABAJOS, linked to the owner's share panel and ordered by invoice
 * key and then by job key. The Total column shows the invoiced amount when there is one, and
 * otherwise materials plus labour. registerSubset publishes the job key under TRABAJOS.
 */
package app.sales;

import java.math.BigDecimal;

// Lista de trabajos.
class JobsByDeptView extends BaseAccessPanel {

	final ContractFrame owner;

	JobsByDeptView(ContractFrame owner) {
		super(owner, "TRABAJOS", "Trabajos");
		this.owner = owner;
		setInsertAllowed(false);
		setDeleteAllowed(false);
		setUpdateAllowed(false);
		setCopyAllowed(false);
		setReadOnly(true);
		defineFields();
	} //JobsByDeptView

	private void defineFields() {
		FieldMap jobs = getFields();
		jobs.addField("FACANYO");
		jobs.addField("FACSERIE");
		jobs.addField("FACNUMERO");
		jobs.addField("ANYO");
		jobs.addField("DEPARTAMENTO");
		jobs.addField("NUMERO");
		setOrder("FACANYO,FACSERIE,FACNUMERO,ANYO,DEPARTAMENTO,NUMERO");
		// The link to owner.sharePanel uses the column list ANYO, SERIE, NUMERO.
		linkMaster(owner.sharePanel, "ANYO,SERIE,NUMERO");
		defineColumns();
	} //defineFields

	private void defineColumns() {
		// Shared ascending key for the three visible key columns.
		final String odr = "FACANYO,FACSERIE,FACNUMERO,ANYO,DEPARTAMENTO,NUMERO";
		ColumnSet jobs = getTable();
		jobs.addNumberColumn("ANYO", "A\u00f1o", 4, odr);
		jobs.addTextColumn("DEPARTAMENTO", "D", 2, odr);
		jobs.addNumberColumn("NUMERO", "N\u00ba", 6, odr);
		jobs.addDateColumn("FECHA", "Fecha");
		// These three amounts are loaded but hidden; only the computed Total reads them.
		jobs.addHiddenColumn("IMPORTEFAC");
		jobs.addHiddenColumn("TOTALMAT");
		jobs.addHiddenColumn("TOTALMOB");
		// Example: IMPORTEFAC null, TOTALMAT 120.00 and TOTALMOB 30.50 give 150.50; when
		// IMPORTEFAC is set, it is shown as it is.
		jobs.addComputedDecimalColumn("Total", 9, 2, (FieldMap row) -> {
			BigDecimal v = row.getDecimal("IMPORTEFAC");
			BigDecimal m = row.getDecimal("TOTALMAT");
			BigDecimal o = row.getDecimal("TOTALMOB");
			return v!=null? v: m.add(o);
		});
	} //defineColumns


	@Override public void registerSubset() {
		// Only ANYO, DEPARTAMENTO and NUMERO are copied before registering under TRABAJOS.
		FieldMap jobs = new FieldMap("ANYO", "DEPARTAMENTO", "NUMERO");
		jobs.copyValues(getFields());
		getSubsets().register("TRABAJOS", jobs);
	} //registerSubset

} //class JobsByDeptView
