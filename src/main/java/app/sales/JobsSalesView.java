/*
 * Read-only list of a customer's jobs from TRABAJOS, linked to the header panel by CODIGO and
 * sorted by customer, date and job key. Extra columns derive a status label, the invoice number
 * and date through a join with VENFACTURAS, and a total. registerSubset publishes the selected job
 * key under TRABAJOS.
 */
package app.sales;

import java.math.BigDecimal;

// Trabajos de un cliente.
class JobsSalesView extends BaseAccessPanel {

	final ContractFrame owner;

	JobsSalesView(ContractFrame owner) {
		super(owner, "TRABAJOS", "Trabajos");
		this.owner = owner;
		setInsertAllowed(false);
		setDeleteAllowed(false);
		setUpdateAllowed(false);
		setCopyAllowed(false);
		setReadOnly(true);
		defineFields();
	} //JobsSalesView

	private void defineFields() {
		FieldMap jobs = getFields();
		jobs.addField("CLIENTE");
		jobs.addField("FECHA");
		jobs.addField("ANYO");
		jobs.addField("DEPARTAMENTO");
		jobs.addField("NUMERO");
		setOrder("CLIENTE,FECHA,ANYO,DEPARTAMENTO,NUMERO");
		linkMaster(owner.headerPanel, "CODIGO");
		defineColumns();
	} //defineFields


	private void defineColumns() {
		ColumnSet jobs = getTable();
		jobs.addDateColumn("FECHA", "Fecha", "CLIENTE DESC,FECHA DESC,ANYO DESC,DEPARTAMENTO DESC,NUMERO DESC");
		// ANYO stays loaded but hidden; the job is shown by department and number only.
		jobs.addHiddenColumn("ANYO");
		jobs.addTextColumn("DEPARTAMENTO", "D", 2);
		jobs.addNumberColumn("NUMERO", "N\u00ba", 6);

		jobs.addHiddenColumn("SITUACION");

		// Invoice key and date are loaded hidden so that the Sit. and Factura lambdas can read
		// them.
		jobs.addHiddenColumn("FACANYO");
		jobs.addHiddenColumn("FACSERIE");
		jobs.addHiddenColumn("FACNUMERO");
		jobs.addHiddenColumn("F.FECHA");
		// SITUACION codes map as 0 to Pdte., 1 to Curso, 3 to Anul. and others to ?. Code 2 shows
		// Fin. when FACANYO is null and Fact. when the job has an invoice.
		jobs.addTextColumn("Sit.", 5, row -> {
			String s = row.getString("SITUACION");
			if (s.equals("0")) return "Pdte.";
			else if (s.equals("1")) return "Curso";
			else if (s.equals("2")) return row.isNull("FACANYO")? "Fin.": "Fact.";
			else if (s.equals("3")) return "Anul.";
			else return "?";
		});
		jobs.addWideColumn("REFERENCIA", "Referencia", 20);
		// Joins the job's FACANYO, FACSERIE, FACNUMERO to VENFACTURAS on ANYO, SERIE, NUMERO under
		// alias F, which supplies F.FECHA.
		jobs.addJoin("FACANYO,FACSERIE,FACNUMERO", "ANYO,SERIE,NUMERO", "VENFACTURAS F");
		// Empty when there is no invoice; otherwise the three parts joined by dots, so X, A and 15
		// become X.A.15.
		jobs.addTextColumn("Factura", 14, row -> {
			if (row.isNull("FACANYO")) return null;
			return row.getValue("FACANYO") + "." + row.getValue("FACSERIE") + "." + row.getValue("FACNUMERO");
		});
		jobs.addDateColumn("F.FECHA", "F. factura");
		jobs.addHiddenColumn("IMPORTEFAC");
		jobs.addHiddenColumn("TOTALMAT");
		jobs.addHiddenColumn("TOTALMOB");
		// The invoiced amount wins when it is not null; otherwise TOTALMAT plus TOTALMOB, for
		// example 80.00 and 20.00 give 100.00.
		jobs.addComputedDecimalColumn("Total", 9, 2, (FieldMap row) -> {
			BigDecimal v = row.getDecimal("IMPORTEFAC");
			BigDecimal m = row.getDecimal("TOTALMAT");
			BigDecimal o = row.getDecimal("TOTALMOB");
			return v!=null? v: m.add(o);
		});
	} //defineColumns


	@Override public void registerSubset() {
		FieldMap jobs = new FieldMap("ANYO", "DEPARTAMENTO", "NUMERO");
		jobs.copyValues(getFields());
		getSubsets().register("TRABAJOS", jobs);
	} //registerSubset

} //class JobsSalesView
