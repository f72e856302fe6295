/*
 * Read-only list of the delivery note lines recorded against the selected contract line, keyed by
 * contract, line and start date, and slaved to the owner's lines panel. Each row joins to the
 * sales delivery note line to show its date and a computed amount.
 */
package app.sales;

/**
 * Albaranes del contrato
 * 
 * Tabla: CTOSLINALB
 */
class DeliveryNotesPanel extends BaseAccessPanel {

	final ContractForm owner;

	DeliveryNotesPanel(ContractForm owner) {
		super(owner, "CTOSLINALB", "Albaranes");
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
		fields.addField("FECHAINI");
		setKey("CONTRATO,LINEA,FECHAINI");
		setMaster(owner.lines);
	}

	private void setupQuery() {
		ColumnSet query = getColumns();
		query.addDateSorted("FECHAINI", "F. inicio", "CONTRATO DESC,LINEA DESC,FECHAINI DESC");
		query.addDate("FECHAFIN", "F. fin");
		query.addNumber("ALBANYO", "Año", 4);
		query.addText("ALBSERIE", "S", 2);
		query.addNumber("ALBNUMERO", "Nº", 6);
		// Maps the four delivery-note columns of this table onto year, series, number and line of
		// VENALBLIN, aliased A, which the A-prefixed columns below refer to.
		query.addJoin("ALBANYO,ALBSERIE,ALBNUMERO,ALBLINEA", "ANYO,SERIE,NUMERO,LINEA",
				"VENALBLIN A");
		query.addDate("A.FECHA", "Fecha");
		query.addHidden("A.UNIDADES");
		query.addHidden("A.PRECIO");
		query.addHidden("A.DESCUENTO");
		// The amount is derived per row from the joined units, price and discount, which are
		// loaded as hidden columns only so this lambda can read them.
		query.addComputedDecimal("Importe", 9, 2, (row) -> {
			return ArticlePricing.applyDiscountTotal(row.getDecimal("A.UNIDADES"), row.getDecimal("A.PRECIO"),
			        row.getDecimal("A.DESCUENTO"));
		});
	}
}
