/*
 * Read-only list of a customer's quotes from PRESUPUESTOS, linked to the header panel by CODIGO
 * and sorted by customer, date and quote key. A derived column turns the SITUACION code into a
 * label. registerSubset publishes ANYO, SERIE, NUMERO under PRESUPUESTOS.
 */
package app.sales;

// Lista de presupuestos de un cliente.
class QuotesView extends BaseAccessPanel {

	final ContractFrame owner;

	QuotesView(ContractFrame owner) {
		super(owner, "PRESUPUESTOS", "Ventas - Presupuestos");
		this.owner = owner;
		setInsertAllowed(false);
		setDeleteAllowed(false);
		setUpdateAllowed(false);
		setCopyAllowed(false);
		setReadOnly(true);
		defineFields();
	} //QuotesView


	private void defineFields() {
		FieldMap quotes = getFields();
		quotes.addField("CLIENTE");
		quotes.addField("FECHA");
		quotes.addField("ANYO");
		quotes.addField("SERIE");
		quotes.addField("NUMERO");

		setOrder("CLIENTE,FECHA,ANYO,SERIE,NUMERO");
		linkMaster(owner.headerPanel, "CODIGO");
		defineColumns();
	} //defineFields


	private void defineColumns() {
		// Descending form of the setOrder key, attached to the date column.
		final String odr = "CLIENTE DESC,FECHA DESC,ANYO DESC,SERIE DESC,NUMERO DESC";
		ColumnSet quotes = getTable();
		quotes.addDateColumn("FECHA", "Fecha", odr);
		// ANYO is loaded but not shown; registerSubset still needs it as part of the quote key.
		quotes.addHiddenColumn("ANYO");
		quotes.addTextColumn("SERIE", "S", 2);
		quotes.addNumberColumn("NUMERO", "N\u00ba", 6);
		quotes.addHiddenColumn("SITUACION");
		// Codes 0 to 3 map to Estudio, Presentado, Aceptado and Anulado. Any other value shows ?,
		// and because the literal is compared first, a null SITUACION also gives ?.
		quotes.addTextColumn("Situaci\u00f3n", 10, row -> {
			String v = row.getString("SITUACION");
			if ("0".equals(v)) return "Estudio";
			else if ("1".equals(v)) return "Presentado";
			else if ("2".equals(v)) return "Aceptado";
			else if ("3".equals(v)) return "Anulado";
			else return "?";
		});
		quotes.addWideColumn("REFERENCIA", "Referencia", 30);
		quotes.addDecimalColumn("TOTAL", "Total", 9, 2);
	} //defineColumns


	@Override public void registerSubset() {
		// Copies the three key fields from the current row into the PRESUPUESTOS subset.
		FieldMap quotes = new FieldMap("ANYO", "SERIE", "NUMERO");
		quotes.copyValues(getFields());
		getSubsets().register("PRESUPUESTOS", quotes);
	} //registerSubset

} //QuotesView
