/*
 * Read-only history of earlier prices for the selected contract line, keyed by contract, line and
 * date under the owner's lines panel. It lists entries newest first, with the price in a decimal
 * column of width 6.
 */
package app.sales;

/**
 * Precios anteriores.
 * 
 * Tabla: CTOSLINANT
 */
class PreviousPricesPanel extends BaseAccessPanel {

	final ContractForm owner;

	PreviousPricesPanel(ContractForm owner) {
		super(owner, "CTOSLINANT", "Precios anteriores");
		this.owner = owner;
		setCanInsert(false);
		setCanEdit(false);
		setCanDelete(false);
		setupFields();
		setupQuery();
	}

	private void setupFields() {
		FieldMap fields = getFields();
		fields.addField("CONTRATO");
		fields.addField("LINEA");
		fields.addField("FECHA");
		setKey("CONTRATO,LINEA,FECHA");
		setMaster(owner.lines);
	}

	private void setupQuery() {
		ColumnSet query = getColumns();
		query.addDateSorted("FECHA", "Fecha", "CONTRATO DESC,LINEA DESC,FECHA DESC");
		query.addDecimal("PRECIO", "Precio", 6);
	}
}
